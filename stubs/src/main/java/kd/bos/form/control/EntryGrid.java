/*
 * Stand-in for the platform: the grid of an entry; its selection is kept by the form's model.
 */
package kd.bos.form.control;

import host.DataModel;

public class EntryGrid extends Control {

    public int[] getSelectRows() {
        return ((DataModel) view.getModel()).getSelectRows(key);
    }
}
