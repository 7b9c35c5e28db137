/*
 * Stand-in for the platform: the model of a tree beside a list: its root, with no list filter of
 * its own.
 */
package kd.bos.mvc.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {

    private TreeNode root;

    public TreeListModel(String pageId, DynamicObjectType entityType) {
    }

    public void setCache(IPageCache cache) {
    }

    @Override
    public QFilter getListFilter() {
        return null;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }
}
