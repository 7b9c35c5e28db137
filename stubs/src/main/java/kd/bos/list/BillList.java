/*
 * Stand-in for the platform: the list control of a list form; a refresh lists the records that
 * match its filter.
 */
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private FilterParameter queryFilterParameter = new FilterParameter();
    private boolean clearSelection;

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public void refresh() {
        if (clearSelection) {
            ((ListView) view).getSelectedRows().clear();
        }
        ((ListView) view).refresh();
    }
}
