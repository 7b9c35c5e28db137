/*
 * Runs the single exchange-rate configuration form. It always opens the one stored record in edit
 * mode, guards the form's switches and entry grids as the user edits them, and on the no-op save
 * action validates, logs, reorders and persists the record by hand. Saving goes through
 * beforeDoOperation, which cancels the framework's handling and checks the currency-precision
 * grid, the rate-configuration grid and the sync grid. It then writes an operation log of grid
 * differences against the stored record and creates or updates sync plans. Cron expressions for
 * sync rows come from rate-group data, which is cached as JSON in the page cache and shared by the
 * data-source combo, buildCron and the save step; other page-cache keys carry the last added row
 * index and a one-shot flag between events.
 */
package kd.bd.assistant.plugin.basedata;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.basedata.constant.NbdConst;
import kd.bd.assistant.plugin.basedata.model.exrate.ExRateGrp;
import kd.bd.assistant.plugin.basedata.service.exrate.BdExRateCurrPairService;
import kd.bd.assistant.plugin.basedata.service.exrate.ExRateGrpService;
import kd.bd.assistant.plugin.basedata.service.timezone.TimeZoneService;
import kd.bd.assistant.plugin.util.SyncPlanUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Form plugin that is also the F7 listener for both precision currencies and the currency-pair
 * field. It keeps no instance state of its own: everything lives in the model, the view or the
 * page cache, so every handler rereads what it needs.
 */
