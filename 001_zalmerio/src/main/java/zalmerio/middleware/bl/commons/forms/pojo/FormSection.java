/*
 * A section of a form as read from JSON, whose fields default to an empty array when the JSON
 * names none.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormSection {

	private FormField[] fields = new FormField[0];

	public FormField[] getFields() {
		return fields;
	}

	public void setFields(FormField[] fields) {
		this.fields = fields;
	}
}
