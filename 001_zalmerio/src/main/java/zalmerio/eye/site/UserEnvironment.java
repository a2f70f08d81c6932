package zalmerio.eye.site;

import java.util.HashMap;

/** Per-user settings of the UI (menu, views), key to value. */
public class UserEnvironment extends HashMap<String, Object>
{
}