@SuppressWarnings("unchecked")
public class ExrateConfigRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only on the failure path of getNumExRateGrpMap.
     */
    private static final Log logger = LogFactory.getLog(ExrateConfigRulePlugin.class);
    private static final String EXIT = "exit";
    private static final String BTN_SAVE = "btn_save";
    private static final String QUERY_LOG = "querylog";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String NUMBER = "number";
    private static final String EFFECTIVE_DATE = "effectivedate";
    private static final String EXRATE_SYNC = "exratesync";
    public static final String BD_EXRATE_CONFIG = "bd_exrate_config";
    private static final String BD_EXRATE_CONFIG_OPLOG = "bd_exrate_config_oplog";
    private static final String SOURCE_CUR = "sourcecur";
    private static final String TARGET_CUR = "targetcur";
    private static final String IS_INDIRECT = "isindirect";
    private static final String OP_TYPE = "optype";
    private static final String OLD_VALUE = "oldvalue";
    private static final String NEW_VALUE = "newvalue";
    private static final String OP_TIME = "optime";
    private static final String USER_ID = "userid";
    private static final String CURRENCY1 = "currency1";
    private static final String CURRENCY2 = "currency2";
    private static final String INT_PRECISION_ENTRY = "int_precision_entry";
    private static final String EXRATESYNC_ENTRY = "exratesync_entry";
    private static final String EXRATE_TABLE = "exratetable";
    private static final String ID = "id";
    private static final String BD_EXRATESYNC_GUIDE = "bd_exratesync_guide";
    private static final String INDIRECT_EXRATE = "indirect_exrate";
    private static final String RATE_CONTROL = "ratecontrol";
    private static final String OPEN_INDIRECT_EXRATE = "open_indirect_exrate";
    private static final String NAME = "name";
    public static final String BD_EXRATESYNC_PROTOCOL = "bd_exratesync_protocol";
    public static final String EXPIRY_DATE = "expirydate";
    public static final String SHOW_EXRATESYNC_ENTRY = "showexratesyncentry";
    public static final String CONFIRM_EXRATESYNC_TIME = "confirm_exratesync_time";
    private static final String AFTEROPP_DONOTHING = "afteropp_donothing";
    private static final String AFTEROPP_CONFIRM = "afterconfirm";
    private static final String NEWSYNC_ENTRY = "newsyncentry";
    private static final String CURR_PAIR = "currpair";
    /**
     * Page-cache key under which getNumExRateGrpMap stores the rate-group map as JSON, so later
     * requests on the same page skip the service call.
     */
    private static final String CACHE_KEY_NUMEXRATEGRPMAP = "cache_key_numExRateGrpMap";
    private static final String DATASOURCE = "datasource";
    private static final String TYPE = "type";
    /**
     * Values of a sync row's type field. buildCron, buildCronExpression and validExrateSyncEntry
     * branch on them.
     */
    private static final String DAILY_RATE = "0";
    private static final String END_MONTH_RATE = "1";

    /**
     * Uses the Quartz cron definition (a seconds field first, ? allowed for day-of-month or
     * day-of-week). checkCron uses it only to reject expressions that don't parse before Quartz
     * computes fire times.
     */
    private static final CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));


    /**
     * 注册事件监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册按钮点击事件
        this.addClickListeners(BTN_SAVE, QUERY_LOG, EXIT);
        //基础资料添加过滤事件
        BasedataEdit currency1 = this.getControl(CURRENCY1);
        // All three F7 registrations route to beforeF7Select, which tells the fields apart by
        // property name.
        currency1.addBeforeF7SelectListener(this);
        BasedataEdit currency2 = this.getControl(CURRENCY2);
        currency2.addBeforeF7SelectListener(this);
        // 设置“币对”的过滤
        BasedataEdit currPair = this.getControl(CURR_PAIR);
        currPair.addBeforeF7SelectListener(this);
    }

    /**
     * 数据绑定前，设置消息通道下拉项。
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Calls setMsgChannelItem before binding, so the snotifytype combo items exist and each
        // sync row's stored channels are already trimmed to the available ones when the grid is
        // drawn.
        super.beforeBindData(e);

        // 设置综合消息可选消息通道类型
        this.setMsgChannelItem();
    }

    /**
     * Treats bd_exrate_config as a single-record setting. The form always opens in edit status;
     * when any record exists, the first id returned becomes the primary key so the user edits that
     * record. With no record the form starts empty and the first save creates one.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        BaseShowParameter formShowParameter = (BaseShowParameter) e.getFormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(BD_EXRATE_CONFIG, ID, null);
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
            formShowParameter.setPkId(dynamicObjectCollection.get(0).get(ID));
        }
    }

    /**
     * Only the Donothing operation is handled, and it acts as the save action. On first entry the
     * framework operation is cancelled and donothing is invoked again with AFTEROPP_DONOTHING set;
     * that nested call returns at once, and its success decides whether saving goes on. When
     * confirmCallBack reinvokes donothing with AFTEROPP_CONFIRM, both the nested call and
     * buildCron are skipped, so cron values already on the rows are kept.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate) args.getSource();
        if (formOperate instanceof Donothing) {
            RefObject<String> afterConfirm = new RefObject<>();
            // The nested invocation carries this option. Returning without cancelling lets it
            // finish as a plain no-op, which also ends the recursion.
            if (formOperate.getOption().tryGetVariableValue(AFTEROPP_DONOTHING, afterConfirm)) {
                return;
            }
            // The outer call never completes as a framework operation; all persistence happens by
            // hand below.
            args.setCancel(true);
            boolean flag = true;
            if (!formOperate.getOption().tryGetVariableValue(AFTEROPP_CONFIRM, afterConfirm)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(AFTEROPP_DONOTHING, "true");
                OperationResult donothing = this.getView().invokeOperation("donothing", operateOption);
                flag = donothing.isSuccess();
            }
            if (flag) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // validEntryEntity fills these maps with rows keyed by currency numbers and
                // effective-date millis. Rows are split by whether both currencies, only the
                // target or only the source is set.
                Map<String, DynamicObject> bothMap = new HashMap<>(16);
                Map<String, DynamicObject> targetOnlyMap = new HashMap<>(16);
                Map<String, DynamicObject> sourceOnlyMap = new HashMap<>(16);
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
                DynamicObjectCollection exrateSyncEntry = dataEntity.getDynamicObjectCollection(EXRATESYNC_ENTRY);
                DynamicObjectCollection precisionEntry = dataEntity.getDynamicObjectCollection(INT_PRECISION_ENTRY);
                //在更新cron表达式之前需要先确认自动同步的相关参数设置是否完整
                if (!formOperate.getOption().tryGetVariableValue(AFTEROPP_CONFIRM, afterConfirm)) {
                    // buildCron rewrites the cron of each resolvable sync row. It fails only when
                    // rate-group data can't be obtained for a source outside the fixed set, and
                    // then nothing is saved.
                    flag = buildCron(exrateSyncEntry);
                }
                // The short-circuit order matters. The precision grid is checked first, then
                // validEntryEntity fills the three maps, which recordEntryentity and the sorting
                // need. The sync grid is checked last.
                if (flag && validIntPrecisionEntry(precisionEntry) && validEntryEntity(bothMap, targetOnlyMap, sourceOnlyMap, entryentity)) {
                    flag = validExrateSyncEntry(exrateSyncEntry);
                    if (flag) {
                        Boolean exratesync = (Boolean) this.getModel().getValue(EXRATE_SYNC);
                        QFilter qFilter = new QFilter(EXRATE_SYNC, "=", Boolean.TRUE);
                        // Loads the stored record that has sync on, before anything is saved, so
                        // it reflects the previous state. Null means sync was never enabled; that
                        // decides both whether an agreement row is written and whether sync plans
                        // are created or updated.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATE_CONFIG,
                                "exratesync_entry.exratetable,exratesync_entry.datasource,exratesync_entry.type,exratesync_entry.cron,exratesync_entry.starttime,exratesync_entry.endtime,exratesync_entry.snotifytype,exratesync_entry.notifyuser, exratesync_entry.currpair",
                                qFilter.toArray());
                        // Logging must run before the grid is cleared, because it compares the
                        // submitted rows held in the maps against the stored rows.
                        recordEntryentity(bothMap, targetOnlyMap, sourceOnlyMap);
                        // The grid is rebuilt in a fixed order: rows with both currencies, then
                        // target-only rows, then source-only rows, each group ordered by
                        // sortEntryentity.
                        entryentity.clear();
                        sortEntryentity(bothMap, entryentity);
                        sortEntryentity(targetOnlyMap, entryentity);
                        sortEntryentity(sourceOnlyMap, entryentity);
                        // An agreement row is written only when sync is being saved as on and no
                        // stored record had it on yet.
                        if (dynamicObject == null && exratesync) {
                            saveAgreement();
                        }
                        // Saves the whole data entity, including the re-sorted rate grid, the
                        // precision grid and the sync grid with its new cron values.
                        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                        // 提示正常保存成功
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                                "ExrateConfigRulePlugin_2", "bos-i18nbd-formplugin"), 3000);

                        // Puts the rate-group map into the thread cache under a fixed key for code
                        // running later in the same thread. The call returns the page-cached copy
                        // when one exists, or null on failure.
                        ThreadCache.put("bos_i18nbd_formplugin_numExRateGrpMap", this.getNumExRateGrpMap());
                        // With a previous sync configuration, plans are updated by comparing the
                        // old sync rows with the new ones; otherwise plans are created from the
                        // new rows.
                        if (dynamicObject != null) {
                            DynamicObjectCollection oldCollection = dynamicObject.getDynamicObjectCollection(EXRATESYNC_ENTRY);
                            SyncPlanUtil.updateSyncPlan(oldCollection, exrateSyncEntry);
                        } else {
                            SyncPlanUtil.createSyncPlan(exrateSyncEntry);
                        }
                    }
                }
            }
        }

    }

    /**
     * 在开启自动同步时，需要生成同步协议
     */
    private void saveAgreement() {
        // Creates a new enabled bd_exratesync_guide row stamped with the current user and time.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache
                .getDataEntityType(BD_EXRATESYNC_GUIDE));
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 校验外部汇率同步设置的合法性
     *
     * @param collection 自动同步配置分录
     * @return 若不合法，则返回false，否则返回true
     */
    private boolean validExrateSyncEntry(DynamicObjectCollection collection) {

        // Map<String, Set<String>> 记录汇率表-同步规则的关系集合
        Map<String, Set<String>> tableToSyncRules = new HashMap<>(16);
        // Map<String, Set<String>> 记录汇率表-每日汇率-数据来源的关系集合
        Map<String, Set<String>> dailyRateCombinations = new HashMap<>(16);
        // Map<String, Set<String>> 记录汇率表-月末汇率-数据来源的关系集合
        Map<String, Set<String>> endMonthRateCombinations = new HashMap<>(16);

        // Rows are checked in order, and the first failure stops the check with one notification.
        // Per rate-table number, only one of the two rules may appear, and each data source may
        // occur once per rule. Example: rows (T1, daily, A) and (T1, daily, B) pass; adding (T1,
        // month-end, A) fails the rule check, and adding a second (T1, daily, A) fails the source
        // check.
        for (DynamicObject dynamicObject : collection) {
            String table = dynamicObject.getDynamicObject(EXRATE_TABLE).getString(NUMBER);
            String rule = dynamicObject.getString(TYPE);
            String source = dynamicObject.getString(DATASOURCE);

            // 验证同一汇率表下同步规则是否唯一
            if (!tableToSyncRules.containsKey(table)) {
                tableToSyncRules.put(table, new HashSet<>());
            }
            Set<String> syncRules = tableToSyncRules.get(table);

            // A rule conflicts only with the other known rule. Any other type value is recorded
            // without a conflict check and skips the source check below.
            if ((syncRules.contains(END_MONTH_RATE) && DAILY_RATE.equals(rule)) ||
                    (syncRules.contains(DAILY_RATE) && END_MONTH_RATE.equals(rule))) {
                this.getView().showErrorNotification(ResManager.loadKDString("相同“汇率表”，仅支持维护“每日汇率”或者“月末汇率”一种同步规则，请修改。",
                        "ExrateConfigRulePlugin_23", "bos-i18nbd-formplugin"));
                return false;
            } else {
                syncRules.add(rule);
            }

            if (DAILY_RATE.equals(rule)) {
                if (!dailyRateCombinations.containsKey(table)) {
                    dailyRateCombinations.put(table, new HashSet<>());
                }
                Set<String> dailyCombos = dailyRateCombinations.get(table);
                // Sources are compared per table and rule, so the same source may appear under
                // different tables.
                if (dailyCombos.contains(source)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("相同“汇率表”，“每日汇率”和相同“数据来源”的配置组合，仅支持维护一条，请修改。",
                            "ExrateConfigRulePlugin_24", "bos-i18nbd-formplugin"));
                    return false;
                } else {
                    dailyCombos.add(source);
                }
            } else if (END_MONTH_RATE.equals(rule)) {
                if (!endMonthRateCombinations.containsKey(table)) {
                    endMonthRateCombinations.put(table, new HashSet<>());
                }
                Set<String> endMonthCombos = endMonthRateCombinations.get(table);
                if (endMonthCombos.contains(source)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("相同“汇率表”，“月末汇率”和相同“数据来源”的配置组合，仅支持维护一条，请修改。",
                                    "ExrateConfigRulePlugin_25", "bos-i18nbd-formplugin"));
                    return false;
                } else {
                    endMonthCombos.add(source);
                }
            }

            //检查未失效的自动同步计划
            Boolean exratesync = (Boolean) this.getModel().getValue(EXRATE_SYNC);
            Date endTime = (Date) dynamicObject.get("endtime");
            // With the sync switch off, a row whose end time is still ahead counts as a running
            // plan: the switch is set back on and the save stops. Rows whose end time has passed
            // don't block turning it off.
            if (!exratesync && endTime.after(new Date())) {
                this.getModel().setValue(EXRATE_SYNC, Boolean.TRUE);
                this.getView().showTipNotification(ResManager.loadKDString("外币汇率同步设置中存在正在运行中的自动同步计划，请修改同步的失效日期，确保所有的自动同步计划都失效后才允许关闭外币汇率同步设置。",
                        "ExrateConfigRulePlugin_13", "bos-i18nbd-formplugin"));
                return false;
            }

            // Each row's cron, whether typed by the user or set by buildCron, must pass checkCron,
            // which shows its own error notification.
            String cron = (String) dynamicObject.get("cron");
            if (!this.checkCron(cron)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Both currencies are required on every precision row. The message uses a 1-based row number,
     * so index 0 is reported as row 1. An empty grid passes.
     */
    private boolean validIntPrecisionEntry(DynamicObjectCollection collection) {
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject currency1 = collection.get(i).getDynamicObject(CURRENCY1);
            DynamicObject currency2 = collection.get(i).getDynamicObject(CURRENCY2);
            if (currency1 == null || currency2 == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入第%s行币种。",
                        "ExrateConfigRulePlugin_1", "bos-i18nbd-formplugin"), i + 1));
                return false;
            }
        }
        return true;
    }


    /**
     * Writes bd_exrate_config_oplog rows describing how the submitted rate-config grid differs
     * from the stored one, matching rows by the key validEntryEntity builds. A stored key absent
     * from the submission logs optype 1 with the old indirect flag. A matched key whose indirect
     * flag changed logs optype 0 with the old and new flags as '0' or '1'. A submitted key that
     * isn't stored logs optype 2 with only the new flag; matched rows with an unchanged flag log
     * nothing.
     */
    private void recordEntryentity(Map<String, DynamicObject> bothMap, Map<String, DynamicObject> targetOnlyMap, Map<String, DynamicObject> sourceOnlyMap) {
        Map<String, DynamicObject> commitMap = new HashMap<>(16);
        Set<String> dbConfig = new HashSet<>(16);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        // Loads every config record but reads only the first. When none is stored, commitMap stays
        // empty, so the second pass adds nothing either and the save receives an empty array.
        DynamicObject[] load = BusinessDataServiceHelper.load(BD_EXRATE_CONFIG, "entryentity.sourcecur,entryentity.targetcur,entryentity.effectivedate,entryentity.isindirect", null);
        if (load != null && load.length != 0) {
            DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection(ENTRY_ENTITY);
            commitMap.putAll(bothMap);
            commitMap.putAll(targetOnlyMap);
            commitMap.putAll(sourceOnlyMap);
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCE_CUR);
                DynamicObject targetCur = dynamicObject.getDynamicObject(TARGET_CUR);
                Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
                boolean isIndirect = dynamicObject.getBoolean(IS_INDIRECT);
                StringBuilder builder = new StringBuilder();
                Object sourceId = null;
                if (srcCur != null) {
                    // This key must match validEntryEntity's format exactly. Example: source USD,
                    // target CNY and an effective date of 1000 ms give pUSDaCNY\-1000. Any
                    // difference would log every row as both removed and added.
                    builder.append('p').append(srcCur.getString(NUMBER));
                    sourceId = srcCur.getPkValue();
                }
                Object targetId = null;
                if (targetCur != null) {
                    builder.append('a').append(targetCur.getString(NUMBER));
                    targetId = targetCur.getPkValue();
                }
                builder.append("\\-");
                builder.append(effectivedate.getTime());
                String configString = builder.toString();
                dbConfig.add(configString);
                // Lookup by key decides between the removed case and the changed-flag case.
                DynamicObject commitData = commitMap.get(configString);
                if (commitData == null) {
                    dynamicObjects.add(buildOpLog(sourceId, targetId, effectivedate, 1, isIndirect ? '1' : '0', null));
                } else {
                    boolean indirect = commitData.getBoolean(IS_INDIRECT);
                    if (indirect != isIndirect) {
                        dynamicObjects.add(buildOpLog(sourceId, targetId, effectivedate, 0, isIndirect ? '1' : '0', indirect ? '1' : '0'));
                    }
                }
            }
        }
        // Second pass: submitted keys that weren't seen among the stored rows are new rows.
        Set<Map.Entry<String, DynamicObject>> commitKeys = commitMap.entrySet();
        for (Map.Entry<String, DynamicObject> next : commitKeys) {
            String key = next.getKey();
            if (!dbConfig.contains(key)) {
                DynamicObject dynamicObject = next.getValue();
                DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCE_CUR);
                DynamicObject targetCur = dynamicObject.getDynamicObject(TARGET_CUR);
                Object sourceId = null;
                if (srcCur != null) {
                    sourceId = srcCur.getPkValue();
                }
                Object targetId = null;
                if (targetCur != null) {
                    targetId = targetCur.getPkValue();
                }
                Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
                boolean isIndirect = dynamicObject.getBoolean(IS_INDIRECT);
                dynamicObjects.add(buildOpLog(sourceId, targetId, effectivedate, 2, null, isIndirect ? '1' : '0'));
            }
        }
        // Copied into an array for one batch save, which is called even when the list is empty.
        DynamicObject[] dys = new DynamicObject[dynamicObjects.size()];
        for (int i = 0; i < dynamicObjects.size(); i++) {
            dys[i] = dynamicObjects.get(i);
        }
        SaveServiceHelper.save(dys);
    }

    /**
     * Builds, but does not save, one oplog object for every change type. Old and new values are
     * the '0' or '1' indirect flags or null, and isindirect holds a localized label text rather
     * than a flag. The operation time and user come from the current request.
     */
    private DynamicObject buildOpLog(Object srccur, Object targetcur, Date effectivedate, int optype, Character oldValue, Character newValue) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BD_EXRATE_CONFIG_OPLOG);
        dynamicObject.set(SOURCE_CUR, srccur);
        dynamicObject.set(TARGET_CUR, targetcur);
        dynamicObject.set(EFFECTIVE_DATE, effectivedate);
        dynamicObject.set(OP_TYPE, optype);
        dynamicObject.set(OLD_VALUE, oldValue);
        dynamicObject.set(NEW_VALUE, newValue);
        dynamicObject.set(OP_TIME, new Date());
        dynamicObject.set(IS_INDIRECT, ResManager.loadKDString("使用间接汇率", "ExrateConfigRulePlugin_3",
                "bos-i18nbd-formplugin"));
        dynamicObject.set(USER_ID, RequestContext.get().getCurrUserId());
        return dynamicObject;
    }

    /**
     * Validates each rate-config row and files it into one of three maps by key. The effective
     * date is required, and so is at least one currency. The key is 'p' plus the source number,
     * 'a' plus the target number, a literal backslash-hyphen, then the date's millis. A duplicate
     * key stops validation at that row. Returns a boxed value that is never null.
     */
    private Boolean validEntryEntity(Map<String, DynamicObject> bothMap, Map<String, DynamicObject> targetOnlyMap, Map<String, DynamicObject> sourceOnlyMap, DynamicObjectCollection entryentity) {
        Set<String> existConfigSet = new HashSet<>(16);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCE_CUR);
            DynamicObject targetCur = dynamicObject.getDynamicObject(TARGET_CUR);
            Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
            if (effectivedate == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行生效日期不能为空。", "ExrateConfigRulePlugin_4",
                        "bos-i18nbd-formplugin"), i + 1));
                return Boolean.FALSE;
            }
            if (Objects.isNull(srcCur) && Objects.isNull(targetCur)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入第%s行原币或目标币。", "ExrateConfigRulePlugin_5", "bos-i18nbd-formplugin"), i + 1));
                return Boolean.FALSE;
            }
            StringBuilder configString = new StringBuilder();
            if (!Objects.isNull(srcCur)) {
                configString.append('p').append(srcCur.getString(NUMBER));
            }
            if (!Objects.isNull(targetCur)) {
                configString.append('a').append(targetCur.getString(NUMBER));
            }
            configString.append("\\-");
            configString.append(effectivedate.getTime());

            // Set.add returns false for a key already seen. Example: two rows with source USD, no
            // target and the same 1000 ms date both give pUSD\-1000.
            if (!existConfigSet.add(configString.toString())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行已存在配置，请检查。",
                        "ExrateConfigRulePlugin_6", "bos-i18nbd-formplugin"), i + 1));
                return Boolean.FALSE;
            }
            // Exactly one branch matches here, because rows with neither currency were rejected
            // above.
            if (!Objects.isNull(srcCur) && !Objects.isNull(targetCur)) {
                bothMap.put(configString.toString(), dynamicObject);
            } else if (!Objects.isNull(srcCur)) {
                sourceOnlyMap.put(configString.toString(), dynamicObject);
            } else if (!Objects.isNull(targetCur)) {
                targetOnlyMap.put(configString.toString(), dynamicObject);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Appends the map's rows to entry, ordered first by the key part before the first hyphen, then
     * within an equal part by the part after it in descending string order. Example: keys
     * pAaB\-2000, pAaB\-1000 and pC\-1500 split into prefixes pAaB\ and pC\, and the output order
     * is pAaB\-2000, pAaB\-1000, pC\-1500.
     */
    private void sortEntryentity(Map<String, DynamicObject> rowsByKey, DynamicObjectCollection entry) {
        // 定义了比较的匿名类
        Comparator<String> comparator = (s1, s2) -> {
            String s1s = s1.split("-")[0];
            String s2s = s2.split("-")[0];
            return s1s.compareTo(s2s);
        };
        // 使用排序，并返回有匹配键的List
        List<String> prefixSortedKeys = rowsByKey.keySet().stream().sorted(comparator).collect(Collectors.toList());
        // LinkedHashMap keeps the prefix order produced by the sorted stream, so groups come out
        // in ascending prefix order.
        LinkedHashMap<String, List<String>> keysByPrefix = new LinkedHashMap<>(16);
        for (String s : prefixSortedKeys) {
            String key = s.split("-")[0];
            List<String> values = keysByPrefix.get(key);
            if (values == null) {
                values = new ArrayList<String>(10);
            }
            values.add(s);
            keysByPrefix.put(key, values);
        }
        comparator = (s1, s2) -> {
            String s1s = s1.split("-")[1];
            String s2s = s2.split("-")[1];
            // Negation reverses the comparison, so 2000 sorts before 1000.
            return -s1s.compareTo(s2s);
        };
        List<String> sortedKeys = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> next : keysByPrefix.entrySet()) {
            List<String> values = next.getValue();
            sortedKeys.addAll(values.stream().sorted(comparator).collect(Collectors.toList()));
        }
        // Rows are appended, never replaced. beforeDoOperation clears the grid once and then calls
        // this once per group.
        for (String key : sortedKeys) {
            entry.add(rowsByKey.get(key));
        }
    }

    /**
     * 监听行添加事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Stores the new row's index in the page cache, because afterDoOperation on NewEntry has
        // no row to read and reuses this value. The key fields are enabled here since lockCell
        // disables them by position.
        this.getPageCache().put("index", e.getRowDataEntities()[0].getRowIndex() + "");
        // 新增行的字段可编辑
        this.getView().setEnable(Boolean.TRUE, Integer.parseInt(this.getPageCache().get("index")), new String[]{SOURCE_CUR, TARGET_CUR, EFFECTIVE_DATE});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After the no-op save, relocks the key fields of stored rows and refreshes the view so
        // the re-sorted grid shows. After NewEntry, the added row is enabled again using the index
        // cached by afterAddRow.
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();
        if (source instanceof Donothing) {
            this.lockCell();
            this.getView().updateView();
        }
        if (source instanceof NewEntry) {
            // 新增行的字段可编辑
            this.getView().setEnable(Boolean.TRUE, Integer.parseInt(this.getPageCache().get("index")), new String[]{SOURCE_CUR, TARGET_CUR, EFFECTIVE_DATE});
        }
    }

    /**
     * 值改变事件
     *
     * @param e 事件对象
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to switch and grid-field changes by property name. Several branches undo the
        // user's change by setting the value back.
        String name = e.getProperty().getName();
        // 监听启用间接汇率的变更事件
        if (INDIRECT_EXRATE.equals(name)) {
            // Only switching on asks for confirmation, and confirmCallBack sets the value back to
            // false on Cancel. Switching off asks nothing here.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            if (Boolean.TRUE.equals(newValue)) {
                String title = ResManager.loadKDString("确定启用间接汇率？",
                        "ExrateConfigRulePlugin_7", "bos-i18nbd-formplugin");
                String detailPart1 = ResManager.loadKDString("启用间接汇率后，外币汇率控件将根据配置表返回换算方式。",
                        "ExrateConfigRulePlugin_8", "bos-i18nbd-formplugin");
                String detailPart2 = ResManager.loadKDString("此开关一经打开不能关闭。",
                        "ExrateConfigRulePlugin_9", "bos-i18nbd-formplugin");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OPEN_INDIRECT_EXRATE, this);
                confirmCallBacks.setView(this.getView());
                this.getView().showConfirm(title, detailPart1 + detailPart2, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBacks);
            }

            //监听禁止修改汇率的变更事件
        } else if (RATE_CONTROL.equals(name)) {
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            //关闭时，检查是否有汇率表已开启“禁止修改汇率”
            if (Boolean.FALSE.equals(newValue)) {
                // Turning rate control off is refused while any bd_exratetable has
                // forbidmodifyrate on. The table names are listed one per line and the switch is
                // set back on.
                QFilter qFilter = new QFilter("forbidmodifyrate", "=", Boolean.TRUE);
                // 使用ORM的方式，加载多语言名称
                ORM orm = ORM.create();
                // Loads multilanguage names for the message text.
                orm.hint().setLoadMultiLang(true);
                DynamicObjectCollection exRateTables = orm.query("bd_exratetable", "id,number,name", qFilter.toArray());
                if (exRateTables != null && exRateTables.size() > 0) {
                    StringJoiner sj = new StringJoiner("\n");
                    exRateTables.stream().forEach(exRateTable -> {
                        String message = ResManager.loadKDString("汇率表“%s”已开启“禁止修改汇率”功能。",
                                "ExrateConfigRulePlugin_10", "bos-i18nbd-formplugin", new Object[]{exRateTable.getString(NAME)});
                        sj.add(message);
                    });
                    String title = ResManager.loadKDString("不能执行该操作。", "ExrateConfigRulePlugin_11",
                            "bos-i18nbd-formplugin");
                    this.getView().showMessage(title, sj.toString(), MessageTypes.Default);
                    this.getModel().setValue(RATE_CONTROL, Boolean.TRUE);
                }
            }
            // 监听外汇汇率同步的变更事件(外汇汇率同步设置)
        } else if (EXRATE_SYNC.equals(name)) {
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            IPageCache pageCache = this.getView().getPageCache();
            // 当不启用自动同步时，判断配置页面上是否存在配置
            if (!newValue) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EXRATESYNC_ENTRY);
                if (!entryEntity.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("“自动同步配置”已存在，不能关闭“外部汇率同步”。",
                            "ExrateConfigRulePlugin_21", "bos-i18nbd-formplugin"));
                    // The page-cache flag marks this forced change. When the handler next sees
                    // true with the flag set, it removes the flag and returns, so the restore
                    // doesn't open the agreement form.
                    pageCache.put(EXRATE_SYNC, EXRATE_SYNC);
                    this.getModel().setValue(EXRATE_SYNC, Boolean.TRUE);
                    return;
                }
            } else if (EXRATE_SYNC.equals(pageCache.get(EXRATE_SYNC))) {
                pageCache.remove(EXRATE_SYNC);
                return;
            }

            //查询自动同步配置
            QFilter qFilter = new QFilter(EXRATE_SYNC, "=", Boolean.TRUE);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BD_EXRATE_CONFIG,
                    "exratesync_entry.syncplan,exratesync_entry.exratetable,exratesync_entry.datasource",
                    qFilter.toArray());

            // 尚未开启过同步时弹出同步协议，否则直接控制"外部汇率同步设置"的显示
            if (dynamicObject == null && newValue) {
                FormShowParameter formShowParameter = new FormShowParameter();
                // 创建一个回调监听，将监听赋予关闭动作
                formShowParameter.setCloseCallBack(new CloseCallBack(this, BD_EXRATESYNC_PROTOCOL));
                formShowParameter.setFormId(BD_EXRATESYNC_PROTOCOL);
                formShowParameter.setCustomParam(EXRATE_SYNC, Boolean.TRUE);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            } else {
                this.getModel().setValue(SHOW_EXRATESYNC_ENTRY, newValue);
            }

            // 监听禁用"汇率使用启用失效日期控制"功能，在设置了某个汇率表企业失效后，不允许禁用"汇率使用启用失效日期控制"
        } else if (EXPIRY_DATE.equals(name)) {
            Boolean isOpen = (Boolean) e.getChangeSet()[0].getNewValue();
            if (Boolean.FALSE.equals(isOpen)) {
                // Matches enabled tables whose expiry-date option is on. Any match lists the names
                // and sets the option back on.
                QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("expirydate", "=", Boolean.TRUE)};
                // 使用ORM的方式，加载多语言名称
                ORM orm = ORM.create();
                orm.hint().setLoadMultiLang(true);
                DynamicObjectCollection exRateTables = orm.query("bd_exratetable", "id,number,name", qFilters);
                if (exRateTables != null && exRateTables.size() > 0) {
                    StringJoiner sj = new StringJoiner("\n");
                    exRateTables.stream().forEach(exRateTable -> {
                        String message = ResManager.loadKDString("汇率表【%s】", "ExrateConfigRulePlugin_14", "bos-i18nbd-formplugin", new Object[]{exRateTable.getLocaleString(NAME).toString()});
                        sj.add(message);
                    });
                    String title = ResManager.loadKDString("存在汇率表已“启用失效日期”，无法关闭。", "ExrateConfigRulePlugin_15", "bos-i18nbd-formplugin");
                    this.getView().showMessage(title, sj.toString(), MessageTypes.Default);
                    this.getModel().setValue(EXPIRY_DATE, Boolean.TRUE);
                }
            }

            // 监听数据来源的变更事件(外汇汇率同步的币对逻辑)
        } else if (DATASOURCE.equals(name)) {
            // Choosing a data source fills the same row's currency pair with the ids
            // BdExRateCurrPairService returns for it.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            Object[] idArray = BdExRateCurrPairService.getIdArr(newValue);
            this.getModel().setValue(CURR_PAIR, idArray, e.getChangeSet()[0].getRowIndex());
            // 种类Type发生变化时，那么需要将币对与数据来源一同清空
        } else if (TYPE.equals(name)) {
            // Changing the type clears both the row's data source and its currency pair.
            this.getModel().setValue(DATASOURCE, null, e.getChangeSet()[0].getRowIndex());
            this.getModel().setValue(CURR_PAIR, null, e.getChangeSet()[0].getRowIndex());
        }
    }

    @Override
    public void initialize() {
        // The data-source combo is filled only on the first initialize of a page. The page-cache
        // flag is set afterwards even when the map was empty and no items were set.
        super.initialize();
        // 首次打开页面加载币对+汇率组下拉框内容
        String initDatasourceCombo = this.getPageCache().get("initDatasourceCombo");
        if (StringUtils.isEmpty(initDatasourceCombo)) {
            ComboEdit comboEdit = this.getControl(DATASOURCE);
            buildExRateConfDataSourceCombo(comboEdit);

            this.getPageCache().put("initDatasourceCombo", "done");
        }
    }

    /**
     * 初始化/首次打开页面加载币对+汇率组下拉框内容
     */
    private void buildExRateConfDataSourceCombo(ComboEdit comboEdit) {
        // Each rate group becomes one combo item, with its id as id, its number as value and its
        // name as caption. Null groups are skipped, and a null or empty map leaves the combo
        // untouched. Any exception is rethrown unchecked, so a failure here fails initialize.
        try {
            Map<String, ExRateGrp> numExRateGrpMap = this.getNumExRateGrpMap();
            if (null == numExRateGrpMap || numExRateGrpMap.isEmpty()) {
                return;
            }

            List<ComboItem> items = new ArrayList<>(numExRateGrpMap.size());

            for (Map.Entry<String, ExRateGrp> numExRateGrp : numExRateGrpMap.entrySet()) {
                ExRateGrp value = numExRateGrp.getValue();
                if (null == value) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setId(String.valueOf(value.getId()));
                comboItem.setValue(String.valueOf(value.getNumber()));
                comboItem.setCaption(new LocaleString(String.valueOf(value.getName())));

                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // bd_exratesync_protocol为"外汇汇率同步协议"的标识
        if (BD_EXRATESYNC_PROTOCOL.equals(closedCallBackEvent.getActionId())) {
            // The agreement form signals refusal by returning null data. Setting sync back off
            // then runs propertyChanged's off branch. Any non-null return shows the sync grid.
            Boolean agree = (Boolean) closedCallBackEvent.getReturnData();
            // 未同意则关闭同步，否则显示"外部汇率同步设置"分录
            if (agree == null) {
                this.getModel().setValue(EXRATE_SYNC, Boolean.FALSE);
            } else {
                this.getModel().setValue(SHOW_EXRATESYNC_ENTRY, Boolean.TRUE);
            }
        }
    }

    /**
     * 确认框回调：启用间接汇率、确认同步时间
     *
     * @param evt MessageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Cancelling the indirect-rate confirm restores the switch to false. Answering Yes to
        // CONFIRM_EXRATESYNC_TIME reruns the save through donothing with AFTEROPP_CONFIRM, which
        // makes beforeDoOperation skip the nested call and the cron rebuild.
        if (OPEN_INDIRECT_EXRATE.equals(evt.getCallBackId()) && MessageBoxResult.Cancel.equals(evt.getResult())) {
            this.getModel().setValue(INDIRECT_EXRATE, Boolean.FALSE);
        }
        if (CONFIRM_EXRATESYNC_TIME.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(AFTEROPP_CONFIRM, "true");
            this.getView().invokeOperation("donothing", operateOption);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Locks the key fields of stored rows on every bind, then calls
        // BdExRateCurrPairService.fullRecord.
        this.lockCell();
        BdExRateCurrPairService.fullRecord();
    }

    private void lockCell() {
        // Disabling goes by position: source, target and effective date are disabled on the first
        // N grid rows, where N is the number of results this query returns.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(BD_EXRATE_CONFIG, "id,entryentity.id", null);
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{SOURCE_CUR, TARGET_CUR, EFFECTIVE_DATE});
            }
        }
    }

    /**
     * 选货币添加过滤
     *
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For a precision currency lookup, finds the currency already chosen in the other column
        // of the same row. It then hides every currency already paired with that one in other
        // complete rows, so a pair can't be entered twice in either order. Example: with rows
        // USD/EUR and CNY/USD, opening currency2 on a row whose currency1 is USD hides EUR and
        // CNY.
        String name = evt.getProperty().getName();
        if (CURRENCY1.equals(name) || CURRENCY2.equals(name)) {
            Set<Long> excludedIds = new HashSet<>();
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(INT_PRECISION_ENTRY);
            Long id = null;
            // 选择币别1，币别2过滤
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject object1 = collection.get(i).getDynamicObject(CURRENCY1);
                DynamicObject object2 = collection.get(i).getDynamicObject(CURRENCY2);
                if (i == evt.getRow() && object1 != null && CURRENCY2.equals(name)) {
                    id = object1.getLong(ID);
                }
                if (i == evt.getRow() && object2 != null && CURRENCY1.equals(name)) {
                    id = object2.getLong(ID);
                }
            }
            // 排除其他行中已与当前行另一币别配对的币别
            for (int i = 0; i < collection.size(); i++) {
                // With no partner currency on the current row, nothing is filtered.
                if (i == evt.getRow() || id == null) {
                    continue;
                }
                DynamicObject otherObj1 = collection.get(i).getDynamicObject(CURRENCY1);
                DynamicObject otherObj2 = collection.get(i).getDynamicObject(CURRENCY2);
                if (otherObj1 == null || otherObj2 == null) {
                    continue;
                }
                long otherId1 = otherObj1.getLong(ID);
                long otherId2 = otherObj2.getLong(ID);
                if (id == otherId1) {
                    excludedIds.add(otherId2);
                }
                if (id == otherId2) {
                    excludedIds.add(otherId1);
                }
            }
            if (!excludedIds.isEmpty()) {
                ListShowParameter showParameter = ((ListShowParameter) evt.getFormShowParameter());
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                // The filter is added to the list's own filters, narrowing the F7 list.
                qFilters.add(new QFilter(ID, "not in", excludedIds));
            }
            // 监听"币对"
        } else if (CURR_PAIR.equals(name)) {
            // 在先选择数据来源的情况下才能选择币对
            String datasource = (String) this.getModel().getValue(DATASOURCE, evt.getRow());
            // A currency-pair lookup needs the row's data source first, and the list is limited to
            // pairs with that data source.
            if (StringUtils.isEmpty(datasource)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据源。", "ExrateConfigRulePlugin_22",
                        "bos-i18nbd-formplugin"));
                evt.setCancel(true);
            } else {
                evt.addCustomQFilter(new QFilter(DATASOURCE, "=", datasource));
            }
        }
    }

    /**
     * 构建定时表达式
     *
     * @param collection 自动同步配置分录表
     */
    private boolean buildCron(DynamicObjectCollection collection) {
        // Sets the cron of each sync row that has both a type and a start time. Sources in
        // NbdConst.EXRATE_GRP_NUM_RMB_SET get fixed Quartz expressions: 0 30 9 * * ? fires daily
        // at 09:30:00, and 0 0 6 1 * ? at 06:00:00 on the 1st of each month. Other sources use
        // their rate group's sync time. Rows that can't be resolved keep their current cron.
        Map<String, ExRateGrp> numExRateGrpMap = null;
        Map<Long, String> timeZoneFidToZoneIdMap = null;
        for (DynamicObject dynamicObject : collection) {
            String type = (String) dynamicObject.get(TYPE);
            String source = (String) dynamicObject.get(DATASOURCE);
            Date startTime = (Date) dynamicObject.get("starttime");
            if (null == type || null == startTime) {
                continue;
            }
            if (NbdConst.EXRATE_GRP_NUM_RMB_SET.contains(source)) {
                switch (type) {
                    case DAILY_RATE:
                        dynamicObject.set("cron", "0 30 9 * * ?");
                        break;
                    case END_MONTH_RATE:
                        dynamicObject.set("cron", "0 0 6 1 * ?");
                        break;
                    default:
                        break;
                }
                continue;
            }
            // Rate-group data and the zone map are fetched once, and only when a source outside
            // the fixed set appears. If no groups can be obtained, false is returned and
            // beforeDoOperation stops the save.
            if (null == numExRateGrpMap) {
                numExRateGrpMap = this.getNumExRateGrpMap();
                if (null == numExRateGrpMap || numExRateGrpMap.isEmpty()) {
                    return false;
                }
                Set<Long> timeZoneFidSet = numExRateGrpMap
                        .values()
                        .stream()
                        .map(ExRateGrp::getTimeZoneFid)
                        .collect(Collectors.toSet());
                timeZoneFidToZoneIdMap = TimeZoneService.getFidToZoneIdMap(timeZoneFidSet);
            }
            // An unknown source, or a group without a usable zone, leaves the row's cron as it
            // was.
            ExRateGrp exRateGrp = numExRateGrpMap.get(source);
            if (null == exRateGrp) {
                continue;
            }
            ZonedDateTime localZdt = toLocalZonedDateTime(exRateGrp, timeZoneFidToZoneIdMap);
            if (null == localZdt) {
                continue;
            }
            // 根据汇率组的同步时间生成cron表达式
            String cron = buildCronExpression(type, localZdt);
            if (null != cron) {
                dynamicObject.set("cron", cron);
            }
        }
        return true;
    }

    // 按汇率组时区计算调整后的同步时间
    private ZonedDateTime toLocalZonedDateTime(ExRateGrp exRateGrp, Map<Long, String> timeZoneFidToZoneIdMap) {
        // 时区为空或无效
        Long timeZoneFid = exRateGrp.getTimeZoneFid();
        if (null == timeZoneFid) {
            return null;
        }
        String zoneIdStr = timeZoneFidToZoneIdMap.get(timeZoneFid);
        if (null == zoneIdStr) {
            return null;
        }
        // syncRateTime is treated as seconds after midnight. Example: 34200 plus 600 gives 34800,
        // so hour 9, minute 40, second 0. The hour wraps with % 24, so 86100 plus 600 gives 86700,
        // which is 00:05:00 with today's date kept.
        int syncRateTime = exRateGrp.getSyncRateTime();
        // 在公共同步时间基础上加10分钟
        int adjustedSeconds = syncRateTime + 10 * 60;
        int localHour = adjustedSeconds / 3600 % 24;
        int localMinute = adjustedSeconds % 3600 / 60;
        int localSecond = adjustedSeconds % 60;
        // The cron later takes this zone's wall-clock hour and minute; no conversion to another
        // zone is made here. An unparseable zone id makes ZoneId.of throw, and the exception
        // propagates through buildCron.
        ZoneId sourceZone = ZoneId.of(zoneIdStr);
        return ZonedDateTime.now(sourceZone)
                .withHour(localHour)
                .withMinute(localMinute)
                .withSecond(localSecond)
                .withNano(0);
    }

    // 获取公共汇率配置，优先读取页面缓存，失败时返回null
    private Map<String, ExRateGrp> getNumExRateGrpMap() {
        try {
            // Cached JSON is read back with Jackson into ExRateGrp values, so the JSON written by
            // SerializationUtils must map onto ExRateGrp's properties. A null from the service
            // isn't cached, so the next call asks again; an empty map is cached. Any failure is
            // logged, shown to the user and returned as null, which every caller treats like an
            // empty map.
            String cached = this.getView().getPageCache().get(CACHE_KEY_NUMEXRATEGRPMAP);
            if (!StringUtils.isEmpty(cached)) {
                return new ObjectMapper().readValue(cached, new TypeReference<Map<String, ExRateGrp>>() {
                });
            }
            Map<String, ExRateGrp> numExRateGrpMap = ExRateGrpService.getNumExRateGrpMap();
            if (null != numExRateGrpMap) {
                this.getView().getPageCache().put(CACHE_KEY_NUMEXRATEGRPMAP, SerializationUtils.toJsonString(numExRateGrpMap));
            }
            return numExRateGrpMap;
        } catch (Exception e) {
            logger.error("ExrateConfigRulePlugin_getNumExRateGrpMap_error.", e);
            this.getView().showErrorNotification(ResManager.loadKDString("获取公共汇率配置失败，请检查云资源配置。", "ExrateConfigRulePlugin_26",
                    "bos-i18nbd-formplugin"));
            return null;
        }
    }

    // 根据汇率种类和公共汇率时间（本地）生成cron表达式
    private String buildCronExpression(String type, ZonedDateTime localZdt) {
        // Only hour and minute are used, and the seconds field is always 0. Example: 09:40 gives 0
        // 40 9 * * ? for the daily rule and 0 40 9 1 * ? for month-end. Other types give null, and
        // buildCron then keeps the row's cron.
        switch (type) {
            case DAILY_RATE:
                return String.format("0 %d %d * * ?", localZdt.getMinute(), localZdt.getHour());
            case END_MONTH_RATE:
                return String.format("0 %d %d 1 * ?", localZdt.getMinute(), localZdt.getHour());
            default:
                return null;
        }
    }

    private boolean checkCron(String cron) {
        try {
            // Parsing with cron-utils rejects malformed expressions by throwing, and the catch
            // below reports that.
            parser.parse(cron);
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            // With a null calendar, computeFireTimes returns up to two next fire times. The gap
            // between them must be at least 60000 ms. Example: 0 30 9 * * ? gives 86400000 ms and
            // passes, while * * * * * ? gives 1000 ms and fails. Fewer than two fire times makes
            // get(1) throw, which is reported as an invalid expression.
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
            if (leadTime >= 60000) {
                return true;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"的周期设置仅支持分钟级别，请修改。",
                    "ExrateConfigRulePlugin_19", "bos-i18nbd-formplugin"));
            return false;
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("\"cron表达式\"设置错误，请修改。",
                    "ExrateConfigRulePlugin_20", "bos-i18nbd-formplugin"));
            return false;
        }
    }

    /**
     * 设置综合消息可选消息通道类型
     */
    private void setMsgChannelItem() {

        // Offers every enabled msg_channel except the one numbered sysnotice (case-insensitive) in
        // the snotifytype combo. It then trims each sync row's comma-separated snotifytype to
        // those numbers. Example: a stored value of sms,sysnotice,email with sms and email
        // available becomes sms,email, in HashSet order rather than the stored order. A row with
        // no valid values gets an empty string, and null values are left as they are.
        Set<String> availableChannels = new HashSet<>();
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        DynamicObjectCollection channelArray
                = orm.query("msg_channel", "id, number, name, enable", null);
        List<ComboItem> comboItemList = new ArrayList<>(10);
        if (channelArray != null && channelArray.size() > 0) {
            for (DynamicObject channelDo : channelArray) {
                OrmLocaleValue name = (OrmLocaleValue) channelDo.get("name");
                String number = channelDo.getString("number");
                boolean enable = channelDo.getBoolean("enable");
                // 不选择"系统消息"和未启用的渠道
                if (!enable || "sysnotice".equalsIgnoreCase(number)) {
                    continue;
                }
                availableChannels.add(number);
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(number);
                // Channels without a name get an empty caption.
                comboItem.setCaption(new LocaleString(null != name ? name.getLocaleValue() : ""));
                comboItemList.add(comboItem);
            }
        }
        ComboEdit combo = getView().getControl("snotifytype");
        combo.setComboItems(comboItemList);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(EXRATESYNC_ENTRY);
        // 处理历史脏数据
        for (DynamicObject dynamicObject : collection) {
            String snotifytype = dynamicObject.getString("snotifytype");
            if (snotifytype != null) {
                String[] split = snotifytype.split(",");
                Set<String> valueSet = Arrays.stream(split).collect(Collectors.toSet());
                // 只保留可选的消息通道
                valueSet.retainAll(availableChannels);
                String value = String.join(",", valueSet);
                dynamicObject.set("snotifytype", value);
            }
        }
    }
}
