/*
 * Job 7's core: CrossRateUtil.calculateCrossRate on the stored rates, writing FX_002 rows.
 */
package kd.bd.assistant.core;

import static kd.bd.assistant.core.Fx.day;
import static kd.bd.assistant.core.Fx.eq;
import static kd.bd.assistant.core.Fx.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.nacos.api.model.v2.ErrorCode;
import com.alibaba.nacos.api.model.v2.Result;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;
import kd.bd.assistant.plugin.util.CrossRateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Seed ids used here: currencies 1, 2 and 3 are CNY, USD and EUR; table 11 holds USD and EUR rates
 * of 7.1 and 7.7 to CNY from 2026-12-01 with no expiry, and table 12 holds a USD rate of 7 to CNY
 * expiring 2026-12-31 23:59:59.
 */
class CrossRateUtilTest {

    /**
     * The seed's cross-rate configuration; at first it has only entry 0, for table 11, so table 12
     * gets no cross rates until an entry is added.
     */
    private static final long CONFIG = 1615103559727292416L;
    private static final String D = "2026-12-01";

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /**
     * A null table or date is passed on as null, which is how the missing-parameter cases are
     * built.
     */
    private static Result calc(Long table, String start, String end) {
        DynamicObject record = table == null ? null : BusinessDataServiceHelper.loadSingle(table, "bd_exratetable");
        return CrossRateUtil.calculateCrossRate(record, start == null ? null : day(start), end == null ? null : day(end));
    }

    /**
     * Rows written by the calculation carry datasource FX_002, as does a cross rate a test stores
     * by hand.
     */
    private static DynamicObject[] computed() {
        return Fx.load("bd_exrate_tree", eq("datasource", "FX_002"));
    }

    /** A rate row of the table, stored as it is (no operation). */
    private static DynamicObject rate(long table, long from, long to, String value, String effect, String expiry,
                              String source) {
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_exrate_tree");
        rate.set("exctable", table);
        rate.set("orgcur", from);
        rate.set("cur", to);
        rate.set("excval", new BigDecimal(value));
        rate.set("effectdate", effect);
        rate.set("expirydate", expiry);
        rate.set("datasource", source);
        rate.set("enable", "1");
        return save(rate);
    }

