/*
 * Scheduled job that fetches exchange rates for one data source from an external service, stores
 * them as rate rows of an existing rate table and reports the outcome to a user through the
 * message center. execute checks the job parameters, turns the sync type into a date window,
 * fetches and parses the response, narrows the rows and passes them to batchSaveExchangeRate with
 * effect and expiry dates. batchSaveExchangeRate returns the summary text that execute sends.
 * Apart from bad parameters, a missing table or an unknown type, every path ends in sendMessage,
 * which reads the receiver, channel, text prefix and table name from the same parameter map.
 */
package kd.bd.assistant.task;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.util.CrossRateUtil;
import kd.bd.assistant.plugin.util.PublicResourceUtil;
import kd.bd.assistant.plugin.util.SyncPlanUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 从外部网站自动获取汇率.
 */
public class ExrateSyncTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ExrateSyncTask.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            String type = (String) map.get("type");
            String exratetable = (String) map.get("exratetable");
            String datasource = (String) map.get("datasource");
            // All inputs come from the job map; currpair, when present, is a list of
            // "SOURCE/TARGET" codes that limits which pairs are saved, and null means every pair
            // is kept.
            List<String> currPairList =
                map.get("currpair") != null ? (List<String>) map.get("currpair") : null;
            logger.info("自动同步外部汇率参数,type:" + type + ",exratetable:" + exratetable + ",datasource:" + datasource + ",currPair:"
                + currPairList);

            // Missing required parameters end the run with only a log entry; no message is sent
            // because sendMessage is never reached.
            if (StringUtils.isEmpty(type) || StringUtils.isEmpty(exratetable) || StringUtils.isEmpty(datasource)) {
                logger.error("自动同步外部汇率参数为空");
                return;
            }

            // The rate table must exist by number, because the later bd_exratetable lookups read
            // its fields directly and rely on this check.
            boolean exists =
                QueryServiceHelper.exists("bd_exratetable",
                    new QFilter[] {new QFilter("number", "=", exratetable)});
            if (!exists) {
                logger.error("自动同步外部汇率汇率表不存在,number:" + exratetable);
                return;
            }
            // Request body for getCnyCurRateList: group is the data source, and startDate and
            // endDate are yyyy-MM-dd strings in the server's default time zone.
            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("group", datasource);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String today = dateFormat.format(new Date());
            // 同步类型，0当天，1上月月末
            switch (type) {
                // Type 0 asks for today only, e.g. a run on 15 March sends 15 March as both start
                // and end.
                case "0":
                    bodyMap.put("startDate", today);
                    bodyMap.put("endDate", today);
                    break;
                // Example for a run on 31 March: adding -1 month clamps to the end of February,
                // and setting day 1 then gives 1 February as the start.
                case "1":
                    // 获取上个月第一天
                    Calendar caStartDate = Calendar.getInstance();
                    caStartDate.add(Calendar.MONTH, -1);
                    caStartDate.set(Calendar.DATE, 1);
                    String startDate = dateFormat.format(caStartDate.getTime());
                    bodyMap.put("startDate", startDate);
                    // 获取上个月最后一天
                    Calendar caEndDate = Calendar.getInstance();
                    // A separate Calendar shifts the month first and only then takes
                    // getActualMaximum, so February yields 28 or 29 instead of spilling into
                    // March.
                    caEndDate.add(Calendar.MONTH, -1);
                    caEndDate.set(Calendar.DAY_OF_MONTH, caEndDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                    String endDate = dateFormat.format(caEndDate.getTime());
                    bodyMap.put("endDate", endDate);
                    break;
                // Any other type stops without a message, so the second switch only ever sees 0 or
                // 1.
                default:
                    return;
            }

            String response = PublicResourceUtil.getCnyCurRateList(bodyMap);

            // The parsed rows are maps read later through the keys originalCur, targetCur, rate
            // and quotationDate.
            List<Map<String, Object>> data = checkAndFormatResult(response);

            String msg =
                ResManager.loadKDString("未获取到有效数据。", "ExrateSyncTask_005", "bos-i18nbd-formplugin",
                    new Object[0]);
            // 保存汇率.
            switch (type) {
                case "0":
                    // For a daily sync an empty result is not final: the parameter map goes to
                    // SyncPlanUtil.createPlan, and the message announces a compensating retry.
                    if (data == null || data.isEmpty()) {
                        SyncPlanUtil.createPlan(map);
                        msg =
                            ResManager.loadKDString("未获取到有效数据，进入补偿重试机制。", "ExrateSyncTask_7",
                                "bos-i18nbd-formplugin", new Object[0]);
                        sendMessage(map, msg);
                        return;
                    }
                    // 生效日期和失效日期均为当天
                    Date quotationDate = dateFormat.parse(today);
                    msg = batchSaveExchangeRate(data, datasource, exratetable, quotationDate, quotationDate, currPairList);
                    break;
                case "1":
                    if (data == null || data.isEmpty()) {
                        sendMessage(map, msg);
                        return;
                    }
                    // 只同步报价日期为最大日期的汇率
                    Date maxDate = null;
                    // 获取所有汇率对的日期最大值
                    for (Map<String, Object> item : data) {
                        Date date = dateFormat.parse((String) item.get("quotationDate"));
                        if (maxDate == null) {
                            maxDate = date;
                        } else {
                            if (date.after(maxDate)) {
                                maxDate = date;
                            }
                        }
                    }
                    // 获取所有日期是最大日期的其他汇率对
                    List<Map<String, Object>> result = new ArrayList<>();
                    for (Map<String, Object> item : data) {
                        Date date = dateFormat.parse((String) item.get("quotationDate"));
                        if (maxDate != null && maxDate.equals(date)) {
                            result.add(item);
                        }
                    }
                    // 当月月末时间
                    Calendar expirationCalendar = Calendar.getInstance();
                    // Expiry is the last day of the current month at midnight, e.g. 31 March for
                    // any run in March.
                    expirationCalendar.set(Calendar.DAY_OF_MONTH, expirationCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    // 精确到日，将时分秒去掉
                    Date expirationDate = dateFormat.parse(dateFormat.format(expirationCalendar.getTime()));

                    // 生效起始日期根据汇率表是否启用失效日期取值
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable",
                        "id,number,expirydate", new QFilter[] {new QFilter("number", "=", exratetable)});
                    Boolean expiry = (Boolean) dynamicObject.get("expirydate");
                    Date startDate;
                    if (expiry) {
                        // 当前月月初时间
                        Calendar monthStartDate = Calendar.getInstance();
                        monthStartDate.set(Calendar.DATE, 1);
                        startDate = dateFormat.parse(dateFormat.format(monthStartDate.getTime()));
                    } else {
                        // 上个月月末
                        Calendar lastMonthEnd = Calendar.getInstance();
                        lastMonthEnd.add(Calendar.MONTH, -1);
                        lastMonthEnd.set(Calendar.DAY_OF_MONTH, lastMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                        // 精确到日，将时分秒去掉
                        startDate = dateFormat.parse(dateFormat.format(lastMonthEnd.getTime()));
                    }

                    msg = batchSaveExchangeRate(result, datasource, exratetable, startDate, expirationDate, currPairList);
                    break;
                default:
                    break;
            }

            sendMessage(map, msg);

        } catch (KDException e) {
            // Error code 200 removes notifyType from the shared map, so the sendMessage below
            // leaves the message channel unset.
            if ("200".equals(e.getErrorCode().getCode())) {
                map.remove("notifyType");
            }
            logger.error("ExrateSyncTask error", e);
            sendMessage(map, e.getMessage());
        } catch (Exception e) {
            // Any other exception, including date parse errors or a division by a zero rate, is
            // reported with a fixed failure text rather than the exception message.
            logger.error("ExrateSyncTask error", e);
            String msg =
                ResManager.loadKDString("失败。原因：汇率同步配置信息错误或数据异常。", "ExrateSyncTask_006",
                    "bos-i18nbd-formplugin", new Object[0]);
            sendMessage(map, msg);
        }
    }

    /**
     * notifyuser must be present and parse as a long user id; the map's msg value is the prefix
     * and the given text is appended only when not empty; the title combines the table name and
     * the data source.
     */
    public static void sendMessage(Map<String, Object> map, String msg) {
        String notifyType = (String) map.get("notifyType");
        Object notifyuser = map.get("notifyuser");
        Long msgreceiver = Long.valueOf(notifyuser.toString());
        String msgContent = (String) map.get("msg");
        String tableName = (String) map.get("name");
        if (StringUtils.isNotEmpty(msg)) {
            msgContent += msg;
        }
        logger.info("ExrateSyncTask.sendMessage: sendMsg = " + msgContent + ",msgreceiver = " + msgreceiver + ",notifyType = "
            + notifyType + ",notifyuser = " + notifyuser + ",tableName = " + tableName);
        // 自动获取外部汇率任务
        String name =
            ResManager.loadKDString("自动获取外部汇率任务(%1$s_%2$s)", "SyncPlanUtil_2", "bos-i18nbd-formplugin",
                tableName, map.get("datasource"));
        sendMessage(msgContent, Collections.singletonList(msgreceiver), notifyType, name);
    }

    public List<Map<String, Object>> checkAndFormatResult(String response) throws JsonProcessingException {
        return PublicResourceUtil.checkAndFormatResult(response);
    }

    /**
     * 批量保存外部汇率.
     *
     * @param lists
     * @param datasource
     * @param exratetable
     * @param effectdate 生效日期
     * @param expirationDate 过期日期
     * @param currPairList
     */
    public String batchSaveExchangeRate(List<Map<String, Object>> lists, String datasource, String exratetable,
        Date effectdate, Date expirationDate, List<String> currPairList) {

        // Builds one bd_exrate_tree row per incoming map and counts (skippedCount) every pair skipped
        // for being outside currPairList, lacking an enabled system currency, or already covered
        // by an existing row. The remaining rows are saved in one save operation, and cross rates
        // for the table are recalculated over the same dates only after a successful save or when
        // nothing needed saving.
        List<DynamicObject> dynamicObjectList = new ArrayList<>();

        // 跳过的汇率数.
        int skippedCount = 0;
        for (Map<String, Object> map : lists) {

            // A new row object is created on each iteration, even for rows that are skipped
            // afterwards.
            ORM orm = ORM.create();
            // 创建汇率明细.
            DynamicObject exrateObj = orm.newDynamicObject("bd_exrate_tree");

            String sourceCurCode = (String) map.get("originalCur");
            String targetCurCode = (String) map.get("targetCur");
            // 只同步指定的汇率对
            if (currPairList != null && !currPairList.contains((sourceCurCode + "/" + targetCurCode))) {
                skippedCount++;
                continue;
            }
            BigDecimal directRate = (BigDecimal) map.get("rate");

            // Both currencies must match by number and have enable = 1 and issystem = 1; otherwise
            // the pair is logged and skipped.
            DynamicObject sourceCurrency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                new QFilter("number", "=", sourceCurCode).and("enable", "=", "1").and("issystem", "=", "1")
                    .toArray());
            DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                new QFilter("number", "=", targetCurCode).and("enable", "=", "1").and("issystem", "=", "1")
                    .toArray());

            // 原币和目标币任一不存在，输出日志并跳过当前汇率
            if (sourceCurrency == null || targetCurrency == null) {
                String msg = String.format(ResManager.loadKDString("原币%1$s或目标币%2$s不存在或被禁用。", "ExrateSyncTask_003",
                    "bos-i18nbd-formplugin", new Object[0]), sourceCurCode, targetCurCode);
                logger.info(msg);
                skippedCount++;
                continue;
            }

            // 汇率表.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable",
                "id,number,expirydate", new QFilter[] {new QFilter("number", "=", exratetable)});
            // The indirect rate set below is 1 divided by the direct rate at scale 10 with
            // half-up rounding, e.g. 7.1 gives 0.1408450704; a zero direct rate makes the
            // division throw, and execute's generic catch reports it.
            Boolean expiry = (Boolean) dynamicObject.get("expirydate");
            // 汇率表.
            exrateObj.set("exctable", dynamicObject);
            // 原币
            exrateObj.set("orgcur", sourceCurrency);
            // 目标币
            exrateObj.set("cur", targetCurrency);
            // 直接汇率
            exrateObj.set("excval", directRate);
            // 间接汇率
            exrateObj.set("indirectexrate", BigDecimal.ONE.divide(directRate, 10, BigDecimal.ROUND_HALF_UP));
            // 生效日期
            exrateObj.set("effectdate", effectdate);
            // 来源
            exrateObj.set("datasource", datasource);

            // 检查汇率是否存在
            QFilter qFilter = new QFilter("orgcur", "=", ((DynamicObject) exrateObj.get("orgcur")).getPkValue());
            // Duplicate detection always matches the source currency, the target currency and the
            // table; the date condition depends on the table's expiry flag.
            qFilter.and("cur", "=", ((DynamicObject) exrateObj.get("cur")).getPkValue());
            qFilter.and("exctable", "=", ((DynamicObject) exrateObj.get("exctable")).getPkValue());
            if (expiry != null && expiry) {
                if (expirationDate != null) {
                    // The expiry is moved to the last second of its day: 31 March 00:00 rounds up
                    // to 1 April 00:00, minus one second gives 31 March 23:59:59. Repeating this
                    // on the already adjusted value returns the same time, so later iterations
                    // keep it.
                    expirationDate = DateUtils.addSeconds(DateUtils.ceiling(expirationDate, Calendar.DATE), -1);
                }
                exrateObj.set("expirydate", expirationDate);
                // 如果有生效日期、失效日期和当前日期有交叉，则判断为存在有效期内的汇率，不再生成
                QFilter overlapFilter = new QFilter("effectdate", "<=", expirationDate)
                    .and(new QFilter("expirydate", ">=", effectdate));
                // A stored row counts as overlapping when its effect date is on or before the new
                // expiry and its expiry is on or after the new effect date, so an existing 1–31
                // March row blocks both a new 1–31 March row and a 15 March–14 April row.
                qFilter.and(overlapFilter);
            } else {
                // Without expiry dates, only a stored row with the identical effect date counts as
                // a duplicate.
                qFilter.and("effectdate", "=", exrateObj.get("effectdate"));
            }

            // 查询汇率是否存在
            DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query("bd_exrate_tree", "id", qFilter.toArray());
            // 汇率存在，跳过.
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
                skippedCount++;
                continue;
            }
            // 默认启用
            exrateObj.set("enable", "1");
            // 数据状态
            exrateObj.set("status", "C");
            // 汇率创建时间
            exrateObj.set("createtime", new Date());

            // Rows are only collected here and nothing is saved until after the loop, so an
            // exception in a later iteration discards every row of this run.
            dynamicObjectList.add(exrateObj);
        }

        // 保存汇率.
        if (!dynamicObjectList.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("save", "bd_exrate_tree",
                dynamicObjectList.toArray(new DynamicObject[0]), null);
            logger.info("汇率同步任务保存结果" + result.getMessage());
            // A failed save returns at once, so cross rates are not recalculated. Failed equals
            // submitted minus saved, e.g. 10 fetched, 2 skipped and 8 submitted with 6 saved
            // reports 2 failed.
            if (!result.isSuccess()) {
                int successCount = result.getSuccessPkIds().size();
                return String.format(ResManager.loadKDString("失败。获取%1$s条数据，成功保存%2$s条数据，跳过%3$s条数据，失败%4$s条数据。",
                    "ExrateSyncTask_008", "bos-i18nbd-formplugin", new Object[0]), lists.size(),
                    successCount, skippedCount, dynamicObjectList.size() - successCount);
            }
        }

        // 汇率表
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable",
            new QFilter[] {new QFilter("number", "=", exratetable)});

        // expirationDate is the end-of-day value if the expiry branch adjusted it for any row,
        // otherwise the date as passed in.
        CrossRateUtil.calculateCrossRate(dynamicObject, effectdate, expirationDate);

        // On success every submitted row counts as saved, e.g. 10 fetched with 3 skipped reports 7
        // saved and 3 skipped.
        return String.format(ResManager.loadKDString("成功。获取%1$s条数据，成功保存%2$s条数据，跳过%3$s条数据。", "ExrateSyncTask_004",
            "bos-i18nbd-formplugin", new Object[0]), lists.size(), dynamicObjectList.size(), skippedCount);
    }

    /**
     * Sends one message of type message to the given users; name is used as both title and tag,
     * and the notify type is set only when channels is not empty.
     */
    public static void sendMessage(String msgContent, List<Long> userIds, String channels, String name) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setContent(msgContent);
        messageInfo.setUserIds(userIds);
        messageInfo.setTitle(name);
        messageInfo.setTag(name);
        if (StringUtils.isNotEmpty(channels)) {
            messageInfo.setNotifyType(channels);
        }
        IMessageCenterService messageCenterService =
            (IMessageCenterService)ServiceFactory.getService(IMessageCenterService.class);
        messageCenterService.sendMessage(messageInfo);
    }
}
