/*
 * Stand-in for the platform: the state of a tree control: its focused node.
 */
package kd.bos.form.control;

public class TreeState {

    private String focusNodeId;

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }
}
