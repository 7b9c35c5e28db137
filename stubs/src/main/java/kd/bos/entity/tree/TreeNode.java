/*
 * Stand-in for the platform: a tree node: id, parent id, text, whether it is open, and its
 * children. getTreeNodeListByText collects the descendants whose text contains a search text.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, int maxLevel) {
        if (children != null && maxLevel > 0) {
            for (TreeNode child : children) {
                if (child.getText() != null && child.getText().contains(searchText)) {
                    found.add(child);
                }
                child.getTreeNodeListByText(found, searchText, maxLevel - 1);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return id + " " + text;
    }
}
