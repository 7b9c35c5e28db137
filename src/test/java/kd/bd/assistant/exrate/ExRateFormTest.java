/*
 * The rate form, its save operation, the rate table form, the cross-rate settings and the
 * cross-rate calculation, run in the shell as forms.json joins their plug-ins.
 */
package kd.bd.assistant.exrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bd.assistant.Shell;
import kd.bos.dataentity.entity.DynamicObject;

class ExRateFormTest {

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /**
     * Finds the first stored rate with the given original-currency number, currency number and
     * data source, or returns null.
     */
    private static DynamicObject rate(String orgcur, String cur, String datasource) {
        return Store.all("bd_exrate_tree").stream()
                .filter(r -> orgcur.equals(r.getDynamicObject("orgcur").getString("number"))
                        && cur.equals(r.getDynamicObject("cur").getString("number"))
                        && datasource.equals(r.getString("datasource")))
                .findFirst().orElse(null);
    }

    @Test
    void newRateFromTableNodeTakesItsCurrencyAndDerivesTheOtherRate() {
        // The tree node of table 11 supplies cur as CNY. The direct rate 7.2 gives an indirect
        // rate of 1 / 7.2 = 0.13888…, shown rounded to 0.1389.
        List<String> lines = Shell.run("list bd_exrate_tree", "tree click 11", "new", "set orgcur 2",
                "set effectdate 2026-12-10", "set excval 7.2", "op save");
        assertTrue(lines.contains("[value] cur = CNY"), lines::toString);
        assertTrue(lines.contains("[value] indirectexrate = 0.1389"), lines::toString);
        Shell.line(lines, "[result] save: success");
    }

    @Test
    void ratesStayLockedUntilTheKeysAreSetAndEqualCurrenciesLockOne() {
        // Original and target currency are both currency 1. Without an effective date, the rate
        // fields stay disabled.
        List<String> lines = Shell.run("open bd_exrate_layout", "set orgcur 1", "set cur 1", "set exctable 11");
        assertFalse(lines.contains("[enable] excval,indirectexrate = true"), lines::toString);
        lines = Shell.run("set effectdate 2026-12-05");
        // The effective date completes the keys. Because the currencies are equal, both rates are
        // fixed at 1 and stay disabled.
        assertTrue(lines.contains("[value] excval = 1") && lines.contains("[value] indirectexrate = 1"), lines::toString);
        assertFalse(lines.contains("[enable] excval,indirectexrate = true"), lines::toString);
    }

    @Test
    void saveRefusesZeroRatesAndOverlappingRanges() {
        // Table 12 uses expiry dates. USD to CNY runs from 2026-12-05 to 2026-12-20.
        Shell.run("open bd_exrate_layout", "set exctable 12", "set orgcur 2", "set cur 1", "set effectdate 2026-12-05",
                "set expirydate 2026-12-20");
        List<String> lines = Shell.run("op save");
        // Both rates are still empty, so a tip says they cannot both be empty and the save is
        // cancelled.
        Shell.line(lines, "[notify tip] 直接汇率和间接汇率不能同时为空。");
        Shell.line(lines, "[cancel] save");
        lines = Shell.run("set excval 7.3", "op save");
        // With 7.3 filled in, the range overlaps an existing USD/CNY rate in table 12, so the save
        // is refused.
        Shell.line(lines, "[notify error] “美元”/“人民币”在生效期内的汇率已存在，请修改。");
        Shell.line(lines, "[cancel] save");
    }

    @Test
    void saveMovesExpiryToEndOfDayAndRecomputesCrossRates() {
        Shell.run("open bd_exrate_layout", "set exctable 12", "set orgcur 2", "set cur 1", "set effectdate 2027-01-01",
                "set expirydate 2027-01-31", "set excval 7.3", "op save", "close");
        DynamicObject saved = Store.all("bd_exrate_tree").stream()
                .filter(r -> r.getBigDecimal("excval").compareTo(new java.math.BigDecimal("7.3")) == 0)
                .findFirst().orElseThrow();
        // The expiry date entered as 2027-01-31 is stored as the last second of that day.
        assertEquals("2027-01-31 23:59:59.0", saved.getDate("expirydate").toString());
        // Saves USD 7.2 and EUR 7.5 against CNY on table 11, both from 2026-12-10. That triggers
        // the cross-rate recalculation.
        Shell.run("list bd_exrate_tree", "tree click 11", "new", "set orgcur 2", "set effectdate 2026-12-10",
                "set excval 7.2", "op save", "close", "new", "set orgcur 3", "set effectdate 2026-12-10",
                "set excval 7.5", "op save");
        DynamicObject cross = rate("USD", "EUR", "FX_002");
        // USD/EUR = 7.2 / 7.5 = 0.96, stored to ten decimal places, with the rule text naming both
        // CNY rates.
        assertEquals("0.9600000000", cross.getBigDecimal("excval").toPlainString());
        assertEquals("USD/CNY ÷ EUR/CNY", cross.getString("computationrules"));
    }

