/*
 * Computes cross exchange rates for one rate table over a date range and writes them back as rate
 * rows. calculateCrossRate reads the cross-rate configuration record (a fixed id in
 * bd_exrate_cross) to find which currencies are configured for the table. It then queries matching
 * enabled rate rows in the window and passes their ids to handleCrossRate. handleCrossRate asks
 * I18nServiceHelper for the derived cross rates and hands them to saveCrossRateList, which updates
 * an existing row or creates a new one. Rows written here carry datasource FX_002, and both entry
 * points reload the same cached configuration record.
 */
package kd.bd.assistant.plugin.util;

import com.alibaba.nacos.api.model.v2.ErrorCode;
import com.alibaba.nacos.api.model.v2.Result;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.time.DateUtils;

public class CrossRateUtil {

    private static final Log logger = LogFactory.getLog(CrossRateUtil.class);

    /**
     * 计算交叉汇率
     */
    public static Result calculateCrossRate(DynamicObject exRateTableDy, Date startDate, Date endDate) {
        // The result is preset to success and returned unchanged even when the table has no
        // currency and nothing is computed.
        Result result = new Result(ErrorCode.SUCCESS.getCode(), ResManager.loadKDString("计算成功。", "CrossRateUtil_0", "bos-i18nbd-formplugin"));
        if (exRateTableDy == null || startDate == null || endDate == null) {
            logger.info("calculateCrossRate param is null , exRateTableDy = " + exRateTableDy + " , startDate = " + startDate + " , endDate = " + endDate);
            return Result.failure(ResManager.loadKDString("计算失败，缺少计算参数：汇率表、汇率开始日期、汇率结束日期。", "CrossRateUtil_1", "bos-i18nbd-formplugin"));
        }
        Long exRateTableId = (Long) exRateTableDy.getPkValue();
        QFilter exRateTableFilter = new QFilter("exctable", "=", exRateTableId);
        // Rows this class writes are stamped FX_002, so excluding them keeps earlier computed
        // cross rates from being fed back in as inputs.
        QFilter datasourceFilter = new QFilter("datasource", "!=", "FX_002");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The same fixed configuration id is loaded again in handleCrossRate, so both methods see
        // one configuration record.
        DynamicObject crossExRateConfigDy = BusinessDataServiceHelper.loadSingleFromCache(1615103559727292416L, "bd_exrate_cross");
        if (crossExRateConfigDy == null) {
            return Result.failure(ResManager.loadKDString("计算失败，找不到交叉汇率配置记录。", "CrossRateUtil_2", "bos-i18nbd-formplugin"));
        }
        DynamicObjectCollection configDyColl = crossExRateConfigDy.getDynamicObjectCollection("bd_exrate_crossentry");
        // Only entries whose rate table equals this table contribute; source and target currencies
        // go into one set, so repeated currencies collapse.
        Set<Long> configCurIdSet = new HashSet();
        Iterator iterator = configDyColl.iterator();

        while (iterator.hasNext()) {
            DynamicObject configDy = (DynamicObject) iterator.next();
            if (exRateTableId.equals(configDy.getDynamicObject("exratetable").getPkValue())) {
                configCurIdSet.add((Long) configDy.getDynamicObject("orgcur").getPkValue());
                configCurIdSet.add((Long) configDy.getDynamicObject("targetcur").getPkValue());
            }
        }

        if (configCurIdSet.size() == 0) {
            return Result.failure(ResManager.loadKDString("计算失败，当前汇率表未配置交叉汇率。", "CrossRateUtil_3", "bos-i18nbd-formplugin"));
        } else {
            DynamicObject curDy = exRateTableDy.getDynamicObject("cur");
            if (curDy != null) {
                Long cur = (Long) curDy.getPkValue();
                // Together with the next two lines this matches rows that pair the table's
                // currency with any configured currency in either direction: with table currency A
                // and configured {B, C}, rows B→A and A→C both qualify.
                QFilter oriCurFilter = (new QFilter("orgcur", "in", configCurIdSet)).and("cur", "=", cur);
                QFilter tarCurFilter = (new QFilter("cur", "in", configCurIdSet)).and("orgcur", "=", cur);
                QFilter curFilter = oriCurFilter.or(tarCurFilter);
                QFilter dateFilter = null;
                QFilter effectDateRangeFilter;
                QFilter expiryDateRangeFilter;
                // With expiry dates enabled, a row qualifies if its effective or expiry date falls
                // inside [startDate, endDate]; a row that starts before and ends after the window
                // matches neither condition.
                if (exRateTableDy.getBoolean("expirydate")) {
                    effectDateRangeFilter = (new QFilter("effectdate", ">=", startDate)).and("effectdate", "<=", endDate);
                    expiryDateRangeFilter = (new QFilter("expirydate", ">=", startDate)).and("expirydate", "<=", endDate);
                    dateFilter = effectDateRangeFilter.or(expiryDateRangeFilter);
                } else {
                    dateFilter = (new QFilter("effectdate", ">=", startDate)).and("effectdate", "<=", endDate);
                }

                DynamicObjectCollection exRateArray = QueryServiceHelper.query("bd_exrate_tree", "id", new QFilter[]{exRateTableFilter, datasourceFilter, enableFilter, curFilter, dateFilter});
                List<Long> exRatePkList = exRateArray.stream().map((i) -> {
                    return (Long) i.get("id");
                }).collect(Collectors.toList());
                // handleCrossRate catches and logs its own exceptions and reports them as false.
                if (!handleCrossRate(exRatePkList)) {
                    return Result.failure(ResManager.loadKDString("计算失败，交叉汇率计算或保存出错。", "CrossRateUtil_4", "bos-i18nbd-formplugin"));
                }
            }

            return result;
        }
    }

