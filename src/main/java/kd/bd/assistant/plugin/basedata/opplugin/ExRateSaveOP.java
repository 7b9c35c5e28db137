/*
 * Adjusts exchange-rate records in two phases of the save. beginOperationTransaction moves each
 * expiry date to the last second of its day. endOperationTransaction then passes the ids of the
 * saved records to CrossRateUtil.handleCrossRate. It logs every exception from that step instead
 * of throwing it back to the save.
 */
package kd.bd.assistant.plugin.basedata.opplugin;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.CrossRateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 汇率保存操作插件
 *
 */
public class ExRateSaveOP extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ExRateSaveOP.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        try {
            DynamicObject[] dynamicObjectArray = e.getDataEntities();

            // Records whose datasource is "FX_002" are left out. The rest must have Long primary
            // keys, or the cast throws and the catch below logs the failure.
            List<Long> exRatePkList = Arrays.stream(dynamicObjectArray)
                    .filter(i -> !"FX_002".equals(i.getString("datasource")))
                    .map(i -> (Long) i.getPkValue())
                    .collect(Collectors.toList());
            CrossRateUtil.handleCrossRate(exRatePkList);
        } catch (Exception exp) {
            logger.error("保存操作保存交叉汇率失败", exp);
        }
    }

    /**
     * 保存时将失效日期调整为当天最后一秒
     * @param e 事务操作参数包
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[ ] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities) {
            if(dataEntity == null || !dataEntity.containsProperty("expirydate")) {
                continue;
            }
            Date expiryDate = dataEntity.getDate("expirydate");
            if(expiryDate == null) {
                continue;
            }
            // ceiling rounds up to the next midnight and one second is then taken off, so
            // 10:15:00 becomes 23:59:59 of the same day.
            expiryDate = DateUtils.addSeconds(DateUtils.ceiling(expiryDate, Calendar.DATE), -1);
            dataEntity.set("expirydate", expiryDate);
        }
    }

}
