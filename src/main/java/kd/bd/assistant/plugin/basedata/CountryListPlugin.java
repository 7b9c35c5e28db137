/*
 * Adds preset-data toolbar actions to the country list and filters the selected rows around the
 * enable and delete operations. Each preset-data toolbar click first checks an update right. It
 * then opens the preset guide or the version log, or switches the notify bill parameter. That
 * parameter also decides which of the two notify buttons shows after data binding. Before enable
 * or delete, the rejected rows are removed from the selection and their numbers are stored as JSON
 * in the page cache. After the operation, those numbers are read back and turned into error
 * entries in the operation's validate result, so the before hook must run before the after hook on
 * the same page.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CountryListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(CountryListPlugin.class);
    private static final String APP_ID = "basedata";
    /**
     * Used only by handleBeforeDelete to decide, from a row's number, whether the row is
     * vendor-preset data that must not be deleted.
     */
    private final CountryService service = new CountryService();
    /**
     * Only a suffix. The full page cache key is login IP + user id + this value, so each IP and
     * user pair gets its own entry. handleBeforeDelete writes the entry, and handleAfterDelete
     * reads and then removes it.
     */
    private static final String IS_SYSTEM_COUNTRY_CACHE = "is_system_delete_numbers_country_cache";
    // 预置数据更新权限
    private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";
    private static final String TBL_PRESET = "tblpreset";
    //当前页面标识
    private static final String SOURCE = "source";
    // 预置数据导航页
    private static final String PRESET_GUIDE_ENTRY = "bd_predata_guide";


    /**
     * Registers the tblpreset control for clicks, so that its item keys reach itemClick.
     */
    @Override
    public void initialize() {
        // 为导航页设置点击监听
        this.addClickListeners(TBL_PRESET);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 是否有预置数据更新权限
        boolean hasUpdateRight = PermissionUtil.hasRight(APP_ID,"bd_country",PERM_ITEM_UPDATE);
        switch (evt.getItemKey()) {
            // 预置数据页签
            case TBL_PRESET: {
                // 是否有预置数据更新权限
                if(!hasUpdateRight){
                    // Returns before any form is built, so a user without the right sees only the
                    // notification.
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限，请联系管理员。","CountryListPlugin_0", "bos-i18nbd-formplugin", new Object[0]));
                    return;
                }
                // 转到预置数据导航页
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(PRESET_GUIDE_ENTRY);
                // Passes the entity key to the guide form, so it knows which base data it was
                // opened from.
                parameter.setCustomParam(SOURCE, "bd_country");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
                break;
            }
            // 更新操作记录
            case "btn_update_log": {
                // 是否有预置数据更新权限
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限，请联系管理员。", "CountryListPlugin_0", "bos-i18nbd-formplugin", new Object[0]));
                    return;
                }
                // The list is opened as a new main tab, not as a modal, so the country list stays
                // usable beside it.
                ListShowParameter listShowParameter = new ListShowParameter();
                // 设定单据标识
                listShowParameter.setBillFormId("bd_preset_version_log");
                // 在主页新页签打开
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 设置自定义参数
                listShowParameter.setCustomParam(SOURCE, "bd_country");
                // 显示列表
                getView().showForm(listShowParameter);
                break;
            }

            // 启用更新通知
            case "btn_enable_notify": {
                // 是否有预置数据更新权限
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限，请联系管理员。", "CountryListPlugin_0", "bos-i18nbd-formplugin", new Object[0]));
                    return;
                }
                // The parameter is saved before the buttons are switched. saveBillParameter only
                // logs exceptions, so the buttons switch whether or not the save succeeded.
                saveBillParameter(Boolean.TRUE);
                changeNotifyButtonGroup(Boolean.TRUE);
                // 更新数据通知：在打开时候开启需要处理的通知
                Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify("bd_country");
                if (unUpdateVersionId != 0L) {
                    getView().getParentView().setVisible(Boolean.TRUE, "presetnotifyflexpanel");
                    getView().getParentView().getPageCache().put("latestId", unUpdateVersionId.toString());
                    // Sends the changes made on the parent view, its panel visibility and cache
                    // entry, as a form action to that view.
                    getView().sendFormAction(getView().getParentView());

                }
                getView().showSuccessNotification(ResManager.loadKDString("更新通知已启用。", "CountryListPlugin_1", "bos-i18nbd-formplugin", new Object[0]));
                break;
            }
            // 禁用更新通知
            case "btn_disable_notify":
                // 是否有预置数据更新权限
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限，请联系管理员。", "CountryListPlugin_0", "bos-i18nbd-formplugin", new Object[0]));
                    return;
                }
                saveBillParameter(Boolean.FALSE);
                changeNotifyButtonGroup(Boolean.FALSE);
                // The panel is hidden unconditionally, with no version lookup as in the enable
                // branch.
                getView().getParentView().setVisible(Boolean.FALSE, "presetnotifyflexpanel");
                getView().sendFormAction(getView().getParentView());

                getView().showSuccessNotification(ResManager.loadKDString("更新通知已禁用。", "CountryListPlugin_2", "bos-i18nbd-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = true;
        // "enable" is matched ignoring case, while "delete" below is matched exactly.
        if ("enable".equalsIgnoreCase(operateKey)) {
            // Holds the JSON array written by cancelSelectedRows. "[]" means no rows were removed
            // and is treated the same as blank.
            String numbers = getPageCache().get("number");
            if (StringUtils.isNotBlank(numbers) && !"[]".equals(numbers)) {
                List<Object> rejectedNumbers = JSONObject.parseArray(numbers, Object.class);
                List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
                // Builds one error per removed number. For example, a cached ["CN","US"] gives two
                // errors, success becomes false, and the bill count grows by 2.
                for (int i = 0; i < rejectedNumbers.size(); i++) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Error);
                    String message = String.format(ResManager.loadKDString("%s:：该国家已存在，不能启用。", "CountryListPlugin_3", "bos-i18nbd-formplugin", new Object[0]), rejectedNumbers.get(i));
                    errorInfo.setMessage(message);
                    operateErrorInfos.add(errorInfo);
                    success = false;
                }
                if (!operateErrorInfos.isEmpty()) {
                    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                    ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.setValidatorKey("enable");
                    validateResult.setSuccess(success);
                    validateResult.setAllErrorInfo(operateErrorInfos);
                    // Removed rows never reached the operation, so they are added to the bill
                    // count to keep the totals equal to what the user selected.
                    operationResult.setBillCount(operationResult.getBillCount() + rejectedNumbers.size());
                    String validKey = ResManager.loadKDString("启用", "CountryListPlugin_4", "bos-i18nbd-formplugin", new Object[0]);
                    // Errors are filed under the localized "启用" label with validator key "enable",
                    // next to any errors the operation itself produced.
                    validateResultCollection.addValidateError(validKey, validateResult);
                    afterDoOperationEventArgs.getOperationResult().setValidateResult(validateResultCollection);
                }
            }
        }
        else if("delete".equals(operateKey)){
            this.handleAfterDelete(afterDoOperationEventArgs);
        }
    }

    /**
     * Reports the preset rows that handleBeforeDelete stripped from the selection as delete
     * errors. It adds a failed validate result on every delete, with no entries when nothing was
     * stripped. Any exception is only logged, and the cache entry is always removed.
     */
    private void handleAfterDelete(AfterDoOperationEventArgs args){
        RequestContext rc = RequestContext.get();
        IPageCache pageCache = this.getPageCache();

        try {
            Set<String> errorNumberSet = new HashSet<>(16);

            // The key is built the same way as in handleBeforeDelete. A missing or empty entry
            // leaves the set empty.
            String errorNumberSetString = pageCache.get(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_COUNTRY_CACHE);
            if (kd.bos.util.StringUtils.isNotEmpty(errorNumberSetString)) {
                errorNumberSet = JSON.parseObject(errorNumberSetString, new TypeReference<Set<String>> () {},
                    new Feature[0]);
            }
            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
            errorNumberSet.forEach(number -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                // The number is passed as a format argument to loadKDString, which fills the %s
                // placeholder.
                errorInfo.setMessage(ResManager.loadKDString("%s：此数据为厂商预置数据，不能删除。", "CountryListPlugin_5", "bos-i18nbd-formplugin", new Object[] { number }));
                operateErrorInfos.add(errorInfo);
            });

            //将删除失败的系统数据存入返回值列表中
            OperationResult operationResult = args.getOperationResult();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            ValidateResult validateResult = new ValidateResult();
            validateResult.setValidatorKey("delete");
            validateResult.setSuccess(false);
            validateResult.setAllErrorInfo(operateErrorInfos);
            validateResultCollection.addValidateError(ResManager.loadKDString("删除", "CountryListPlugin_6", "bos-i18nbd-formplugin", new Object[0]),validateResult);
            // For example, two preset numbers stripped before the delete add 2 to the bill count,
            // so the result accounts for every row the user selected.
            operationResult.setBillCount(operationResult.getBillCount() + errorNumberSet.size());
            args.getOperationResult().setValidateResult(validateResultCollection);



        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Runs in finally, so a parse failure still clears the entry and a later delete does
            // not report stale numbers.
            this.getPageCache().remove(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_COUNTRY_CACHE);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Status conversions, such as enable, and form operations, such as delete, are told apart
        // by the type of the event source.
        Object source = args.getSource();
        if (source instanceof StatusConvert) {
            Boolean checked = checkSelectedRows(args);
            // A failed check has already set the cancel message. Returning here skips the
            // duplicate-name filtering.
            if (!checked) {
                return;
            }
            String operateKey = ((StatusConvert) source).getOperateKey();
            if ("enable".equals(operateKey)) {
                cancelSelectedRows(args);
            }
        }

        if(args.getSource() instanceof FormOperate){
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            if (operateKey.equals("delete")){
                // Must run here, so the preset rows are out of the selection before the delete
                // executes.
                handleBeforeDelete(args);
            }
        }
    }

    /**
     * Filters vendor-preset rows out of the delete selection, in place. The cache entry is written
     * even when nothing is removed, so handleAfterDelete always finds a value, "[]" for none.
     */
    private void handleBeforeDelete(BeforeDoOperationEventArgs args){
        //选择列表数据
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Iterator<ListSelectedRow> it = listSelectedData.iterator();
        Set<String> errorNumberSet = new HashSet<>(16);
        while (it.hasNext()) {
            ListSelectedRow selectedRow = it.next();
            // 用户选择的数据如果为厂商预置数据 -> 移除，并记录删除失败的系统数据编码
            if (service.isSystemFromNumber(selectedRow.getNumber())) {
                errorNumberSet.add(selectedRow.getNumber());
                // Removing through the iterator changes the event's own selection, so the delete
                // runs only on the remaining rows.
                it.remove();
            }
        }

        // 将厂商预置数据缓存到页面缓存
        RequestContext rc = RequestContext.get();
        // Stored per login IP and user, so it can be matched by the read in handleAfterDelete.
        this.getPageCache().put(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_COUNTRY_CACHE, JSON.toJSONString(errorNumberSet));



    }

    /**
     * Fails only for enable with a null or empty selection. Every other key, and enable with rows
     * selected, passes.
     */
    private Boolean checkSelectedRows(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        String optKey = ((StatusConvert) source).getOperateKey();
        if ("enable".equalsIgnoreCase(optKey) && (listSelectedData == null || listSelectedData.size() <= 0)) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("请选择要执行的数据。", "CountryListPlugin_7", "bos-i18nbd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Removes each selected row whose name is already used by a different enabled country, and
     * records its number under the "number" cache key for afterDoOperation. It runs one query per
     * selected row. An empty selection returns before the cache is written.
     */
    private void cancelSelectedRows(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedDatas = args.getListSelectedData();
        if (null == selectedDatas || selectedDatas.size() == 0) {
            return;
        }
        List<Object> numbers = new ArrayList<>(10);
        Iterator<ListSelectedRow> iterator = selectedDatas.iterator();
        while (iterator.hasNext()) {
            ListSelectedRow selectedRow = iterator.next();
            QFilter nameQ = new QFilter("name", "=", selectedRow.getName());
            QFilter enableQ = new QFilter("enable", "=", "1");
            // Excludes the row's own id, so a row never counts as a duplicate of itself. For
            // example, a selected disabled "China" is removed only if another "China" row has
            // enable = "1".
            QFilter idQ = new QFilter("id", "!=", selectedRow.getPrimaryKeyValue());
            DynamicObjectCollection enables = QueryServiceHelper.query("bd_country", "id,enable", new QFilter[]{nameQ, enableQ, idQ});
            if (null != enables && enables.size() > 0) {
                numbers.add(selectedRow.getNumber());
                iterator.remove();
            }
        }
        // Written as a JSON array, for example ["CN"], or "[]" when no row was removed.
        this.getPageCache().put("number", JSONObject.toJSONString(numbers));
    }


    @Override
    public void afterBindData(EventObject e) {
        // Reads the same "isusepresetdata" key that saveBillParameter writes, so the buttons match
        // the stored setting each time data is bound.
        Boolean isUsePresetData = (Boolean) SystemParamServiceHelper.getBillParameter("bd_country", "isusepresetdata");
        changeNotifyButtonGroup(isUsePresetData);
    }

    /**
     * 保存是否使用预置数据参数
     */
    private void saveBillParameter(Boolean isUsePresetData) {
        // Stores the flag under "isusepresetdata" for bd_country. Failures are logged and not
        // rethrown, so the caller continues either way.
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("isusepresetdata", isUsePresetData);
            ParameterWriter.saveBillParameter("bd_country", map);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * 切换按钮组
     */
    private void changeNotifyButtonGroup(Boolean isUsePresetData) {
        // Exactly one button is visible. For example, true hides the enable button and shows the
        // disable button, and false does the reverse.
        this.getView().setVisible(!isUsePresetData, "btn_enable_notify");
        this.getView().setVisible(isUsePresetData, "btn_disable_notify");
    }
}
