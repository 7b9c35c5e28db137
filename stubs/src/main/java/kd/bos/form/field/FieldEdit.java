/*
 * Stand-in for the platform: the edit control of a field.
 */
package kd.bos.form.field;

import host.Out;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        Out.effect("metadata", key + ": mustInput=" + mustInput);
    }
}
