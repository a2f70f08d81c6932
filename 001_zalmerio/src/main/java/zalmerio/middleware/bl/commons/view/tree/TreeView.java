package zalmerio.middleware.bl.commons.view.tree;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Generated;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreeView implements ZalmerioView {

    protected String id;
    protected boolean selected;
    protected Boolean usingLazyLoad = null;
    protected ZalmerioView data;
    protected List<TreeView> children;
    protected int childrenCount = 0;
    protected List<String> supportedActionTypes;

    protected String doubleClickActionType;
    private boolean isSemiSelected;

    public TreeView() {
        children = new ArrayList<TreeView>();
    }

    public TreeView(DataTreeView data, List<TreeView> children) {
        this.data = data;
        this.children = children;
    }

    public void addTreeNode(TreeView node) {
        if (children == null) {
            children = new ArrayList<TreeView>();
        }

        children.add(node);
        if (childrenCount >= 0) {
            childrenCount = children.size();
        }
    }

    public Boolean isUsingLazyLoad() {
        return usingLazyLoad;
    }

    public void setUsingLazyLoad(Boolean usingLazyLoad) {
        this.usingLazyLoad = usingLazyLoad;
    }

    public ZalmerioView getData() {
        return data;
    }

    public void setData(ZalmerioView data) {
        this.data = data;
    }

    public boolean isHasChildren() {
        // a count of -1 with no loaded children means the children are not loaded yet
        if ((children == null || children.isEmpty()) && childrenCount == -1) {
            return true;
        }
        return children == null ? false : children.size() > 0;
    }

    public List<TreeView> getChildren() {
        return (children != null && children.size() == 0) ? null : children;
    }

    public void setChildren(List<TreeView> children) {
        this.children = children;
        if (childrenCount >= 0)
            childrenCount = children == null ? 0 : children.size();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getChildrenCount() {
        return childrenCount;
    }

    public void setChildrenCount(int childrenCount) {
        this.childrenCount = childrenCount;
    }

    public List<String> getSupportedActionTypes() {
        return supportedActionTypes;
    }

    public void setSupportedActionTypes(List<String> supportedActionTypes) {
        this.supportedActionTypes = supportedActionTypes;
    }

    public void setSemiSelected(boolean semiSelected) {
        this.isSemiSelected = semiSelected;
    }

    public boolean getSemiSelected() {
        return isSemiSelected;
    }

    public void setDoubleClickActionType(String doubleClickActionType) {
        this.doubleClickActionType = doubleClickActionType;
    }

    @Generated
    public String getDoubleClickActionType() {
        return this.doubleClickActionType;
    }

}
