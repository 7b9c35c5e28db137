/*
 * Stand-in for the platform: a drop-down control; its items print as a [combo] line.
 */
package kd.bos.form.field;

import java.util.List;

import host.Out;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        Out.effect("combo", key + ": " + items);
    }
}
