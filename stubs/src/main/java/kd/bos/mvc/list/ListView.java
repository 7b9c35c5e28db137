/*
 * Stand-in for the platform: an open list as the host runs it. open fires the list plug-ins'
 * preOpenForm, initialize, registerListener, beforeCreateListColumns and the bind events, starts
 * the tree-list view forms.json names and lists the records (their "listFields", else number and
 * name). The selection is what the user selected; enable, disable and delete run on the selected
 * rows that the plug-ins leave. A new bill passes the focused tree node to the bill form.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import host.Meta;
import host.Operations;
import host.Out;
import host.Plugins;
import host.Query;
import host.Store;
import host.Text;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private AbstractTreeListView treeListView;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter.getBillFormId(), parameter, parent);
    }

    public static ListView open(ListShowParameter parameter, FormView parent) {
        ListView view = new ListView(parameter, parent);
        view.start();
        return view;
    }

    /** The list's plug-ins without opening it, as for an export. */
    public static ListView headless(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        ListView view = new ListView(parameter, null);
        view.createPlugins();
        return view;
    }

    private void createPlugins() {
        model = new host.DataModel(Meta.type(formId), this);
        createPlugins("listPlugins");
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    public void start() {
        setCurrent(this);
        createPlugins();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        // The platform renders the list page for the client; this stub opens no page and only
        // prints a "show form" line naming the list, the bill form when it differs and any custom
        // parameters.
        effect("show form", "list " + formId + (formId.equals(listParameter().getBillFormId()) ? ""
                : ", bill form " + listParameter().getBillFormId())
                + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams()));
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.registerListener(event));
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (!"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                columns.add(new ListColumn(property.getName(), property.getDisplayName()));
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractFormPlugin plugin : plugins) {
            ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
        }
        for (IListColumn column : columns) {
            IDataEntityProperty property = model.getDataEntityType().getProperty(column.getListFieldKey());
            if (property instanceof ComboProp && !((ComboProp) property).getComboItems().isEmpty()) {
                effect("combo", column.getListFieldKey() + ": " + ((ComboProp) property).getComboItems());
            }
        }
        if (treeRoot() != null) {
            getTreeView().getTreeState().setFocusNodeId(treeRoot());
        }
        String treeListView = Meta.form(formId).path("treeListView").asText(null);
        if (treeListView != null) {
            this.treeListView = Plugins.create(treeListView);
            this.treeListView.initialize(this, getTreeView());
            this.treeListView.refresh();
        }
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
        refresh();
    }

    public TreeView getTreeView() {
        return getControl("treeview");
    }

    public AbstractTreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("treeview".equals(key)) {
            return new TreeView();
        }
        return super.createControl(key);
    }

    @Override
    public IDataModel getListModel() {
        return model;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects the records with the given keys. */
    public void select(List<Object> ids) {
        selectedRows.clear();
        for (Object id : ids) {
            DynamicObject record = Store.find(model.getDataEntityType().getName(), id);
            if (record != null) {
                selectedRows.add(new ListSelectedRow(record.getPkValue(), text(record, "number"), text(record, "name")));
            }
        }
        effect("list", "selected " + selectedRows.size() + " rows");
    }

    private static String text(DynamicObject record, String field) {
        return record.containsProperty(field) ? Text.show(record.get(field)) : null;
    }

    /** The records the list shows: its control's filter, and the focused tree node's group. */
    public List<DynamicObject> records() {
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = ((BillList) getControl("billlistap")).getQueryFilterParameter().getFilter();
        if (filter != null) {
            filters.add(filter);
        }
        String group = Meta.form(formId).path("treeGroupField").asText(null);
        String focus = getTreeView().getTreeState().getFocusNodeId();
        if (group != null && focus != null && !focus.equals(treeRoot())) {
            filters.add(new QFilter(group, "=", focus));
        }
        return Query.records(formId, filters.toArray(new QFilter[0]), "id asc", 0);
    }

    public void refresh() {
        List<String> rows = new ArrayList<>();
        List<String> fields = Meta.list(Meta.form(formId), "listFields");
        if (fields.isEmpty()) {
            fields = Arrays.asList("number", "name");
        }
        for (DynamicObject record : records()) {
            StringBuilder row = new StringBuilder(String.valueOf(record.getPkValue()));
            for (String field : fields) {
                row.append(' ').append(record.get(field) == null ? "-" : text(record, field));
            }
            rows.add(row.toString());
        }
        // Where the platform fills the list's grid, this stub prints the rows from records() as
        // one "list" line: the primary key, then each list field, with "-" for a null value.
        effect("list", formId + " (" + rows.size() + "): " + String.join("; ", rows));
    }

    @Override
    public void updateView(String key) {
        if ("billlistap".equals(key)) {
            refresh();
        }
    }

    /** A new bill from the list: beforeShowBill, then the bill form opens unless cancelled. */
    public void newBill() {
        BaseShowParameter bill = new BaseShowParameter();
        bill.setFormId(listParameter().getBillFormId());
        bill.setStatus(OperationStatus.ADDNEW);
        String focus = getTreeView().getTreeState().getFocusNodeId();
        boolean grouped = focus != null && !focus.equals(treeRoot());
        if (grouped) {
            bill.setCustomParam("id", focus);
        }
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        for (AbstractFormPlugin plugin : plugins) {
            ((AbstractListPlugin) plugin).beforeShowBill(event);
        }
        if (event.isCancel()) {
            effect("cancel", "new " + bill.getFormId());
            return;
        }
        FormView form = new FormView(bill.getFormId(), bill, this);
        String group = Meta.form(formId).path("treeGroupField").asText(null);
        if (grouped && group != null) {
            form.getPresetValues().put(group, focus);
        }
        form.start();
    }

    /** The id of the tree's root: the tree-list view's root, else the list's "treeRoot" in forms.json. */
    public String treeRoot() {
        if (treeListView != null && treeListView.getTreeModel() != null && treeListView.getTreeModel().getRoot() != null) {
            return treeListView.getTreeModel().getRoot().getId();
        }
        return Meta.form(formId).path("treeRoot").asText(null);
    }

    /** A copy of the selection: the plug-ins may drop rows from it for this operation only. */
    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    /** The platform's own work of a list operation: enable, disable and delete the selected rows. */
    @Override
    protected OperationResult doOperation(String operateKey, BeforeDoOperationEventArgs args) {
        if ("enable".equals(operateKey) || "disable".equals(operateKey) || "delete".equals(operateKey)) {
            List<DynamicObject> records = new ArrayList<>();
            for (ListSelectedRow row : args.getListSelectedData()) {
                DynamicObject record = Store.find(model.getDataEntityType().getName(), row.getPrimaryKeyValue());
                if (record != null) {
                    records.add(record);
                }
            }
            OperationResult result = Operations.execute(operateKey, model.getDataEntityType().getName(),
                    records.toArray(new DynamicObject[0]));
            Out.effect("list", operateKey + " " + records.size() + " rows");
            return result;
        }
        return super.doOperation(operateKey, args);
    }
}
