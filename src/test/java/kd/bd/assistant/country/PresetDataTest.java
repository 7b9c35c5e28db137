/*
 * Jobs 20 to 22: the preset country picker (AdminDivisionPreCountryPlugin), the preset data guide
 * (PresetDataGuidePlugin) and the preset change notice (PresetDataChangeNotifyTask).
 */
package kd.bd.assistant.country;

import static kd.bd.assistant.country.Lines.count;
import static kd.bd.assistant.country.Lines.has;
import static kd.bd.assistant.country.Lines.none;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bd.assistant.Shell;

/**
 * Tests of the preset country picker, the preset guide and the preset change notice task, all
 * through Shell scripts.
 */
class PresetDataTest {

    /**
     * Importing this file adds newer versions, which changes the newest version per source.
     */
    private static final String VERSION = "src/test/resources/country/version_updated.json";
    /**
     * The shell command that runs the notice task once.
     */
    private static final String TASK = "task kd.bd.assistant.task.PresetDataChangeNotifyTask";

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    @Test
    void pickerOffersPresetCountriesAndReturnsTheSource() {
        // The picker offers only cn and us and defaults to cn; OK returns the form id for the
        // chosen country and closes the picker.
        List<String> cn = Shell.run("open bd_admindivision_precountry", "click btnok");
        has(cn, "[combo] country: [cn=中国, us=美国]");
        has(cn, "[value] country = cn");
        // The line is compared whole, so the return holds nothing but the form id.
        assertEquals("[return] bd_admindivision", Shell.line(cn, "[return]"));
        has(cn, "[close] bd_admindivision_precountry");
        has(Shell.run("open bd_admindivision_precountry", "set country us", "click btnok"),
                "[return] bd_admindivision_us");
    }

    @Test
    void pickerSkipsCountryVersionsAndNeedsAChoice() {
        Shell.run("import bd_predata_version " + VERSION);
        // The imported versions add no country to the list; clearing the choice gives a tip, and
        // the picker neither returns nor closes.
        List<String> lines = Shell.run("open bd_admindivision_precountry", "set country null", "click btnok");
        has(lines, "[combo] country: [cn=中国, us=美国]");
        has(lines, "[notify tip] 请选择国家或地区。");
        none(lines, "[return]");
        none(lines, "[close]");
    }

    @Test
    void guideShowsNewestTextAndOpensHistoryOrPresetList() {
        // the older version 702 is already updated: no history
        List<String> country = Shell.run("open bd_predata_guide source=bd_country", "click confirm");
        has(country, "[html] content: 国家/地区预置数据 2026.12 版：请核对后导入。");
        // The preset list opens with the newest version, 701, and the guide closes.
        has(country, "bd_country_preset", "MainNewTabPage", "versionId=701");
        has(country, "[close] bd_predata_guide");
        Shell.run("import bd_predata_version " + VERSION);
        List<String> history = Shell.run("open bd_predata_guide source=bd_country", "click confirm");
        has(history, "[html] content: 国家/地区预置数据 2027.01 版。");
        // Once a newer version exists, the history opens with the timestamp of 2026-12-01 10:00 in
        // local time, as milliseconds, and the guide stays open.
        has(history, "bd_preset_list_history", "Modal",
                "versionTimestamp=" + Timestamp.valueOf("2026-12-01 10:00:00").getTime());
        none(history, "[close]");
    }

    @Test
    void everyDivisionSourceSharesOnePresetList() {
        // Source bd_admindivision_us opens the division preset list with version 704.
        has(Shell.run("open bd_predata_guide source=bd_admindivision_us", "click confirm"),
                "list bd_admindivision_preset", "versionId=704");
    }

    @Test
    void guideTextFollowsTheLanguageAndNeedsASource() {
        Host.settings().put("language", "en_US");
        has(Shell.run("open bd_predata_guide source=bd_country", "close"),
                "[html] content: Country preset data 2026.12.");
        // bd_admindivision has no text in the en_US language, so the content shows null.
        has(Shell.run("open bd_predata_guide source=bd_admindivision", "close"), "[html] content: null");
        // Without a source, confirm opens nothing and the guide stays open.
        List<String> none = Shell.run("open bd_predata_guide", "click confirm");
        none(none, "preset");
        none(none, "[close]");
    }

    @Test
    void noticeSentOncePerSourceThenMarked() {
        List<String> first = Shell.run(TASK, "dump bd_predata_version");
        // One message per source, and the newest version of each, 701 and 703, is marked as sent;
        // a second run sends nothing.
        count(first, "[message center]", 2);
        has(first, "[message center]", "国家/地区预置数据有更新", "formId=bd_country", "tenantid=tenant01");
        has(first, "[message center]", "行政区划预置数据有更新", "formId=bd_admindivision");
        has(first, "bd_predata_version 701 {", "is_send_to_admin=true");
        has(first, "bd_predata_version 703 {", "is_send_to_admin=true");
        none(Shell.run(TASK), "[message center]");
    }

    @Test
    void onlyTheNewestVersionCounts() {
        Shell.run("import bd_predata_version " + VERSION);
        // After the import only the division source gets a message, and 701 stays unmarked because
        // it is no longer the newest country version.
        List<String> lines = Shell.run(TASK, "dump bd_predata_version");
        count(lines, "[message center]", 1);
        has(lines, "[message center]", "行政区划");
        has(lines, "bd_predata_version 701 {", "is_send_to_admin=false");
    }
}
