/*
 * Stand-in for the platform: a control showing HTML; setConent prints it as an [html] line.
 */
package kd.bos.form.control;

import host.Out;

public class Html extends Control {

    public void setConent(String content) {
        Out.effect("html", key + ": " + content);
    }
}