    /**
     * An index equal to the entry count appends a new entry and a lower one overwrites that entry;
     * either way the entry asks for USD (2) to EUR (3) on the given table.
     */
    private static void crossEntry(int index, long table, boolean overlay) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(CONFIG, "bd_exrate_cross");
        if (index == config.getDynamicObjectCollection("bd_exrate_crossentry").size()) {
            config.getDynamicObjectCollection("bd_exrate_crossentry").addNew();
        }
        DynamicObject entry = config.getDynamicObjectCollection("bd_exrate_crossentry").get(index);
        entry.set("exratetable", table);
        entry.set("orgcur", 2L);
        entry.set("targetcur", 3L);
        entry.set("overlay", overlay);
        save(config);
    }

    @Test
    void writesTheUsdEurCrossRateOfTheTable() {
        // 7.1 / 7.7 rounded to ten places gives 0.9220779221 and the inverse 7.7 / 7.1 gives
        // 1.0845070422; the inputs have no expiry and neither does the result.
        assertEquals(ErrorCode.SUCCESS.getCode(), calc(11L, D, D).getCode());
        DynamicObject[] rows = computed();
        assertEquals(1, rows.length);
        DynamicObject row = rows[0];
        assertEquals(11L, row.getDynamicObject("exctable").getPkValue());
        assertEquals(2L, row.getDynamicObject("orgcur").getPkValue());
        assertEquals(3L, row.getDynamicObject("cur").getPkValue());
        assertEquals(new BigDecimal("0.9220779221"), row.getBigDecimal("excval"));
        assertEquals(new BigDecimal("1.0845070422"), row.getBigDecimal("indirectexrate"));
        assertEquals(day(D), row.getDate("effectdate"));
        assertNull(row.getDate("expirydate"));
    }

    @Test
    void missingTableOrDateFails() {
        // Each missing argument gives the same message and writes nothing.
        for (Result result : List.of(calc(null, D, D), calc(11L, null, D), calc(11L, D, null))) {
            assertNotEquals(ErrorCode.SUCCESS.getCode(), result.getCode());
            assertEquals("计算失败，缺少计算参数：汇率表、汇率开始日期、汇率结束日期。", result.getMessage());
        }
        assertEquals(0, computed().length);
    }

    @Test
    void tableWithoutConfiguredCrossRatesFails() {
        // Table 12 has no entry in the configuration, so the call fails before any row is written.
        Result result = calc(12L, D, D);
        assertNotEquals(ErrorCode.SUCCESS.getCode(), result.getCode());
        assertEquals("计算失败，当前汇率表未配置交叉汇率。", result.getMessage());
        assertEquals(0, computed().length);
    }

    @Test
    void aZeroCrossRateFailsTheCalculation() {
        // In the one-day window only these two rates count, so the USD rate of 0 gives 0 / 7.7, a
        // zero cross rate, which is reported as a calculation or save failure.
        rate(11, 2, 1, "0", "2026-12-02", null, "FX_001");
        rate(11, 3, 1, "7.7", "2026-12-02", null, "FX_001");
        Result result = calc(11L, "2026-12-02", "2026-12-02");
        assertNotEquals(ErrorCode.SUCCESS.getCode(), result.getCode());
        assertEquals("计算失败，交叉汇率计算或保存出错。", result.getMessage());
    }

    @Test
    void aCrossRateOverlappingAStoredRateIsSkippedAndTheNextOneSaved() {
        // Two periods result: up to 12-10 the seed USD rate 7 over EUR 7.7, whose range covers the
        // stored USD/EUR rate of 12-05 to 12-08 and is skipped; from 12-11, 7.2 / 8 = 0.9, which
        // is saved.
        crossEntry(1, 12, true);
        rate(12, 3, 1, "7.7", D, "2026-12-10 23:59:59", "FX_001");
        rate(12, 2, 1, "7.2", "2026-12-11", "2026-12-20 23:59:59", "FX_001");
        rate(12, 3, 1, "8", "2026-12-11", "2026-12-20 23:59:59", "FX_001");
        rate(12, 2, 3, "0.9", "2026-12-05", "2026-12-08 23:59:59", "FX_001");
        assertEquals(ErrorCode.SUCCESS.getCode(), calc(12L, D, "2026-12-20").getCode());
        DynamicObject[] rows = computed();
        assertEquals(1, rows.length);
        assertEquals(day("2026-12-11"), rows[0].getDate("effectdate"));
        assertEquals(new BigDecimal("0.9000000000"), rows[0].getBigDecimal("excval"));
    }

    @Test
    void anExistingCrossRateIsOverwrittenOnlyWithOverlay() {
        // The hand-made cross rate has the same table, pair and date as the one the calculation
        // yields, and with overlay off its value 1 survives.
        DynamicObject old = rate(11, 2, 3, "1", D, null, "FX_002");
        crossEntry(0, 11, false);
        calc(11L, D, D);
        assertEquals(new BigDecimal("1"), BusinessDataServiceHelper.loadSingle(old.getPkValue(), "bd_exrate_tree")
                .getBigDecimal("excval"));

        crossEntry(0, 11, true);
        // Adds a EUR-to-USD precision of 4 to the seed's rate settings: the indirect rate, which
        // runs EUR to USD, then comes out as 1.0845 while the direct rate keeps ten places.
        DynamicObject precision = BusinessDataServiceHelper.loadSingle(201L, "bd_exrate_config");
        DynamicObject pair = precision.getDynamicObjectCollection("int_precision_entry").addNew();
        pair.set("currency1", 3L);
        pair.set("currency2", 2L);
        pair.set("precision", 4);
        save(precision);
        calc(11L, D, D);
        DynamicObject[] rows = computed();
        assertEquals(1, rows.length);
        // With overlay on, the existing row is updated in place rather than a second one added.
        assertEquals(old.getPkValue(), rows[0].getPkValue());
        assertEquals(new BigDecimal("0.9220779221"), rows[0].getBigDecimal("excval"));
        assertEquals(new BigDecimal("1.0845"), rows[0].getBigDecimal("indirectexrate"));
    }

    @Test
    void onlyRatesInTheWindowAreUsedAndAnExpiringCrossRateIsOverwritten() {
        // Table 11's rates take effect on 12-01 and never expire, so a window from 12-02 holds
        // neither date and nothing is computed.
        assertEquals(ErrorCode.SUCCESS.getCode(), calc(11L, "2026-12-02", "2026-12-31").getCode());
        assertEquals(0, computed().length);

        crossEntry(1, 12, true);
        DynamicObject eur = rate(12, 3, 1, "7.7", D, "2026-12-31 23:59:59", "FX_001");
        // The table 12 rates run from 12-01 to 12-31 23:59:59; a window holding neither end finds
        // nothing, while one holding 12-31 uses them: 7 / 7.7 = 0.9090909091, keeping the inputs'
        // expiry.
        calc(12L, "2026-12-02", "2026-12-19");
        assertEquals(0, computed().length);
        calc(12L, "2026-12-20", "2027-01-05");
        DynamicObject[] rows = computed();
        assertEquals(1, rows.length);
        assertEquals(12L, rows[0].getDynamicObject("exctable").getPkValue());
        assertEquals(new BigDecimal("0.9090909091"), rows[0].getBigDecimal("excval"));
        assertEquals(day("2026-12-31 23:59:59"), rows[0].getDate("expirydate"));

        // After the EUR rate changes to 8.75, recalculating leaves one cross row with 7 / 8.75 =
        // 0.8.
        eur.set("excval", new BigDecimal("8.75"));
        save(eur);
        calc(12L, "2026-12-20", "2027-01-05");
        rows = computed();
        assertEquals(1, rows.length);
        assertEquals(new BigDecimal("0.8000000000"), rows[0].getBigDecimal("excval"));
    }
}
