/*
 * Fetches all public exchange-rate groups from PublicResourceUtil and indexes them by number. Each
 * group's id, name and, when present, its time zone id and sync rate time are copied into an
 * ExRateGrp. An empty result gives an empty map.
 */
package kd.bd.assistant.plugin.basedata.service.exrate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.basedata.model.exrate.ExRateGrp;
import kd.bd.assistant.plugin.util.PublicResourceUtil;
import kd.bos.util.CollectionUtils;

public class ExRateGrpService {
    /**
     * 根据拉取到的整合集汇率源(公共汇率分组编码)构建 Map(key:汇率源(公共汇率分组编码),value:汇率源)
     *
     * @return Map<String, ExRateGrp>
     * @throws Exception 异常
     */
    public static Map<String, ExRateGrp> getNumExRateGrpMap() throws Exception {
        //1.拉取整合集汇率源(公共汇率分组编码)
        String resp = PublicResourceUtil.getAllExRateGrp();
        //2.校验返回结果
        List<Map<String, Object>> list = PublicResourceUtil.checkAndFormatResult(resp);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(0);
        }
        //3.构建为Map(key:汇率源(公共汇率分组编码)，value:汇率源)
        Map<String, ExRateGrp> result = new HashMap<>(8);
        for (Map<String, Object> item : list) {
            // A missing id becomes "null" and makes Long.valueOf throw NumberFormatException,
            // which propagates through the throws clause. A missing number or name becomes the
            // text "null" instead.
            Long id = Long.valueOf(String.valueOf(item.get("id")));
            String number = String.valueOf(item.get("number"));
            String name = String.valueOf(item.get("name"));
            //3.1组装汇率源
            ExRateGrp grp = new ExRateGrp();
            grp.setId(id);
            grp.setNumber(number);
            grp.setName(name);
            //3.2设置时区及同步汇率时间
            Object fidObj = item.get("timeZoneFid");
            // The optional time zone and sync time are set only when present; otherwise those
            // properties are left unset here.
            if (null != fidObj) {
                grp.setTimeZoneFid(Long.parseLong(String.valueOf(fidObj)));
            }

            Object syncRateTimeObj = item.get("syncRateTime");
            if (null != syncRateTimeObj) {
                int syncRateTime = Integer.parseInt(String.valueOf(syncRateTimeObj));
                grp.setSyncRateTime(syncRateTime);
            }
            //3.3添加入Map集合中
            result.put(number, grp);
        }
        return result;
    }
}
