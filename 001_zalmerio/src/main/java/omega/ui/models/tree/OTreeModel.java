package omega.ui.models.tree;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** A tree for the UI (menus): nodes with a name, an id and children. */
@Getter
public class OTreeModel
{
	protected final String id;
	protected final String name;
	protected final List<OTreeModel> children = new ArrayList<>();

	public OTreeModel(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * Returns the child rather than this, so calls can go down the tree:
	 * root.addChild(a).addChild(b).
	 */
	public OTreeModel addChild(OTreeModel child)
	{
		children.add(child);
		return child;
	}
}
