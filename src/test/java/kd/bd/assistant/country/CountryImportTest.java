/*
 * Job 17: the country import (CountryImportPlugin): each rule drops its row with a log line, the
 * good rows are stored.
 */
package kd.bd.assistant.country;

import static kd.bd.assistant.country.Lines.has;
import static kd.bd.assistant.country.Lines.none;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;

/**
 * Tests of the country import, run through the shell's import command, with the rows read from
 * JSON files.
 */
class CountryImportTest {

    /**
     * A path relative to the working directory.
     */
    private static final String DIR = "src/test/resources/country/";

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    @Test
    void overrideNewLogsEachRuleAndStoresGoodRows() {
        // Override-new mode with number as the key field.
        List<String> lines = Shell.run("import bd_country " + DIR + "import_override.json"
                + " importtype=overridenew KeyFields=,number", "dump bd_country");
        has(lines, "[log] row 2: “编码”不能为空。");
        has(lines, "[log] row 3: Mars/Base: 时区不存在。");
        has(lines, "[log] row 4: Pacific/Old: 时区已禁用。");
        has(lines, "[log] row 5: xx_format: 区域格式不存在。");
        has(lines, "[log] row 6: “名称”已存在，请修改。");
        has(lines, "[log] row 7: CN：该数据为预置数据，不能修改。");
        has(lines, "[log] row 8: 该国家/地区已存在行政区划，请先禁用所属行政区划。");
        has(lines, "[log] row 11: old_format: 区域格式已禁用。");
        // 11 rows = 3 saved + 8 failed, the failures being the 8 logged rows 2 to 8 and 11.
        has(lines, "[import] bd_country: 11 rows, 3 saved, 8 failed");
        has(lines, "number=FR", "timezone=Europe/Berlin", "regionalformat=zh_CN_format");
        // Record 303 is updated in place rather than added.
        has(lines, "bd_country 303 {", "twocountrycode=JA");
        // The preset CN record keeps its stored values, since row 7 was refused.
        has(lines, "bd_country 301 {enable=1, number=CN", "issystem=true");
        none(lines, "number=MA");
    }

    @Test
    void overrideNeedsOneMatchAndKeepsTheNumber() {
        // Two imports in one run: the first by number, the second with name as the key field.
        List<String> lines = Shell.run("import bd_country " + DIR + "import_override.json"
                + " importtype=override KeyFields=,number", "import bd_country " + DIR + "import_byname.json"
                + " importtype=override KeyFields=,name", "dump bd_country");
        // In plain override mode a row needs a stored match; rows 1 and 9 of the first file have
        // none.
        has(lines, "[log] row 1: 不存在符合覆盖条件的数据。");
        has(lines, "[log] row 9: 不存在符合覆盖条件的数据。");
        has(lines, "[log] row 1: 不能更新编码。");
        // US is overwritten through its name, and its number stays US, because row 1 of the second
        // file tried to change it.
        has(lines, "bd_country 302 {", "number=US", "twocountrycode=UA");
        none(lines, "JP2");
        none(lines, "masterid");
        none(lines, "formatplanid");
    }

    @Test
    void newImportSkipsOverrideAndPresetChecks() {
        // New mode saves all 3 rows and logs nothing.
        List<String> lines = Shell.run("import bd_country " + DIR + "import_new.json importtype=new",
                "dump bd_country");
        has(lines, "[import] bd_country: 3 rows, 3 saved, 0 failed");
        has(lines, "number=IT", "enable=0");
        none(lines, "[log]");
    }
}
