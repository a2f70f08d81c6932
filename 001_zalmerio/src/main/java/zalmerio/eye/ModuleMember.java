package zalmerio.eye;

import java.util.Comparator;

import org.w3c.dom.Element;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.util.XMLUtil;

/** A member of a module (folder) of the logs tree: a log or a module (ModuleMember element: id, name, type...). */
@Getter
@Setter
public class ModuleMember implements ZalmerioNode
{
	public String id;
	public String name;
	public String type;
	protected String logType;
	protected String storageId;
	protected ModuleMemberPermissions permissions;

	public void setConfiguration(Element elem)
	{
		id = elem.getAttribute("id");
		name = elem.getAttribute("name");
		// type is Log when the attribute is absent, and logType and storageId stay null.
		type = XMLUtil.getAttribute(elem, "type", "Log");
		logType = XMLUtil.getAttribute(elem, "logType", null);
		storageId = XMLUtil.getAttribute(elem, "storageId", null);
	}

	/** The permissions the applications tagging this member give; none are kept on the member itself. */
	public ModuleMemberPermissions getAppTagPermissions(boolean checkParents)
	{
		return null;
	}

	public static class ModuleMemberComp implements Comparator<Object>
	{
		public int compare(Object a, Object b)
		{
			// String.valueOf makes a null name compare as "null" instead of throwing.
			return String.valueOf(((ModuleMember)a).getName()).compareToIgnoreCase(String.valueOf(((ModuleMember)b).getName()));
		}
	}

	@Override
	public String toString()
	{
		return type + " " + id + " (" + name + ")";
	}
}