    @Test
    void computedRateOpensReadOnlyAndCopyEmptiesRatesAndTableTogglesExpiry() {
        // Calculating December on table 11 creates the computed USD/EUR rate that is opened next.
        Shell.run("open bd_exrate_calculate", "set exratetable 11", "set exratedate_startdate 2026-12-01",
                "set exratedate_enddate 2026-12-31", "click btnok");
        Object computed = rate("USD", "EUR", "FX_002").getPkValue();
        // A computed rate opens in VIEW mode only.
        Shell.line(Shell.run("open bd_exrate_tree pk=" + computed), "[show form] bd_exrate_tree (VIEW, pk " + computed);
        List<String> lines = Shell.run("close", "open bd_exrate_tree copy=101");
        // Copying rate 101 keeps the keys but resets both rates to 0.
        assertTrue(lines.contains("[value] excval = 0") && lines.contains("[value] indirectexrate = 0"), lines::toString);
        // The expiry field is shown for table 12 and hidden for table 11, following each table's
        // expiry setting.
        assertTrue(Shell.run("set exctable 12").contains("[visible] expirydate = true"));
        assertTrue(Shell.run("set exctable 11").contains("[visible] expirydate = false"));
        // The expiry date's earliest allowed day follows the effective date.
        assertTrue(Shell.run("set effectdate 2026-12-03").contains("[metadata] expirydate: minDate=2026-12-03"));
    }

    @Test
    void calculationWritesCrossRatesAndNotifiesTheList() {
        List<String> lines = Shell.run("list bd_exrate_tree", "open bd_exrate_calculate", "set exratetable 11",
                "click btnok");
        // Without a start and end date, the calculation fails for missing parameters.
        Shell.line(lines, "[notify error] 计算失败，缺少计算参数");
        lines = Shell.run("open bd_exrate_calculate", "set exratetable 11", "set exratedate_startdate 2026-12-01",
                "set exratedate_enddate 2026-12-31", "click btnok");
        Shell.line(lines, "[close] bd_exrate_calculate");
        Shell.line(lines, "[notify success] 计算成功。");
        // The list behind the form is refreshed and shows four rates, among them the calculated
        // USD/EUR.
        assertTrue(Shell.line(lines, "[list] bd_exrate_tree (4)").contains("USD EUR 0.9220779221"), lines::toString);
        lines = Shell.run("open bd_exrate_calculate", "set exratetable 12", "set exratedate_startdate 2026-12-01",
                "set exratedate_enddate 2026-12-31", "click btnok");
        // Table 12 has no cross-rate setting, so its calculation fails.
        Shell.line(lines, "[notify error] 计算失败，当前汇率表未配置交叉汇率。");
    }

    @Test
    void rateTableFormGuardsExpiryDateAndOpensNewOnSaveAndNew() {
        List<String> lines = Shell.run("open bd_exratetable pk=12");
        // forbidmodifyrate and expirydate are shown only while the config's ratecontrol and
        // expirydate are on, as the second open below shows.
        assertTrue(lines.contains("[visible] forbidmodifyrate = true"), lines::toString);
        lines = Shell.run("set expirydate false");
        // Table 12 already has rates, so expiry dates cannot be turned off and the value is set
        // back.
        Shell.line(lines, "[notify error] 汇率表已存在汇率数据，不能关闭。");
        assertEquals("[value] expirydate = true", lines.get(lines.size() - 1));
        lines = Shell.run("op saveandnew");
        // Save-and-new opens a fresh floating ADDNEW form.
        Shell.line(lines, "[show form] bd_exratetable (ADDNEW, Floating)");
        DynamicObject config = Store.find("bd_exrate_config", 201);
        config.set("ratecontrol", false);
        config.set("expirydate", false);
        Store.save(config);
        lines = Shell.run("open bd_exratetable pk=11");
        assertTrue(lines.contains("[visible] forbidmodifyrate = false") && lines.contains("[visible] expirydate = false"),
                lines::toString);
    }

    @Test
    void crossRateSettingsOpenTheStoredRecord() {
        // With no pk given, the form opens the one stored cross-rate record in EDIT mode.
        Shell.line(Shell.run("open bd_exrate_cross"), "[show form] bd_exrate_cross (EDIT, pk 1615103559727292416");
    }
}
