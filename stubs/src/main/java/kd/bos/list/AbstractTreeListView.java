/*
 * Stand-in for the platform: the base of a tree shown beside a list. initialize binds it to the
 * list and its tree control and creates its model.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;

public abstract class AbstractTreeListView {

    protected IListView view;
    protected TreeView treeview;
    protected ITreeModel treeModel;

    public void initialize(IListView view, TreeView tv) {
        this.view = view;
        this.treeview = tv;
        this.treeModel = getTreeModel();
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return treeview;
    }

    public void refresh() {
    }

    public void search(SearchEnterEvent evt) {
    }
}
