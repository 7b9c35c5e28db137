/*
 * Form plugin for the country/region edit page that locks the preset flag on preset records and
 * guards saves against duplicate names. On bind in edit status, it disables the preset-flag field
 * when the record is preset. On save, it first clears the preset flag on copied records and then
 * runs a chain of checks: read the name in the current language, stop if no bd_country record has
 * it, run the edit-status check against other enabled records, and finally run the new-record
 * check. A duplicate cancels the operation and shows an error notification.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc 国家/地区 编辑插件
 */
public class CountryEditPagePlugin extends AbstractFormPlugin {

    private static final String OPT_EDIT = "EDIT";
    private static final String IS_SYSTEM = "issystem";
    private static final String IS_TRUE = "true";
    private static final String IS_COPY = "iscopy";

    /**
     * @desc 数据绑定前事件
     * @param e EventObj
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only edit status is checked, so new and copied records keep the preset field editable.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            // 预置数据不允许修改预置标志
            String countryId = this.getModel().getDataEntity().getPkValue().toString();
            CountryService service = new CountryService();
            if ( service.isSystemFromId(countryId) ){
                this.getView().setEnable(Boolean.FALSE, CountryConst.COUNTRY_SYSTEM_FIELD);
            }
        }
    }

    /**
     * 操作前事件
     *
     * @param args - 操作前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only form operations with the key "save" are intercepted; all other operations pass
        // through without touching the model.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            if ("save".equals(operateKey)) {
//                1. 判断是否为复制页面过来的新增数据：预制数据取消，清空预置标志：
                Object iscopy = getView().getFormShowParameter().getCustomParam(IS_COPY);
                // The copy flag is compared by its string form, so a Boolean true and the string
                // "true" both match; the preset flag is reset to the character '0' before
                // validation so a copy is never saved as preset.
                if (iscopy != null && iscopy.toString().equals(IS_TRUE)) {
                    this.getModel().setValue(IS_SYSTEM, '0');
                }
//                2. 保存前验证操作
                this.handleBeforeSave(args);
            }
        }
    }

    private void handleBeforeSave(BeforeDoOperationEventArgs args) {
        Object name = this.getModel().getValue("name");
        // A name that is not a multilingual value skips every duplicate check, and the save
        // proceeds.
        if( !(name instanceof OrmLocaleValue) ) {
            return;
        }
        OrmLocaleValue ormName = (OrmLocaleValue) name;
        String localeName = currentName(ormName);
        // 1.1 不存在 放行
        Boolean nameExists = existsName(args, localeName);
        // When there is no match, existsName has already forwarded the event to the base class.
        if ( !nameExists ) return;
        // 2.编辑态判断数据已存在如果没改变名称，不需要卡住让修改
        if (!checkEdit(args, localeName)) return;

        // checkName acts only outside edit status, so in edit status checkEdit alone decides; for
        // a new record checkEdit always returns true and control reaches here.
        checkName(args, localeName);
    }

    private String currentName(OrmLocaleValue ormName) {
        // The name is read under the string form of the current locale, so a name entered only in
        // another language yields null here.
        String language = Lang.get().getLocale().toString();
        return ormName.getItem(language);
    }


    /**
     * 新增判断 是否存在
     * @param args arg
     * @param name name
     * @return boolean
     */
    private Boolean existsName(BeforeDoOperationEventArgs args, String name) {
        // Matches any bd_country record with this name, enabled or not, so a hit only makes the
        // record a candidate for the stricter checks.
        QFilter langNameF = new QFilter("name", "=", name);
        DynamicObjectCollection load = QueryServiceHelper.query("bd_country"
                , "id,enable", new QFilter[]{langNameF});
        if ( load == null || load.size() == 0) {
            super.beforeDoOperation(args);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 验证编辑是否满足条件
     * @param args arg
     * @return boolean
     */
    private Boolean checkEdit(BeforeDoOperationEventArgs args, String name) {
        Object pkid = this.getModel().getValue("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if( CountryEditPagePlugin.OPT_EDIT.equals(status.toString()) ) {

            // In edit status, a record whose enable value is not "1" may keep a duplicate name, so
            // the event goes to the base class and the chain stops.
            DynamicObject single = BusinessDataServiceHelper.loadSingle(pkid, "bd_country");
            String enable = single.getString("enable");
            if ( !"1".equals(enable) ) {
                super.beforeDoOperation(args);
                return Boolean.FALSE;
            }

            QFilter nameF = new QFilter("name", "=", name);
            // Excluding the record's own id lets an unchanged name save; only other enabled
            // records count as duplicates.
            QFilter idF = new QFilter("id", "!=", pkid);
            QFilter enableF = new QFilter("enable", "=", '1');
            DynamicObjectCollection load = QueryServiceHelper.query("bd_country"
                    , "id,enable", new QFilter[]{nameF, idF, enableF});
            if( load != null && load.size() > 0 ) {
                this.getView().showErrorNotification(ResManager.loadKDString("“名称”已存在，请修改。", "CountryEditPagePlugin_0", "bos-i18nbd-formplugin"));
                args.setCancel(Boolean.TRUE);
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 验证新增数据名称是否已经存在
     */
    private void checkName(BeforeDoOperationEventArgs args, String name) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Runs only outside edit status and, unlike existsName, counts only enabled records, so a
        // disabled country with the same name does not block a new one.
        if( !CountryEditPagePlugin.OPT_EDIT.equals(status.toString()) ) {
            QFilter enableFilter = new QFilter("enable", "=", '1');
            QFilter nameFilter = new QFilter("name", "=", name);
            DynamicObjectCollection load = QueryServiceHelper.query("bd_country"
                    , "id,enable", new QFilter[]{nameFilter, enableFilter});
            if( load != null && load.size() > 0 ) {
                args.setCancel(Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("“名称”已存在，请修改。", "CountryEditPagePlugin_0", "bos-i18nbd-formplugin"));
            }
        }
    }

}
