/*
 * Batch import plugin for country/region records that filters incoming rows before handing the
 * rest to the base save. For each row, save runs in order: the overwrite checks against the
 * configured key fields, a non-empty number check, existence and enabled checks on the referenced
 * timezone and regional format, a duplicate-name check against enabled records, and a preset-data
 * check. A failing row is logged against its start index and removed through the shared iterator,
 * so a check that removes a row must be the last one to touch it. The list of overridable fields
 * offered for import also hides two internal fields.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.SystemPresetUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CountryImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(CountryImportPlugin.class);


    private static final String ID = "id'";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ENABLE = "enable";

    /**
     * 字段对象
     */
    private static final String COUNTRY_META = "bd_country";
    private static final String ADMINDIVISION = "bd_admindivision";

    /**
     * 覆盖功能
     */
    private static final String IMPORTTYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";
    private static final String SPLIT_REGEX = "\\,";
    private static final String OVERRIDENEW = "overridenew";
    private static final String QUERY_PROPERTIES = "id,number,enable,name";

    private static final String FIELD_COUNTRY = "country";
    private static final String FIELD_MASTERID = "masterid";
    private static final String FIELD_FORMATPLANID = "formatplanid";


    /**
     * 时区字段代码
     */
    private static final String TIMEZONE = "timezone";

    /**
     * 区域格式字段代码
     */
    private static final String REGIONAL_FORMAT = "regionalformat";

    /**
     * 区域格式、时区实体编码
     */
    private static final String INTE_PROGRAMME = "inte_programme";

    private static final String INTE_TIMEZONE = "inte_timezone";

    private final CountryService service = new CountryService();

    /**
     * 功能描述: 判断是够可以更新到数据库中
     *
     * @param jsonObject excel的数据
     * @param index      序号
     * @return java.lang.Boolean
     */
    private Boolean isSaveData(JSONObject jsonObject, ImportLogger logger, int index) {
        // Without a KeyFields option the row is not treated as an update candidate and always
        // passes this stage.
        Map<String, Object> option = ctx.getOption();
        Object keyField = option.get(KEY_FIELDS);
        if (keyField != null) {
            return checkUpdateCondition(jsonObject, logger, index);
        }
        return Boolean.TRUE;
    }

    private Object getFieldValue(JSONObject jsonObject, String field) {

        Object fieldValue = jsonObject.get(field);
        // The "id" key is parsed as a long, with 0 when absent; a multilingual map yields the
        // entry for the current locale; any other value becomes its string form, or an empty
        // string when missing, so filters never receive null for a plain field.
        if ("id".equals(field)) {
            return fieldValue == null ? 0L : Long.parseLong(fieldValue.toString());
        } else {
            if (fieldValue instanceof HashMap) {
                HashMap<String, String> hashMap = (HashMap) fieldValue;
                String language = Lang.get().getLocale().toString();
                return hashMap.get(language);
            }
            return fieldValue == null ? "" : fieldValue.toString();
        }
    }



    /**
     * @desc    验证数据是否满足修改条件：
     * @param   jsonObject  :   json 对象
     * @param   logger  :   日志记录
     * @param   index   :   当前行记录
     * @return  java.lang.Boolean
     */
    private Boolean checkUpdateCondition(JSONObject jsonObject, ImportLogger logger, int index) {
        Map<String, Object> option = this.ctx.getOption();
        String keyFieldString = option.get(KEY_FIELDS).toString();
        // 1.根据Excel数据导入条件确定查询条件，从db中查询对应数据
        DynamicObject[] countries = this.getDataByUniqueCondition(jsonObject);
        // Only a single match counts as the record to overwrite; zero or several matches fall
        // through to the import-type test.
        if (countries != null && countries.length == 1) {
            // 2.  验证修改前后编码和不能变化：
            if (!keyFieldString.contains(NUMBER)) {
                String number = jsonObject.getString(NUMBER);
                String dbNumber = countries[0].getString(NUMBER);
                if ( !dbNumber.equals(number) ) {
                    logger.log(index, ResManager.loadKDString("不能更新编码。", "CountryImportPlugin_1", "bos-i18nbd-formplugin")).fail();
                    return Boolean.FALSE;
                }
            }
            // 3.  验证当前修改为停用：如果该国家下存在行政区划，不能停用。
            Object updatedEnable = jsonObject.get(ENABLE);
            QFilter countryF = new QFilter(FIELD_COUNTRY, "=", countries[0].getPkValue());
            Boolean exists = QueryServiceHelper.exists(ADMINDIVISION, new QFilter[]{countryF});
            // Disabling is refused only when the imported enable value is the string "0" and some
            // administrative division references this country.
            if (exists && "0".equals(updatedEnable)) {
                logger.log(index, ResManager.loadKDString("该国家/地区已存在行政区划，请先禁用所属行政区划。", "CountryImportPlugin_2", "bos-i18nbd-formplugin")).fail();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } else if (OVERRIDENEW.equals(option.get(IMPORTTYPE).toString())) {
            return Boolean.TRUE;
        }
        logger.log(index, ResManager.loadKDString("不存在符合覆盖条件的数据。", "CountryImportPlugin_0", "bos-i18nbd-formplugin")).fail();
        return Boolean.FALSE;
    }


    /**
    *  功能说明：根据导入条件从数据库中查询数据
    *  @param   jsonObject ：   Excel数据 json 对象
    *  @return dynamicObject
    */
    private DynamicObject[] getDataByUniqueCondition(JSONObject jsonObject) {
        Map<String, Object> option = this.ctx.getOption();
        String keyFieldString = option.get(KEY_FIELDS).toString();
        // The first character of the option string is dropped and the rest is split on commas, so
        // ",number,name" yields filters on number and name, each compared with the row's value
        // from getFieldValue.
        String[] keysFields = keyFieldString.substring(1).split(SPLIT_REGEX);

        QFilter[] keysFilter = new QFilter[keysFields.length];
        for (int i = 0; i < keysFields.length; i++) {
            keysFilter[i] = new QFilter(keysFields[i], "=", getFieldValue(jsonObject, keysFields[i]));
        }
        DynamicObjectCollection list = QueryServiceHelper.query(COUNTRY_META, QUERY_PROPERTIES, keysFilter);

        // All filters apply together, so the result holds only records matching every key field at
        // once.
        return list.toArray(new DynamicObject[0]);
    }


    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Object> option = this.ctx.getOption();
        Object importType = option.get(IMPORTTYPE);
        // 3.循环遍历
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            JSONObject jsonObject = importBillData.getData();
            // 4.判断是否满足更新条件，如果不满足移除正在处理的数据
            if (!isSaveData(jsonObject, logger, importBillData.getStartIndex())) {
                iterator.remove();
                continue;
            }
            // 5.验证数据更新信息判断时区、区域格式是否禁用或不存在。
            Object number = jsonObject.get(NUMBER);
            // The number is required before the reference checks because their messages and the
            // later name filter use it.
            if (number == null || StringUtils.isEmpty(number.toString())) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("“编码”不能为空。", "CountryImportPlugin_3", "bos-i18nbd-formplugin")).fail();
                iterator.remove();
                continue;
            }

            boolean zoneIsDisable = verifyDisabledBaseData(logger, iterator,
                    importBillData, jsonObject, INTE_TIMEZONE, TIMEZONE);
            // 行已被移除时不再校验，避免重复移除
            boolean regionIsDisable = !zoneIsDisable && verifyDisabledBaseData(logger, iterator,
                    importBillData, jsonObject, INTE_PROGRAMME, REGIONAL_FORMAT);

            if (zoneIsDisable || regionIsDisable) {
                continue;
            }
            // 6.验证：判断名称是否已存在。
            Object name = getFieldValue(jsonObject, NAME);
            Object enable = jsonObject.get(ENABLE);
            // A row without an enable value is treated as enabled ("1").
            String status = (enable == null ? "1" : enable.toString());

            QFilter enableF = new QFilter(ENABLE, "=", "1");
            QFilter langNameF = new QFilter(NAME, "=", name);
            QFilter numberQ = new QFilter(NUMBER, "!=", number);
            // An enabled record with the same name under a different number counts as a duplicate;
            // rows imported as disabled ("0") are not rejected for it.
            boolean exists = QueryServiceHelper.exists(COUNTRY_META, new QFilter[]{langNameF, numberQ, enableF});

            if( exists && !status.equals("0") ) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("“名称”已存在，请修改。", "CountryImportPlugin_4", "bos-i18nbd-formplugin")).fail();
                iterator.remove();
                continue;
            }

            // Pure "new" imports skip this check; otherwise, when a stored record matches the key
            // fields, SystemPresetUtil decides whether the row alters the preset flag field, and
            // such rows are dropped.
            if (!"new".equals(importType.toString()) && getDataByUniqueCondition(jsonObject).length > 0
                && SystemPresetUtil.isChangingSystem(COUNTRY_META, CountryConst.COUNTRY_SYSTEM_FIELD, jsonObject)) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("%s：该数据为预置数据，不能修改。", "CountryImportPlugin_5", "bos-i18nbd-formplugin", number)).fail();
                iterator.remove();
            }
        }
        // The list now holds only the surviving rows, which the base class saves.
        return super.save(rowdatas, logger);
    }


    private void logInvalidReference(String field, ImportLogger logger, ImportBillData importBillData, String number, boolean exists) {
        // The exists flag selects between the "does not exist" and "disabled" messages, and field
        // selects timezone or regional format; any other field logs nothing.
        if (!exists) {
            if (TIMEZONE.equals(field)) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("%s: 时区不存在。", "CountryImportPlugin_8", "bos-i18nbd-formplugin", number)).fail();
            } else if (REGIONAL_FORMAT.equals(field)) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("%s: 区域格式不存在。", "CountryImportPlugin_9", "bos-i18nbd-formplugin", number)).fail();
            }
        } else {
            if (TIMEZONE.equals(field)) {
                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("%s: 时区已禁用。", "CountryImportPlugin_6", "bos-i18nbd-formplugin", number)).fail();
            } else if (REGIONAL_FORMAT.equals(field)) {

                logger.log(importBillData.getStartIndex(), ResManager.loadKDString("%s: 区域格式已禁用。", "CountryImportPlugin_7", "bos-i18nbd-formplugin", number)).fail();
            }
        }
    }

    private boolean verifyDisabledBaseData(ImportLogger logger, Iterator<ImportBillData> iterator,
                                           ImportBillData importBillData, JSONObject jsonObject,
                                           String entityName, String field) {

        // An AtomicBoolean carries the result out of the lambda, which cannot assign a local
        // variable.
        AtomicBoolean result = new AtomicBoolean(false);

        // A row without the nested field object, or without its number, is not checked, and the
        // method returns false.
        Optional.ofNullable(jsonObject.getJSONObject(field))
                .map((item) -> item.getString("number"))
                .ifPresent((number) -> {
                    QFilter qFilter = new QFilter("number", "=", number);
                    boolean exists = QueryServiceHelper.exists(entityName, qFilter.toArray());

                    // A missing referenced record removes the row and returns true, so the caller
                    // skips the remaining checks for it.
                    if (!exists) {
                        logInvalidReference(field, logger, importBillData, number, exists);
                        iterator.remove();
                        result.set(true);
                    } else {

                        // Timezones and regional formats must also be enabled.
                        if (INTE_TIMEZONE.equals(entityName) || INTE_PROGRAMME.equals(entityName)) {
                            qFilter.and("enable", "=", Boolean.TRUE);
                            boolean enabled = QueryServiceHelper.exists(entityName, qFilter.toArray());
                            if (!enabled) {
                                logInvalidReference(field, logger, importBillData, number, true);
                                iterator.remove();
                                result.set(true);
                            }
                        }
                    }
                });
        return result.get();
    }

    /**
    *  @desc   导入时覆盖字段
    *  @return 去除 masterid、formatplanid 后的覆盖字段
    */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> overrideFields = super.getOverrideFieldsConfig();
        // masterid and formatplanid are dropped from the overridable fields, and every other entry
        // of the base list keeps its order.
        return overrideFields.stream().filter(comboItem -> {
            String value = comboItem.getValue();
            return (!FIELD_MASTERID.equals(value) && !FIELD_FORMATPLANID.equals(value));
        }).collect(Collectors.toList());
    }



}
