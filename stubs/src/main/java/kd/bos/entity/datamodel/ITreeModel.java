/*
 * Stand-in for the platform: the model of a tree beside a list.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {

    QFilter getListFilter();

    TreeNode getRoot();

    void setRoot(TreeNode root);
}
