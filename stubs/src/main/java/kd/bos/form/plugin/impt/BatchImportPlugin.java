/*
 * Stand-in for the platform: the base of batch-import plug-ins. The base save runs the form's
 * plug-ins on each row the way the platform does: the row's values reach a new record (or the
 * stored record the row's id or the KeyFields option finds), afterImportData runs, a cancelled row
 * is logged, and the others are stored through the save operation. A cell its field cannot take
 * stays out of the record (the row's data keeps it), and a row whose reference finds no enabled
 * record is logged as failed before the plug-ins see it.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.alibaba.fastjson.JSONObject;

import host.DataModel;
import host.Operations;
import host.Query;
import host.Store;
import host.Values;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BatchImportPlugin {

    protected ImportContext ctx = new ImportContext();
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public ImportContext getContext() {
        return ctx;
    }

    /** The fields an import may override: every field of the entity. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(billFormId).getProperties()) {
            if (!"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                items.add(new ComboItem(property.getDisplayName(), property.getName()));
            }
        }
        return items;
    }

    public MainEntityType getExportMainEntityType(String billFormId, DynamicObject templateData) {
        return EntityMetadataCache.getDataEntityTypeNoCache(billFormId);
    }

    /** The host's entry to an import: the plug-in's save on the rows. */
    public ApiResult importData(List<ImportBillData> rows, ImportLogger logger) {
        return save(rows, logger);
    }

    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        FormView form = new FormView(billFormId, parameter, null);
        form.startHeadless();
        DataModel model = form.getDataModel();
        model.setSilent(true);
        MainEntityType type = model.getDataEntityType();
        List<Object> saved = new ArrayList<>();
        for (ImportBillData row : billdatas) {
            try {
                DynamicObject record = target(type, row.getData());
                if (record == null) {
                    model.createNewData();
                } else {
                    model.setDataEntity(record);
                }
                apply(model.getDataEntity(), row.getData());
            } catch (NoSuchElementException e) {
                logger.log(row.getStartIndex(), e.getMessage()).fail();
                continue;
            }
            ImportDataEventArgs event = new ImportDataEventArgs(row.getData());
            for (AbstractFormPlugin plugin : form.getPlugins()) {
                plugin.afterImportData(event);
            }
            if (event.isCancel()) {
                logger.log(row.getStartIndex(), String.join(" ", event.getCancelMessages())).fail();
                continue;
            }
            Operations.execute("save", type.getName(), new DynamicObject[]{model.getDataEntity()});
            saved.add(model.getDataEntity().getPkValue());
        }
        ApiResult result = ApiResult.success(saved);
        result.setMessage(saved.size() + " saved, " + logger.getFailed() + " failed");
        return result;
    }

    /** The stored record a row updates: by its id, or by the KeyFields option unless it imports new. */
    private DynamicObject target(MainEntityType type, JSONObject data) {
        if (data.get("id") != null && Store.find(type.getName(), data.get("id")) != null) {
            return Store.find(type.getName(), data.get("id"));
        }
        Object keyFields = ctx.getOption().get("KeyFields");
        if (keyFields == null || "new".equals(ctx.getOption().get("importtype"))) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields.toString().split(",")) {
            if (!key.isEmpty()) {
                Object value = cell(type.getProperty(key), data.get(key));
                filters.add(new QFilter(key, "=", value instanceof Map
                        ? ((Map<?, ?>) value).get(Lang.get().name()) : Values.plain(value)));
            }
        }
        List<DynamicObject> found = Query.records(type.getName(), filters.toArray(new QFilter[0]), null, 0);
        return found.size() == 1 ? found.get(0) : null;
    }

    private void apply(DynamicObject record, JSONObject data) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            IDataEntityProperty property = record.getDataEntityType().getProperty(value.getKey());
            if (property != null && !"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                Object cell = cell(property, value.getValue());
                try {
                    record.set(property.getName(), cell);
                } catch (IllegalArgumentException e) {
                    // the field cannot take the cell: it stays out of the record
                }
            }
        }
    }

    /** A cell as its field takes it: a reference cell by id, number or name of an enabled record. */
    private static Object cell(IDataEntityProperty property, Object value) {
        if (property instanceof MuliLangTextProp && value instanceof Map) {
            return value;
        }
        if (property instanceof BasedataProp && value instanceof Map) {
            Map<?, ?> reference = (Map<?, ?>) value;
            String entity = ((BasedataProp) property).getBaseEntityId();
            for (String key : new String[]{"id", "number", "name"}) {
                if (reference.get(key) != null) {
                    QFilter filter = new QFilter(key, "=", reference.get(key));
                    if (EntityMetadataCache.getDataEntityType(entity).getProperty("enable") != null) {
                        filter.and("enable", "=", "1");
                    }
                    List<DynamicObject> found = Query.records(entity, new QFilter[]{filter}, null, 1);
                    if (found.isEmpty()) {
                        throw new NoSuchElementException(property.getDisplayName() + " (" + property.getName()
                                + "): no enabled " + entity + " with " + key + " " + reference.get(key));
                    }
                    return found.get(0);
                }
            }
            return null;
        }
        return value instanceof Map ? Values.text(((Map<?, ?>) value).get("number")) : value;
    }
}
