package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A UI form as kept in JSON: {"sections": [{"fields": [{"id": ..., "encryptField": true}]}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Form {

	/**
	 * Empty by default, so JSON without sections gives no sections instead of null.
	 */
	private FormSection[] sections = new FormSection[0];

	public FormSection[] getSections() {
		return sections;
	}

	public void setSections(FormSection[] sections) {
		this.sections = sections;
	}
}