    /**
     * 处理交叉汇率
     * @return false when an exception was caught and logged
     */
    public static boolean handleCrossRate(List<Long> exRatePkList) {
        try {
            // A null list throws here and is caught by the catch below, so it is only logged.
            if (exRatePkList.size() == 0) {
                return true;
            }
            DynamicObject crossExRateConfigDy = BusinessDataServiceHelper.loadSingleFromCache(1615103559727292416L, "bd_exrate_cross");
            if (crossExRateConfigDy == null || crossExRateConfigDy.getDynamicObjectCollection("bd_exrate_crossentry").size() <= 0) {
                return true;
            }
            // Each returned map is read in saveCrossRateList by the keys exctable, orgcur, cur,
            // effectdate, expirydate, excval and computationrules.
            List<Map<String, Object>> crossRateList = I18nServiceHelper.getCrossRateByIds(exRatePkList);
            if (crossRateList.size() != 0) {
                saveCrossRateList(crossRateList, crossExRateConfigDy);
            }
        } catch (Exception e) {
            logger.error("处理交叉汇率报错", e);
            return false;
        }
        return true;
    }

    /**
     * 保存交叉汇率列表
     */
    private static void saveCrossRateList(List<Map<String, Object>> crossRateList, DynamicObject crossExRateConfigDy) {
        DynamicObjectCollection configDyColl = crossExRateConfigDy.getDynamicObjectCollection("bd_exrate_crossentry");
        Map<String, Map<String, Object>> configMap = new HashMap();
        Iterator iterator = configDyColl.iterator();

        while (iterator.hasNext()) {
            DynamicObject configDy = (DynamicObject) iterator.next();
            Map<String, Object> map = new HashMap();
            map.put("exratetable", configDy.getDynamicObject("exratetable").getPkValue());
            map.put("orgcur", configDy.getDynamicObject("orgcur").getPkValue());
            map.put("targetcur", configDy.getDynamicObject("targetcur").getPkValue());
            map.put("overlay", configDy.getBoolean("overlay"));
            String key = String.join("-", map.get("exratetable").toString(), map.get("orgcur").toString(), map.get("targetcur").toString());
            configMap.put(key, map);
        }

        iterator = crossRateList.iterator();

        while (iterator.hasNext()) {
            Map<String, Object> crossRateMap = (Map) iterator.next();
            Long exratetable = (Long) crossRateMap.get("exctable");
            Long orgcur = (Long) crossRateMap.get("orgcur");
            Long targetcur = (Long) crossRateMap.get("cur");

            Date effectDate;
            Date expiryDate = null;
            try {
                // Dates arrive as yyyy-MM-dd strings; if parsing fails, the entry is skipped with
                // no log.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                effectDate = dateFormat.parse((String) crossRateMap.get("effectdate"));
                if (crossRateMap.get("expirydate") != null) {
                    expiryDate = DateUtils.addSeconds(DateUtils.ceiling(dateFormat.parse((String) crossRateMap.get("expirydate")), Calendar.DATE), -1);
                }
            } catch (Exception e) {
                continue;
            }

            String key = String.join("-", exratetable.toString(), orgcur.toString(), targetcur.toString());
            Map<String, Object> config = configMap.get(key);
            QFilter exrateTableFilter = new QFilter("exctable", "=", exratetable);
            QFilter orgCurFilter = new QFilter("orgcur", "=", orgcur);
            QFilter curFilter = new QFilter("cur", "=", targetcur);
            QFilter effectDateFilter = new QFilter("effectdate", "=", effectDate);
            QFilter expiryDateFilter = new QFilter("expiryDate", "=", expiryDate);
            // Looks for an existing row with exactly the same table, currency pair, effective date
            // and expiry date.
            DynamicObject exRateDy = BusinessDataServiceHelper.loadSingleFromCache("bd_exrate_tree", new QFilter[]{exrateTableFilter, orgCurFilter, curFilter, effectDateFilter, expiryDateFilter});
            String excValStr = (String) crossRateMap.get("excval");
            BigDecimal excVal = new BigDecimal(excValStr);
            BigDecimal precision = ExchangeRateService.getExRatePrecision(orgcur, targetcur);
            // The indirect rate is 1/excVal, rounded HALF_UP to the pair's precision scale, or to
            // 10 places when none is set. For example, excVal 8 with precision 4 gives 0.1250. A
            // zero excVal throws, which ends the loop through handleCrossRate's catch and fails the
            // calculation.
            BigDecimal indirectExRate = BigDecimal.ONE.divide(excVal, precision == null ? 10 : precision.intValue(), RoundingMode.HALF_UP);
            // An existing row is overwritten only when its configuration entry has overlay set;
            // otherwise it is left as it is.
            if (exRateDy != null) {
                if ((Boolean) config.get("overlay")) {
                    exRateDy.set("excval", excVal);
                    exRateDy.set("indirectexrate", indirectExRate);
                    exRateDy.set("datasource", "FX_002");
                    exRateDy.set("computationrules", crossRateMap.get("computationrules"));
                    SaveServiceHelper.save(new DynamicObject[]{exRateDy});
                }
            } else {
                // A new row is built approved (status C), enabled, and owned by the current user.
                DynamicObject crossRateDy = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_exrate_tree"));
                crossRateDy.set("orgcur", BusinessDataServiceHelper.loadSingle(orgcur, "bd_currency"));
                crossRateDy.set("cur", BusinessDataServiceHelper.loadSingle(targetcur, "bd_currency"));
                crossRateDy.set("excval", excVal);
                crossRateDy.set("indirectexrate", indirectExRate);
                crossRateDy.set("exctable", BusinessDataServiceHelper.loadSingle(crossRateMap.get("exctable"), "bd_exratetable"));
                crossRateDy.set("effectdate", effectDate);
                crossRateDy.set("expirydate", expiryDate);
                crossRateDy.set("datasource", "FX_002");
                crossRateDy.set("computationrules", crossRateMap.get("computationrules"));
                crossRateDy.set("status", "C");
                crossRateDy.set("enable", "1");
                crossRateDy.set("creator", RequestContext.get().getCurrUserId());
                crossRateDy.set("createtime", new Date());
                // A failed overlap check skips only this entry; later entries in crossRateList are
                // still saved.
                boolean check = checkValueRepeat(expiryDate, effectDate, (Long) crossRateMap.get("exctable"), orgcur, targetcur);
                if (!check) {
                    continue;
                }
                OperationServiceHelper.executeOperate("save", "bd_exrate_tree", new DynamicObject[]{crossRateDy}, null);
            }
        }

    }

