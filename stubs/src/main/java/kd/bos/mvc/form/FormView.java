/*
 * Stand-in for the platform: an open form as the host runs it. open creates the plug-ins that
 * forms.json registers, binds them to the view and its model and fires their events in the
 * platform's order; the view prints every effect the platform would show as one tagged line, runs
 * operations (beforeDoOperation, the platform's own work, afterDoOperation), opens the forms its
 * plug-ins show as children, and on close tells its parent through closedCallBack. One form is
 * current: the one opened last and not yet closed.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import host.DataModel;
import host.Meta;
import host.Operations;
import host.Out;
import host.PageCache;
import host.Plugins;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {

    private static int pages;
    private static FormView current;

    protected final String formId;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected DataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final String pageId = "page" + (++pages);
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener confirm;
    private Object copyFrom;
    private final Map<String, Object> presetValues = new LinkedHashMap<>();

    public FormView(String formId, FormShowParameter parameter, FormView parent) {
        this.formId = formId;
        this.parameter = parameter;
        this.parent = parent;
    }

    /** The form the user works on. */
    public static FormView current() {
        return current;
    }

    public static void setCurrent(FormView view) {
        current = view;
    }

    public String getFormId() {
        return formId;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public ConfirmCallBackListener getConfirm() {
        return confirm;
    }

    /** The record a new form copies, before it opens. */
    public void setCopyFrom(Object copyFrom) {
        this.copyFrom = copyFrom;
    }

    /** Values a new record gets before afterCreateNewData, as the group field of a tree list. */
    public Map<String, Object> getPresetValues() {
        return presetValues;
    }

    /** Opens a form as a child of the parent: creates its plug-ins and fires the opening events. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter.getFormId(), parameter, parent);
        view.start();
        return view;
    }

    /** Creates the plug-ins forms.json lists under the key and binds them to this view. */
    protected void createPlugins(String key) {
        for (String name : Meta.list(Meta.form(formId), key)) {
            AbstractFormPlugin plugin = Plugins.create(name);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /** The form's plug-ins and model without opening it, as for an import. */
    public void startHeadless() {
        createPlugins("plugins");
        model = new DataModel(Meta.type(formId), this);
        plugins.forEach(AbstractFormPlugin::initialize);
    }

    public void start() {
        current = this;
        createPlugins("plugins");
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        effect("show form", formId + " (" + parameter.getStatus() + (pk == null ? "" : ", pk " + pk) + ", "
                + parameter.getOpenStyle().getShowType() + ")"
                + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams()));
        model = new DataModel(Meta.type(formId), this);
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.registerListener(event));
        DynamicObject record = pk == null ? null : Store.find(model.getDataEntityType().getName(), pk);
        DynamicObject copy = copyFrom == null ? null : Store.find(model.getDataEntityType().getName(), copyFrom);
        if (record != null) {
            model.setDataEntity(record);
        } else if (copy != null) {
            clearIds(copy);
            model.setDataEntity(copy);
            plugins.forEach(p -> p.afterCopyData(event));
        } else {
            model.createNewData();
            presetValues.forEach((k, v) -> model.getDataEntity().set(k, v));
            plugins.forEach(p -> p.afterCreateNewData(event));
        }
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
    }

    private static void clearIds(DynamicObject record) {
        record.set("id", null);
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(FormView::clearIds);
            }
        }
    }

    /**
     * Every effect is printed as one tagged line through Out.effect instead of being sent to a
     * client as the platform does; an effect raised by a form that is not current gets its form id
     * appended.
     */
    protected void effect(String tag, String text) {
        Out.effect(tag, current == this ? text : text + " (on " + formId + ")");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = createControl(k);
            control.bind(k, this);
            return control;
        });
    }

    protected Control createControl(String key) {
        JsonNode kind = Meta.form(formId).path("controls").path(key);
        if (!kind.isMissingNode()) {
            switch (kind.asText()) {
                case "html":
                    return new Html();
                case "entrygrid":
                    return new EntryGrid();
                case "treeview":
                    return new TreeView();
                case "billlist":
                    return new BillList();
                case "field":
                    return new FieldEdit();
                default:
                    return new Button();
            }
        }
        DynamicProperty property = null;
        try {
            property = model == null ? null : model.propertyOf(key);
        } catch (IllegalArgumentException e) {
            property = null;
        }
        if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
            return new EntryGrid();
        }
        if (property instanceof BasedataProp || property instanceof EntryProp) {
            return new BasedataEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        if (property instanceof DateProp) {
            return new DateEdit();
        }
        return property != null ? new FieldEdit() : new Button();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public DataModel getDataModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service) {
        // Only IPageCache is served; every other service class gives null in this stub, while the
        // platform's view also serves others such as its client proxy.
        return service == IPageCache.class ? (T) pageCache : null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        effect("visible", String.join(",", keys) + " = " + visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        effect("enable", String.join(",", keys) + " = " + enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        effect("enable", String.join(",", keys) + "[" + row + "] = " + enable);
    }

    @Override
    public void showErrorNotification(String message) {
        effect("notify error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        effect("notify success", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        // The duration is ignored in this stub; the platform uses it as how long the notification
        // stays shown.
        showSuccessNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        effect("notify tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        // As above, the duration is ignored here, unlike in the platform.
        showTipNotification(message);
    }

    @Override
    public void showMessage(String title, String message, MessageTypes type) {
        effect("message", title + " " + message.replace("\n", " | "));
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        // No dialog is shown and no answer is given here; the listener is only kept for
        // getConfirm, while the platform calls it back when the user answers.
        confirm = listener;
        effect("confirm", title + " " + message + " (" + options + ")");
    }

    @Override
    public void showForm(FormShowParameter shown) {
        String id = shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId() : shown.getFormId();
        // A form id that forms.json does not hold is only printed, not opened, so no plug-ins of
        // that form run.
        if (!Meta.has(id)) {
            effect("show form", (shown instanceof ListShowParameter ? "list " : "") + id + " ("
                    + shown.getOpenStyle().getShowType() + ")" + (shown.getCustomParams().isEmpty() ? "" : " " + shown.getCustomParams()));
        } else if (shown instanceof ListShowParameter) {
            ListView.open((ListShowParameter) shown, this);
        } else {
            open(shown, this);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        effect("return", String.valueOf(data));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            effect("cancel", "close " + formId);
            return;
        }
        closed = true;
        effect("close", formId);
        if (current == this) {
            current = parent;
        }
        if (parameter.getCloseCallBack() != null && parent != null) {
            ClosedCallBackEvent callBack = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(),
                    returnData);
            new ArrayList<>(parent.plugins).forEach(p -> p.closedCallBack(callBack));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Empty in this stub, so nothing is pushed to a client, where the platform refreshes the shown
     * controls from the model.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        effect("metadata", key + ": " + metadata);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return operate(operateKey, option);
    }

    /**
     * Empty in this stub; the platform sends the given view's pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Runs an operation: beforeDoOperation, unless cancelled the platform's work, afterDoOperation. */
    public OperationResult operate(String operateKey, OperateOption option) {
        FormOperate operate = FormOperate.create(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedForOperation());
        new ArrayList<>(plugins).forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            effect("cancel", operateKey + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return cancelled;
        }
        OperationResult result = doOperation(operateKey, before);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(after));
        showResult(operateKey, result);
        return result;
    }

    protected ListSelectedRowCollection selectedForOperation() {
        return null;
    }

    /** The platform's own work of an operation on a form: save stores the record. */
    protected OperationResult doOperation(String operateKey, BeforeDoOperationEventArgs args) {
        // Only a key starting with save does work here, and only on a form not marked dynamic in
        // forms.json; any other operation just returns a new result with the key as its message,
        // where the platform runs that operation's own services.
        if (operateKey.startsWith("save") && !Meta.form(formId).path("dynamic").asBoolean()) {
            OperationResult result = Operations.execute("save", model.getDataEntityType().getName(),
                    new DynamicObject[]{model.getDataEntity()});
            parameter.setStatus(OperationStatus.EDIT);
            if (parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(model.getDataEntity().getPkValue());
            }
            return result;
        }
        OperationResult result = new OperationResult();
        result.setMessage(operateKey);
        return result;
    }

    protected void showResult(String operateKey, OperationResult result) {
        StringBuilder text = new StringBuilder(operateKey).append(result.isSuccess() ? ": success" : ": failed");
        if (result.getBillCount() > 0) {
            text.append(", ").append(result.getBillCount()).append(" bills, done ").append(result.getSuccessPkIds());
        }
        for (Map.Entry<String, ValidateResult> errors : result.getValidateResult().getValidateErrors().entrySet()) {
            for (OperateErrorInfo error : errors.getValue().getAllErrorInfo()) {
                text.append("; ").append(errors.getKey()).append(": ").append(error.getMessage());
            }
        }
        effect("result", text.toString());
    }
}
