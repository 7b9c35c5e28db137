/*
 * Stand-in for the platform: cross rates. For each entry of the cross-rate configuration (rate
 * table T, currencies X and Y) and each effective date of the given rate rows that link X or Y
 * with T's own currency C, the rate X->Y is (X->C) / (Y->C), each leg taken from an enabled, not
 * computed (FX_002) rate row of T on that date in either direction. Each result is a map with the
 * keys exctable, orgcur, cur, effectdate, expirydate (yyyy-MM-dd), excval and computationrules.
 */
package kd.bos.i18n.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class I18nServiceHelper {

    public static List<Map<String, Object>> getCrossRateByIds(List<Long> exRateIds) {
        List<DynamicObject> rates = new ArrayList<>();
        for (DynamicObject rate : Store.all("bd_exrate_tree")) {
            if (rate.getBoolean("enable") && !"FX_002".equals(rate.getString("datasource"))) {
                rates.add(rate);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject config : Store.all("bd_exrate_cross")) {
            for (DynamicObject entry : config.getDynamicObjectCollection("bd_exrate_crossentry")) {
                DynamicObject table = entry.getDynamicObject("exratetable");
                DynamicObject tableCur = table == null ? null : table.getDynamicObject("cur");
                if (tableCur == null) {
                    continue;
                }
                Object base = tableCur.getPkValue();
                Object from = Values.plain(entry.get("orgcur"));
                Object to = Values.plain(entry.get("targetcur"));
                Set<Date> dates = new LinkedHashSet<>();
                for (DynamicObject rate : rates) {
                    if (exRateIds.stream().anyMatch(id -> Values.same(id, rate.getPkValue()))
                            && Values.same(rate.get("exctable"), table.getPkValue())
                            && (links(rate, from, base) || links(rate, to, base))) {
                        dates.add(rate.getDate("effectdate"));
                    }
                }
                for (Date date : dates) {
                    DynamicObject fromLeg = leg(rates, table, from, base, date);
                    DynamicObject toLeg = leg(rates, table, to, base, date);
                    if (fromLeg == null || toLeg == null) {
                        continue;
                    }
                    BigDecimal value = toBase(fromLeg, from).divide(toBase(toLeg, to), 10, RoundingMode.HALF_UP);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Map<String, Object> cross = new HashMap<>();
                    cross.put("exctable", Values.toLong(table.getPkValue()));
                    cross.put("orgcur", Values.toLong(from));
                    cross.put("cur", Values.toLong(to));
                    cross.put("effectdate", format.format(date));
                    Date expiry = fromLeg.getDate("expirydate");
                    cross.put("expirydate", expiry == null ? null : format.format(expiry));
                    cross.put("excval", value.toPlainString());
                    cross.put("computationrules", number(from) + "/" + number(base) + " ÷ "
                            + number(to) + "/" + number(base));
                    result.add(cross);
                }
            }
        }
        return result;
    }

    private static boolean links(DynamicObject rate, Object currency, Object base) {
        Object org = Values.plain(rate.get("orgcur"));
        Object cur = Values.plain(rate.get("cur"));
        return (Values.same(org, currency) && Values.same(cur, base))
                || (Values.same(org, base) && Values.same(cur, currency));
    }

    private static DynamicObject leg(List<DynamicObject> rates, DynamicObject table, Object currency, Object base,
                                     Date date) {
        for (DynamicObject rate : rates) {
            if (Values.same(rate.get("exctable"), table.getPkValue()) && links(rate, currency, base)
                    && Values.same(rate.get("effectdate"), date)) {
                return rate;
            }
        }
        return null;
    }

    /** How much of the base currency one unit of the currency buys, by the rate row. */
    private static BigDecimal toBase(DynamicObject rate, Object currency) {
        BigDecimal direct = rate.getBigDecimal("excval");
        if (Values.same(rate.get("orgcur"), currency)) {
            return direct;
        }
        BigDecimal indirect = rate.getBigDecimal("indirectexrate");
        return indirect.signum() != 0 ? indirect : BigDecimal.ONE.divide(direct, 10, RoundingMode.HALF_UP);
    }

    private static String number(Object currency) {
        DynamicObject found = Store.find("bd_currency", currency);
        return found == null ? String.valueOf(currency) : found.getString("number");
    }
}
