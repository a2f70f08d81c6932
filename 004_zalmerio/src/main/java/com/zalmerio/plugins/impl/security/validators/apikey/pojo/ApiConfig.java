package com.zalmerio.plugins.impl.security.validators.apikey.pojo;

/**
 * an API key saved in api-keys.json: the key a request's Authorization header must carry, its name and whether it is in force.
 */
public class ApiConfig {
  protected String apiKey;
  protected String name;
  /**
   * False unless set, so a key not marked valid is not in force.
   */
  protected boolean valid;

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }
}
