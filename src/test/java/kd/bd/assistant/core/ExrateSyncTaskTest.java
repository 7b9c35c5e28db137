/*
 * Job 10's core: ExrateSyncTask.batchSaveExchangeRate stores the fetched rates as rate rows,
 * skips and counts the rest, and recomputes the cross rates.
 */
package kd.bd.assistant.core;

import static kd.bd.assistant.core.Fx.day;
import static kd.bd.assistant.core.Fx.eq;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;
import kd.bd.assistant.task.ExrateSyncTask;
import kd.bos.dataentity.entity.DynamicObject;

class ExrateSyncTaskTest {

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /** Rows of pairs "FROM/TO=rate". */
    private static List<Map<String, Object>> rates(String... pairs) {
        // Every row gets the same quotation date, 2026-12-05; text that does not split into three
        // parts throws here.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String pair : pairs) {
            String[] parts = pair.split("[/=]");
            Map<String, Object> row = new HashMap<>();
            row.put("originalCur", parts[0]);
            row.put("targetCur", parts[1]);
            row.put("rate", new BigDecimal(parts[2]));
            row.put("quotationDate", "2026-12-05");
            rows.add(row);
        }
        return rows;
    }

    /**
     * The source is always FX_001; pairs lists the allowed FROM/TO pairs, null allowing any, and
     * the result is the summary message.
     */
    private static String sync(String table, String effect, String expiry, List<String> pairs, String... rows) {
        return new ExrateSyncTask().batchSaveExchangeRate(rates(rows), "FX_001", table, day(effect), day(expiry), pairs);
    }

    /**
     * Null when no row of that table, pair and effect date exists.
     */
    private static DynamicObject stored(long table, long from, long to, String effect) {
        return Fx.one("bd_exrate_tree", eq("exctable", table), eq("orgcur", from), eq("cur", to),
                eq("effectdate", day(effect)));
    }

    @Test
    void storesTheRatesAndRecomputesTheCrossRate() {
        // Both rows are stored; USD's indirect rate is 1 / 7.2 = 0.1388888889 to ten places, and
        // the USD/EUR cross rate, 7.2 / 7.8 = 0.9230769231, is written with source FX_002.
        assertEquals("成功。获取2条数据，成功保存2条数据，跳过0条数据。",
                sync("ERT-01", "2026-12-05", "2026-12-05", null, "USD/CNY=7.2", "EUR/CNY=7.8"));
        DynamicObject usd = stored(11, 2, 1, "2026-12-05");
        assertEquals(new BigDecimal("7.2"), usd.getBigDecimal("excval"));
        assertEquals(new BigDecimal("0.1388888889"), usd.getBigDecimal("indirectexrate"));
        assertEquals("FX_001", usd.getString("datasource"));
        DynamicObject cross = stored(11, 2, 3, "2026-12-05");
        assertEquals("FX_002", cross.getString("datasource"));
        assertEquals(new BigDecimal("0.9230769231"), cross.getBigDecimal("excval"));
    }

    @Test
    void skipsPairsOutsideTheListUnknownOrDisabledCurrenciesAndExistingRows() {
        List<String> pairs = List.of("USD/CNY", "XXX/CNY", "HKD/CNY", "JPY/CNY");
        // Of five rows only JPY/CNY is saved: EUR/JPY is not in the list, XXX is unknown, HKD is
        // disabled, and USD/CNY already has seed row 101 on that date, which keeps 7.1.
        assertEquals("成功。获取5条数据，成功保存1条数据，跳过4条数据。", sync("ERT-01", "2026-12-01", "2026-12-01", pairs,
                "USD/CNY=7.3", "EUR/JPY=0.01", "XXX/CNY=1", "HKD/CNY=0.9", "JPY/CNY=0.05"));
        assertEquals(new BigDecimal("0.05"), stored(11, 4, 1, "2026-12-01").getBigDecimal("excval"));
        assertEquals(new BigDecimal("7.1"), stored(11, 2, 1, "2026-12-01").getBigDecimal("excval"));
        assertNull(stored(11, 3, 4, "2026-12-01"));
        assertNull(stored(11, 5, 1, "2026-12-01"));
    }

    @Test
    void onATableWithExpiryDatesOverlappingRangesAreExistingRows() {
        // On ERT-02, 12-20 to 01-19 overlaps the seed USD rate running to 12-31, so it counts as
        // existing and is skipped; a range from 01-01 does not overlap and is saved, its expiry
        // stored as the end of 01-31.
        assertEquals("成功。获取1条数据，成功保存0条数据，跳过1条数据。",
                sync("ERT-02", "2026-12-20", "2027-01-19", null, "USD/CNY=7.3"));
        assertEquals("成功。获取1条数据，成功保存1条数据，跳过0条数据。",
                sync("ERT-02", "2027-01-01", "2027-01-31", null, "USD/CNY=7.3"));
        assertEquals(day("2027-01-31 23:59:59"), stored(12, 2, 1, "2027-01-01").getDate("expirydate"));
    }
}
