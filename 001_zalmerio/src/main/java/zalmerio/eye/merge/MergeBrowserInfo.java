package zalmerio.eye.merge;

import lombok.Getter;
import lombok.Setter;

/** Which logs a merged log shows. */
@Getter
@Setter
public class MergeBrowserInfo
{
	protected String[] logBrowsersIds = new String[0];
}
