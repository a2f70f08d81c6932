/*
 * Authenticates HTTP requests by matching the whole Authorization header against API keys kept as
 * a JSON list in api-keys.json under cachePath. Callers can also read or replace that list through
 * data requests. validate pulls the servlet request from the callback handler and passes the
 * header to isTokenValid, which rereads the file on every call. handleSave writes the file while
 * handleLoad and isTokenValid read it, so the file is the only state shared between them.
 */
package com.zalmerio.plugins.impl.security.validators.apikey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.security.interfaces.AbstractXPLGSecurityValidator;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationRequest;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationResponse;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidatorState;
import com.zalmerio.plugins.impl.security.validators.apikey.pojo.ApiConfig;
import com.zalmerio.plugins.impl.security.validators.apikey.pojo.ValidationResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Objects;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONObject;

import zalmerio.eye.entities.ZalmerioPrincipal;
import zalmerio.eye.jaas.callback.RequestCallback;

public class ApiKeySecurityValidator extends AbstractXPLGSecurityValidator {

  private static final String API_KEYS_FILE_NAME = "/api-keys.json";

  /**
   * Prefixed to the configured name to build a matched key's principal, e.g. name "ci" gives
   * principal "token_ci".
   */
  public static final String TOKEN_PRINCIPAL_PREFIX = "token_";

  /**
   * Shared by the reads and writes of the key file; handleSave builds a separate fresh mapper only
   * to convert the request body.
   */
  public static ObjectMapper mapper = new ObjectMapper();

  public static final ZalmerioPrincipal UNKNOWN_ZALMERIO_PRINCIPAL = new ZalmerioPrincipal("UNKONOWN");

  @Override
  public XPLGValidationResponse validate(XPLGValidationRequest validateRequest) {
    XPLGValidationResponse result = new XPLGValidationResponse();

    CallbackHandler callbackHandler = validateRequest.getCallbackHandler();
    // The handler fills in this callback; if its request stays null, the result is returned with
    // neither state nor principal set.
    RequestCallback reqCallBack = new RequestCallback();
    try {
      callbackHandler.handle(new Callback[] {reqCallBack});
      HttpServletRequest request = reqCallBack.getRequest();

      if (request != null) {
        String authorization = request.getHeader("Authorization");

        // A missing or empty header also leaves the result unset; the header is compared whole, so
        // a scheme word such as "Bearer " would have to be part of the stored key.
        if (authorization != null && authorization.length() > 0) {
          ValidationResponse validationState = isTokenValid(authorization);

          result.setState(validationState.getState());
          result.setPrincipal(validationState.getPrincipal());
        }
      }
    } catch (Exception e) {
      result.setState(XPLGValidatorState.ERROR);
    }
    return result;
  }

  private ValidationResponse isTokenValid(String authorization) {
    ValidationResponse ret = new ValidationResponse();

    try {
      List<ApiConfig> listOfTokensFromFile = getListOfTokensFromFile();
      if (CollectionUtils.isNotEmpty(listOfTokensFromFile)) {
        // There is no break after a match, so with duplicate keys the last matching entry decides
        // both principal and state.
        for (ApiConfig apiConfig : listOfTokensFromFile) {
          if (Objects.equals(apiConfig.getApiKey(), authorization)) {
            Principal principal = new ZalmerioPrincipal(TOKEN_PRINCIPAL_PREFIX + apiConfig.getName());
            ret.setPrincipal(principal);
            // A matched entry that is not valid still sets its principal, paired with NOT_VALID.
            if (apiConfig.isValid()) {
              ret.setState(XPLGValidatorState.VALID);
            } else {
              ret.setState(XPLGValidatorState.NOT_VALID);
            }
          }
        }
      }
    } catch (Exception e) {
      // If the file read fails, no principal has been set yet, so the check below turns this ERROR
      // into NOT_VALID with the unknown principal.
      ret.setState(XPLGValidatorState.ERROR);
    }
    // No configured key matched the header
    if (ret.getPrincipal() == null) {
      ret.setPrincipal(UNKNOWN_ZALMERIO_PRINCIPAL);
      ret.setState(XPLGValidatorState.NOT_VALID);
    }
    return ret;
  }

  @Override
  public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
    if (request != null) {
      // Keys match case-insensitively, so "SAVE" or "Load" also work; any other key, or a null
      // request, returns null.
      if (request.getKey().equalsIgnoreCase("save")) {
        return handleSave(request);
      } else if (request.getKey().equalsIgnoreCase("load")) {
        return handleLoad(request.getBody());
      }
    }
    return null;
  }

  /**
   * The body is ignored; the result is the current list, or null with status still true when no
   * file has been saved yet. An IOException is logged and rethrown.
   */
  private DataRequestResponse<Object> handleLoad(Object body) throws Exception {
    try {
      DataRequestResponse<Object> response = new DataRequestResponse<>();

      List<ApiConfig> dataMembers = getListOfTokensFromFile();
      response.setContainBody(true);
      response.setStatus(true);
      response.setResult(dataMembers);

      return response;
    } catch (IOException e) {
      log.error("Could not load Plugin members", e);
      throw e;
    }
  }

  /**
   * Returns null rather than an empty list when the file is absent; isNotEmpty in isTokenValid
   * treats that as no keys.
   */
  private List<ApiConfig> getListOfTokensFromFile() throws Exception {
    File file = new File(cachePath + API_KEYS_FILE_NAME);
    if (file.exists()) {
      List<ApiConfig> dataMembers =
          mapper.readValue(file, new TypeReference<List<ApiConfig>>() {});
      return dataMembers;
    }
    return null;
  }

  /**
   * Replaces the whole key file with the list under the body's "dataMembersId" entry; nothing is
   * merged with the keys already stored.
   */
  private DataRequestResponse handleSave(DataRequest request) throws Exception {
    DataRequestResponse response = new DataRequestResponse();
    Object membersDetailesObj = request.getBody();

    if (membersDetailesObj instanceof JSONObject) {
      JSONObject membersDetailsJson = (JSONObject) membersDetailesObj;
      List<ApiConfig> webhookDataMembers =
          new ObjectMapper()
              .convertValue(
                  membersDetailsJson.get("dataMembersId"),
                  new TypeReference<List<ApiConfig>>() {});

      BufferedWriter bufferedWriter = null;
      try {
        File dataFile = new File(cachePath + API_KEYS_FILE_NAME);

        // Parent directories are created only when the file itself is missing, so FileWriter can
        // open it.
        if (!dataFile.exists()) {
          dataFile.getParentFile().mkdirs();
        }

        String jsonResult = mapper.writeValueAsString(webhookDataMembers);
        FileWriter fileWriter = new FileWriter(dataFile);
        bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(jsonResult);
        // Closing here flushes the JSON; the finally block closes again, which also covers a write
        // that threw.
        bufferedWriter.close();
      } catch (Exception e) {
        log.error("Slack plugin could not save data into file", e);
        throw e;
      } finally {
        if (bufferedWriter != null) {
          bufferedWriter.close();
        }
      }

      response.setStatus(true);
      response.setContainBody(false);
    } else {
      throw new IllegalStateException("membersDetailesObj shuold always be json object ");
    }
    return response;
  }
}
