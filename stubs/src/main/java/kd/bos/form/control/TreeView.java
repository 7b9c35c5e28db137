/*
 * Stand-in for the platform: a tree control. Node changes print [tree] lines; a click on a node,
 * by the user or by code, focuses it and reaches the click listeners; an expansion reaches the
 * query listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Out;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        Out.effect("tree", "node " + describe(node));
    }

    public void addNodes(List<TreeNode> nodes) {
        List<String> shown = new ArrayList<>();
        nodes.forEach(node -> shown.add(describe(node)));
        Out.effect("tree", "nodes " + shown);
    }

    public void deleteNodes(List<String> nodeIds) {
        Out.effect("tree", "delete " + nodeIds);
    }

    public void deleteAllNodes() {
        Out.effect("tree", "delete all");
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node.getId());
        Out.effect("tree", "focus " + node.getId() + " " + node.getText());
    }

    public void showNode(String nodeId) {
        Out.effect("tree", "expand " + nodeId);
    }

    /** A click on a node: it gets the focus and the click listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        Out.effect("tree", "click " + nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    /** An expansion of a node: the query listeners load its children. */
    public void expand(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(event);
        }
    }

    private static String describe(TreeNode node) {
        String text = node.getId() + " " + node.getText();
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            List<String> children = new ArrayList<>();
            node.getChildren().forEach(child -> children.add(describe(child)));
            text += " " + children;
        }
        return text;
    }
}
