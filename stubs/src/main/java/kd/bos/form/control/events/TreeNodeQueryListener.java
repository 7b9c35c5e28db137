/*
 * Stand-in for the platform: loads a tree node's children when it is expanded.
 */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
