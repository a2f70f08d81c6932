package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One input of a form; encryptField marks a secure field (stored encrypted).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormField {

	private String id;
	/**
	 * False when the JSON omits it, so a field is encrypted only when marked.
	 */
	private boolean encryptField;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isEncryptField() {
		return encryptField;
	}

	public void setEncryptField(boolean encryptField) {
		this.encryptField = encryptField;
	}
}
