package zalmerio.eye.menu;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import omega.ui.models.tree.OTreeModel;
import zalmerio.config.Configuration;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.XMLUtil;

/** The menu of the UI, read from conf/menus/menu.xml (nested Menu elements with id and name). */
public class MenuManager
{
	public static final String MENU_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/menus/menu.xml";
	private static final MenuManager instance = new MenuManager();

	public static MenuManager getInstance()
	{
		return instance;
	}

	public OTreeModel getTreeMenuModel()
	{
		return getTreeMenuModel(null, null);
	}

	/** The menu; the user's environment does not change it, the user sees the items of the members visible to him. */
	public OTreeModel getTreeMenuModel(UserSecurity user, UserEnvironment env)
	{
		OTreeModel root = new OTreeModel("root", "root");
		File f = new File(MENU_FILE);
		// A missing menu file gives an empty tree rather than an error.
		if(!f.isFile()) return root;
		try
		{
			add(root, XMLUtil.parseXML(f.getAbsolutePath()).getDocumentElement(), user);
		}
		catch(Exception e)
		{
			// If adding fails partway, the items already added stay in the returned tree.
			Logger.getLogger(MenuManager.class).error("Failed to read " + f, e);
		}
		return root;
	}

	protected void add(OTreeModel parent, Element elem, UserSecurity user)
	{
		for(Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Only Menu children are followed, so a Menu nested inside another element is never
			// reached.
			if(!(n instanceof Element) || !((Element)n).getTagName().equals("Menu")) continue;
			Element e = (Element)n;
			// A hidden menu hides its whole subtree. With no user, every item is shown.
			if(user != null && !user.isModuleMemberVisible(e.getAttribute("id"))) continue;
			add(parent.addChild(new OTreeModel(e.getAttribute("id"), e.getAttribute("name"))), e, user);
		}
	}
}
