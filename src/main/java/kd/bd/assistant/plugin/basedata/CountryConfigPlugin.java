/*
 * Maintains a single country configuration record whose entry grid lists countries. The form
 * always opens in edit status on the first existing record. Saving happens inside the Donothing
 * operation, after the rows are checked. Country cells of stored rows are locked while newly added
 * rows stay editable. The index of the last added row passes through the page cache from
 * afterAddRow to afterDoOperation.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础资料可维护-国家
 */
public class CountryConfigPlugin extends AbstractFormPlugin {

    public static final String BD_COUNTRY_CONFIG = "bd_country_config";
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 以编辑状态打开，存在单据时加载该单据
     *
     * @param e 表单参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter formShowParameter = (BaseShowParameter) e.getFormShowParameter();
        // Opening in edit status with the first found id makes every opening edit the same record;
        // when none exists the pk id stays unset.
        formShowParameter.setStatus(OperationStatus.EDIT);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(BD_COUNTRY_CONFIG, "id", null);
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
            formShowParameter.setPkId(dynamicObjectCollection.get(0).get("id"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // The save is driven from the Donothing operation; invalid rows cancel it before anything
        // is written.
        if (source instanceof Donothing) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 校验分录，不合法则取消保存
            DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.get(ENTRY_ENTITY);
            if (!validEntryEntity(entryentity)) {
                args.setCancel(true);
                return;
            }
            // Saves the whole data entity including its entry rows; afterDoOperation then relocks
            // the stored rows.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CountryConfigPlugin_0", "bos-i18nbd-formplugin", new Object[0]));
        }
    }

    /**
     * 校验分录行合法性
     * 国家/地区不能为空、唯一
     *
     * @param entryentity 分录行
     * @return 状态
     */
    private Boolean validEntryEntity(DynamicObjectCollection entryentity) {
        // Each row must reference a country and country numbers must be unique; the first failing
        // row stops the check. Messages use 1-based row numbers. E.g. numbers CN, US, CN: the
        // third row fails, reported as CN followed by the country's localized name.
        Set<String> existNumberSet = new HashSet<>(16);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            DynamicObject country = dynamicObject.getDynamicObject("country");
            if (country == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行国家编码不能为空。", "CountryConfigPlugin_2", "bos-i18nbd-formplugin", new Object[0]), i + 1));
                return Boolean.FALSE;
            }
            String number = country.getString("number");
            String name = country.getLocaleString("name").getLocaleValue();
            if (!existNumberSet.add(number)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s: 配置已存在。", "CountryConfigPlugin_3", "bos-i18nbd-formplugin", new Object[0]), number + "-" + name));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 新增一行，将新行的国家字段设为可编辑
     *
     * @param e 参数
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The row index is kept in the page cache as text so afterDoOperation can re-enable the
        // same row after the NewEntry operation.
        this.getPageCache().put("index", e.getRowDataEntities()[0].getRowIndex() + "");
        this.getView().setEnable(Boolean.TRUE, Integer.parseInt(this.getPageCache().get("index")), new String[]{"country"});
    }

    /**
     * 数据保存后锁定国家字段
     *
     * @param afterDoOperationEventArgs 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();
        if (source instanceof Donothing) {
            lockCell();
            this.getView().updateView();
        }
        if (source instanceof NewEntry) {
            // Uses the index stored by afterAddRow for the row added last.
            this.getView().setEnable(Boolean.TRUE, Integer.parseInt(this.getPageCache().get("index")), new String[]{"country"});
        }
    }

    /**
     * 单据绑定完成后加载存在数据并锁定相应字段
     *
     * @param e 参数
     */
    @Override
    public void afterBindData(EventObject e) {
        // Locking after binding keeps stored rows read-only each time the data is shown.
        lockCell();
    }

    // 按已保存的分录数锁定对应行的国家字段
    private void lockCell() {
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(BD_COUNTRY_CONFIG, "id,entryentity.id", null);
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
            // With n result rows, rows 0 to n-1 are disabled, so rows appended after them stay
            // editable.
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"country"});
            }
        }
    }

}
