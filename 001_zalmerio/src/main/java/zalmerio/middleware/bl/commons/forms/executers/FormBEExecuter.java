package zalmerio.middleware.bl.commons.forms.executers;

import java.io.File;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.forms.pojo.Form;

/**
 * Reads a form definition (JSON). The path is a file path when it is a resource path, else relative to the root.
 */
public class FormBEExecuter {

	private String path;
	private boolean resourcePath;

	public void setPath(String path) {
		this.path = path;
	}

	public void setResourcePath(boolean resourcePath) {
		this.resourcePath = resourcePath;
	}

	public Form getForm() throws Exception {
		// With resourcePath the path is used as given; otherwise it is resolved under the root. A
		// path that was never set throws NullPointerException.
		File file = resourcePath ? new File(path) : new File(Configuration.ZALMERIO_ROOT_PATH, path);
		return new ObjectMapper().readValue(file, Form.class);
	}
}
