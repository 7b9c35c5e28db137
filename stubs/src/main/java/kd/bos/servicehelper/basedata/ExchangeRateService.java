/*
 * Stand-in for the platform: the configured precision of a currency pair, the precision of the
 * bd_exrate_config int_precision_entry row holding the pair in either order, else null.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class ExchangeRateService {

    public static BigDecimal getExRatePrecision(Long currency1, Long currency2) {
        for (DynamicObject config : Store.all("bd_exrate_config")) {
            for (DynamicObject row : config.getDynamicObjectCollection("int_precision_entry")) {
                Object first = Values.plain(row.get("currency1"));
                Object second = Values.plain(row.get("currency2"));
                if ((Values.same(first, currency1) && Values.same(second, currency2))
                        || (Values.same(first, currency2) && Values.same(second, currency1))) {
                    return BigDecimal.valueOf(row.getInt("precision"));
                }
            }
        }
        return null;
    }
}
