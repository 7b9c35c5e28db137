/*
 * The rate list and the rate import and export, run in the shell as forms.json joins their
 * plug-ins: the list plug-in, the import plug-in and the form plug-in's afterImportData.
 */
package kd.bd.assistant.exrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import host.Store;
import kd.bd.assistant.Shell;
import kd.bos.dataentity.entity.DynamicObject;

class ExRateListImportTest {

    /**
     * A temporary folder that JUnit creates for each test to hold the export file.
     */
    @TempDir
    File folder;

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /**
     * Switches expiry dates off in stored config 201 directly, without the form, so the next list
     * or export reads the new setting.
     */
    private static void expiryDatesOff() {
        DynamicObject config = Store.find("bd_exrate_config", 201);
        config.set("expirydate", false);
        Store.save(config);
    }

    @Test
    void importDropsBadRowsAndStoresTheRestWithTheOtherRateDerived() {
        // Imports in importtype=new mode from the JSON rows under src/test/resources.
        List<String> lines = Shell.run("import bd_exrate_tree src/test/resources/rates-import.json importtype=new");
        assertTrue(Shell.line(lines, "[import] override fields").startsWith("[import] override fields [exctable=汇率表,"));
        // One reason per failing row, each expected as its own [log] line.
        String[] failures = {"row 2: 不能同时输入直接汇率和间接汇率。", "row 3: 直接汇率值应为数字，请检查。",
            "row 4: 直接汇率值不应为0，请检查。", "row 5: 请输入汇率表。", "row 6: 原币与目标币相同，汇率值应为1，请检查。",
            "row 7: 汇率精度为4，请修改。", "row 8: ERT-02汇率表已启用失效日期，请填写失效日期。",
            "row 9: “USD”/“CNY”在生效期内的汇率已存在，请修改。", "row 10: ERT-01汇率表未启用失效日期，不能填写失效日期。"};
        for (String failure : failures) {
            assertTrue(lines.contains("[log] " + failure), failure + " in " + lines);
        }
        // Of 11 rows, 9 fail for the reasons above and 2 are saved.
        Shell.line(lines, "[import] bd_exrate_tree: 11 rows, 2 saved, 9 failed");
        DynamicObject eur = Store.all("bd_exrate_tree").stream()
                .filter(r -> "2027-02-01".equals(r.getDate("effectdate").toString().substring(0, 10))).findFirst().orElseThrow();
        // The row dated 2027-02-01 is saved with direct rate 8 and its expiry moved to the end of
        // 2027-02-28.
        assertEquals(0, eur.getBigDecimal("excval").compareTo(new java.math.BigDecimal(8)));
        assertEquals("2027-02-28 23:59:59.0", eur.getDate("expirydate").toString());
    }

    @Test
    void importLogsRowsWithBadDatesOrUnknownCurrenciesAndGoesOn() {
        List<String> lines = Shell.run("import bd_exrate_tree src/test/resources/rates-import-mistakes.json importtype=new");
        // A bad date is reported by its field. An original currency is refused when no enabled
        // currency has its number, which here includes HKD.
        String[] failures = {"row 2: 生效日期格式错误，请检查。", "row 3: 失效日期格式错误。",
            "row 4: 原币 (orgcur): no enabled bd_currency with number XXX",
            "row 5: 原币 (orgcur): no enabled bd_currency with number HKD"};
        for (String failure : failures) {
            assertTrue(lines.contains("[log] " + failure), failure + " in " + lines);
        }
        Shell.line(lines, "[import] bd_exrate_tree: 6 rows, 2 saved, 4 failed");
        // After the import, five rate records are stored.
        assertEquals(5, Store.all("bd_exrate_tree").size());
        // The saved JPY row gets its indirect rate derived to ten decimal places.
        assertTrue(Store.all("bd_exrate_tree").stream().anyMatch(r -> "JPY".equals(r.getDynamicObject("orgcur").getString("number"))
                && r.getBigDecimal("indirectexrate").compareTo(new java.math.BigDecimal("21.5053763441")) == 0));
    }

    @Test
    void listSwitchesToTheLayoutAndRefusesNewOnTheRoot() {
        List<String> lines = Shell.run("list bd_exrate_tree");
        // With expiry dates on, the list switches its bill form to bd_exrate_layout.
        Shell.line(lines, "[show form] list bd_exrate_tree, bill form bd_exrate_layout");
        assertTrue(lines.contains("[visible] iscontainlower = false"), lines::toString);
        lines = Shell.run("new");
        // New on the tree root needs a rate table, so it is refused and cancelled.
        Shell.line(lines, "[notify error] 请选择汇率表后再进行操作。");
        Shell.line(lines, "[cancel] new");
        Shell.run("close");
        expiryDatesOff();
        // An exact match: with expiry dates off, the list opens without switching to the layout.
        assertTrue(Shell.run("list bd_exrate_tree").contains("[show form] list bd_exrate_tree"));
    }

    @Test
    void listOffersTheRateGroupsAsDataSources() throws IOException {
        // The data-source drop-down is built from the resource server's rate groups. The finally
        // block stops the server even when the assertion fails.
        HttpServer server = ResourceCentre.start();
        try {
            assertTrue(Shell.run("list bd_exrate_tree")
                    .contains("[combo] datasource: [FX_ECB=欧洲央行, FX_REF=参考汇率, FX_001=人民银行中间价]"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void exportHidesTheExpiryDateWhenTheConfigTurnsItOff() {
        String file = new File(folder, "rates.xlsx").getPath();
        List<String> lines = Shell.run("list bd_exrate_tree", "export bd_exrate_tree " + file);
        // While expiry dates are on, no column is hidden in the export.
        assertTrue(lines.contains("[list] exported " + file + ", hidden columns []"), lines::toString);
        expiryDatesOff();
        lines = Shell.run("export bd_exrate_tree " + file);
        // With expiry dates off, the export lists the expiry column with the features value shown
        // and then hides that column.
        assertTrue(Shell.line(lines, "[list] export bd_exrate_tree").contains("失效日期 (features 193)"), lines::toString);
        assertTrue(lines.contains("[list] exported " + file + ", hidden columns [失效日期]"), lines::toString);
    }
}