    /**
     * Returns true without querying when expiryDate is null. Otherwise it returns false at the
     * first existing row for the same table and currency pair whose range overlaps; the message is
     * only logged.
     */
    private static boolean checkValueRepeat(Date expiryDate, Date effectDate, Long exctable, Long orgCur, Long cur) {
        if (expiryDate != null) {
            QFilter qFilter = new QFilter("exctable", "=", exctable);
            qFilter.and("orgcur", "=", orgCur);
            qFilter.and("cur", "=", cur);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_exrate_tree", "id,effectdate,expirydate",
                    qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date effectDate2 = dynamicObject.getDate("effectdate");
                Date expiryDate2 = dynamicObject.getDate("expirydate");
                boolean dateIsOverlap = dateIsOverlap(effectDate, expiryDate, effectDate2, expiryDate2);
                if (dateIsOverlap) {
                    String message = String.format(ResManager.loadKDString("“%1$s”/“%2$s”在生效期内的汇率已存在，请修改。", "ExRateEditPlugin_1", "bos-i18nbd-formplugin", new Object[0]), orgCur, cur);
                    logger.error("校验交叉汇率失败", message);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Ranges are closed, so touching endpoints overlap: [10, 20] and [20, 30] give true because 20
     * < 20 fails. Any null date is treated as overlapping.
     */
    private static boolean dateIsOverlap(Date startDate1, Date endDate1, Date startDate2, Date endDate2) {
        if (startDate1 == null || endDate1 == null || startDate2 == null || endDate2 == null) {
            return true;
        }
        if (endDate1.getTime() < startDate2.getTime()) {
            return false;
        } else if (startDate1.getTime() > endDate2.getTime()) {
            return false;
        } else {
            return true;
        }
    }
}
