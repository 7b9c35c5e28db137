/*
 * Stand-in for the platform: where and how a form opens.
 */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.Default;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
