/*
 * Job 16: the country form bd_country (CountryEditPagePlugin): preset flag locked on preset
 * records, copies saved as not preset, duplicate names among enabled countries refused.
 */
package kd.bd.assistant.country;

import static kd.bd.assistant.country.Lines.has;
import static kd.bd.assistant.country.Lines.none;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;

class CountryEditTest {

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    @Test
    void presetLockedCopyNotPresetDuplicateNameRefused() {
        has(Shell.run("open bd_country pk=301", "close"), "[enable] issystem = false");
        List<String> duplicate = Shell.run("open bd_country copy=301", "set number CN2", "op save");
        has(duplicate, "[notify error] “名称”已存在，请修改。");
        has(duplicate, "[cancel] save");
        List<String> saved = Shell.run("set name 中华", "op save", "dump bd_country");
        has(saved, "[result] save: success");
        has(saved, "number=CN2, name=中华", "issystem=false");
    }

    @Test
    void editChecksOnlyOtherEnabledRecords() {
        List<String> plain = Shell.run("open bd_country pk=303", "set name 美国", "op save");
        none(plain, "issystem = false");
        has(plain, "[notify error] “名称”已存在，请修改。");
        // only a disabled country has this name
        has(Shell.run("set name 德国", "op save"), "[result] save: success");
        // a disabled record keeps the name an enabled country has
        has(Shell.run("close", "open bd_country pk=305", "op save"), "[result] save: success");
    }

    @Test
    void newRecordClashesOnlyWithEnabledNames() {
        List<String> lines = Shell.run("open bd_country", "set number DE2", "set name 德国", "op save");
        has(lines, "[result] save: success");
        none(lines, "已存在");
    }
}
