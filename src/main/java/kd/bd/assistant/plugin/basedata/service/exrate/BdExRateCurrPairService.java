/*
 * Keeps local bd_exrate_currpair records in step with the currency-pair list from
 * PublicResourceUtil, and looks up ids by datasource. fullRecord turns the remote rows into
 * ExRateGrpCurPair values and reads every local pair through getExRateGrpCurPairSet with no
 * filter. It then inserts, with fresh ids, the pairs that ListUtil.removeAll leaves, and never
 * updates or deletes anything. Both queries share getFilter.
 */
package kd.bd.assistant.plugin.basedata.service.exrate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.plugin.basedata.model.exrate.ExRateGrpCurPair;
import kd.bd.assistant.plugin.basedata.req.exrate.BdExRateCurrPairReq;
import kd.bd.assistant.plugin.util.ListUtil;
import kd.bd.assistant.plugin.util.PublicResourceUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class BdExRateCurrPairService {

    /**
     * 构建过滤条件
     *
     * @param req 请求参数
     * @return 过滤条件集合
     */
    private static List<QFilter> getFilter(BdExRateCurrPairReq req) {
        // A null request is treated like one with no group codes, so the filter list is empty and
        // the query reads all rows.
        req = null == req ? new BdExRateCurrPairReq() : req;
        //1.过滤条件集合容器
        List<QFilter> filterList = new ArrayList<>(10);
        //2.过滤条件
        //2.1.汇率源(公共汇率分组编码)集合
        Set<String> grpNumSet = req.getGrpNumSet();
        if (CollectionUtils.isNotEmpty(grpNumSet)) {
            filterList.add(new QFilter("datasource", "in", grpNumSet));
        }
        return filterList;
    }

    /**
     * 全量保存记录交叉汇率基础资料
     */
    public static void fullRecord() {
        try {
            //1.获取整合集交叉汇率基础资料
            String response = PublicResourceUtil.getExRateCurrPairList();
            List<Map<String, Object>> maps = PublicResourceUtil.checkAndFormatResult(response);
            // An empty or null remote result ends the sync without touching the local table.
            if (CollectionUtils.isEmpty(maps)) {
                return;
            }

            //2.组装exRateGrpCurPairSet数据
            Set<ExRateGrpCurPair> remotePairSet = new HashSet<>(8);
            for (Map<String, Object> map : maps) {
                // Ids pass through String.valueOf, so numeric and text JSON values both parse. A
                // missing origCur or targetCur becomes "null" and throws NumberFormatException,
                // which the outer catch wraps.
                remotePairSet.add(new ExRateGrpCurPair(Long.valueOf(String.valueOf(map.get("origCur"))),
                        Long.valueOf(String.valueOf(map.get("targetCur"))),
                        (String) map.get("groupNum"),
                        (String) map.get("number")));
            }

            //3.获取本地库交叉汇率基础资料
            Set<ExRateGrpCurPair> dbSet = getExRateGrpCurPairSet(null);

            //4.获取本地库没有的记录
            Set<ExRateGrpCurPair> add = ListUtil.removeAll(remotePairSet, dbSet);
            // When every remote pair already exists locally, there is nothing to insert.
            if (CollectionUtils.isEmpty(add)) {
                return;
            }

            //5.组装待新增动态对象数组
            int size = add.size();
            // One id is generated per new pair and used in iteration order through i, so fidArr
            // and add have the same size.
            long[] fidArr = ID.genLongIds(size);
            List<DynamicObject> dynList = new ArrayList<>(size);
            int i = 0;
            DynamicObject dyn = null;
            for (ExRateGrpCurPair pair : add) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bd_exrate_currpair");
                dyn.set("id", fidArr[i++]);
                dyn.set("origcur", pair.getOrigCur());
                dyn.set("targetcur", pair.getTargetCur());
                dyn.set("datasource", pair.getGroupNum());
                dyn.set("number", pair.getNumber());
                dynList.add(dyn);
            }
            //6.保存到本地库
            if (CollectionUtils.isNotEmpty(dynList)) {
                SaveServiceHelper.save(dynList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // Any failure, including parse and save errors, reaches the caller as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * 从本地库中获取本地库交叉汇率基础资料
     *
     * @return Set<ExRateGrpCurPair>
     */
    private static Set<ExRateGrpCurPair> getExRateGrpCurPairSet(BdExRateCurrPairReq req) {
        //1.构建过滤条件
        List<QFilter> filterList = getFilter(req);
        //2.查询交叉汇率基础资料
        try (DataSet ds = QueryServiceHelper.queryDataSet("BdExRateCurrPairService_getExRateGrpCurPairSet",
                "bd_exrate_currpair",
                "id, origcur, targetcur, datasource, number",
                filterList.toArray(new QFilter[filterList.size()]), "")) {
            // Rows that are equal as ExRateGrpCurPair values collapse into one entry, the same
            // equality that the set difference in fullRecord relies on.
            Set<ExRateGrpCurPair> result = new HashSet<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                Long origcur = row.getLong("origcur");
                Long targetcur = row.getLong("targetcur");
                String datasource = row.getString("datasource");
                String number = row.getString("number");
                result.add(new ExRateGrpCurPair(origcur, targetcur, datasource, number));
            }
            return result;
        }
    }

    /**
     * Returns the ids of all pairs whose datasource equals the given code, as Long values in an
     * Object array. A null or empty code returns an empty array without a query.
     */
    public static Object[] getIdArr(String datasource) {
        if (StringUtils.isEmpty(datasource)) {
            return new Object[0];
        }
        BdExRateCurrPairReq req = new BdExRateCurrPairReq();
        // Wrapping the single code in a set reuses getFilter, which yields a datasource "in"
        // filter with one value.
        req.setGrpNumSet(ListUtil.newHashSet(new String[]{datasource}));
        List<QFilter> filterList = getFilter(req);
        List<Object> result = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("BdExRateCurrPairService_getIdArr",
                "bd_exrate_currpair",
                "id",
                filterList.toArray(new QFilter[filterList.size()]), "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                result.add(row.getLong("id"));
            }
        }
        return result.toArray();
    }
}
