/*
 * Job 14: the country configuration form bd_country_config (CountryConfigPlugin).
 */
package kd.bd.assistant.country;

import static kd.bd.assistant.country.Lines.has;
import static kd.bd.assistant.country.Lines.none;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;

/**
 * Tests of the country configuration form, whose rows are saved by the donothing operation.
 */
class CountryConfigTest {

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    @Test
    void savesCheckedRowsAndLocksStoredOnes() {
        List<String> opened = Shell.run("open bd_country_config");
        // The stored row 0 is locked, while a newly added row is editable.
        has(opened, "[enable] country[0] = false");
        List<String> empty = Shell.run("addrow entryentity", "op donothing");
        has(empty, "[enable] country[1] = true");
        // The empty country is reported for row 2, the added row, and the operation is cancelled.
        has(empty, "[notify tip] 第2行国家编码不能为空。");
        has(empty, "[cancel] donothing");
        // Country 301 is already configured, so nothing is saved.
        List<String> repeated = Shell.run("set country 301 1", "op donothing");
        has(repeated, "[notify tip] CN-中国: 配置已存在。");
        none(repeated, "保存成功");
        // After the save row 1 is locked, and a newly added row 2 stays editable; record 401 holds
        // CN and US.
        List<String> saved = Shell.run("set country 302 1", "op donothing", "addrow entryentity",
                "dump bd_country_config");
        has(saved, "[notify success] 保存成功。");
        has(saved, "[enable] country[1] = false");
        has(saved, "[enable] country[2] = true");
        has(saved, "bd_country_config 401 {entryentity=[{country=CN}, {country=US}]}");
    }

    @Test
    void withoutRecordTheFirstSaveCreatesIt() {
        // Record 401 is deleted first, so no configuration record exists.
        Shell.run("list bd_country_config", "select 401", "op delete", "close");
        List<String> lines = Shell.run("open bd_country_config", "addrow entryentity", "set country 303 0",
                "op donothing", "dump bd_country_config", "close", "open bd_country_config");
        // Without a record even row 0 starts editable.
        has(lines, "[enable] country[0] = true");
        has(lines, "[notify success] 保存成功。");
        has(lines, "{entryentity=[{country=JP}]}");
        none(lines, "bd_country_config 401");
        // Only the lines after the form was closed and reopened are checked, so the locked row 0
        // belongs to the record created by the first save.
        has(lines.subList(lines.indexOf(has(lines, "[close] bd_country_config")), lines.size()),
                "[enable] country[0] = false");
    }
}
