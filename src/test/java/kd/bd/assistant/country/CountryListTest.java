/*
 * Job 15: the country list (CountryListPlugin): preset-data buttons behind the update right,
 * enable dropping rows whose name an enabled country has, delete dropping preset rows.
 */
package kd.bd.assistant.country;

import static kd.bd.assistant.country.Lines.count;
import static kd.bd.assistant.country.Lines.has;
import static kd.bd.assistant.country.Lines.none;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bd.assistant.Shell;

/**
 * Tests of the country list. Every test starts on the list, opened right after the reset.
 */
class CountryListTest {

    @BeforeEach
    void reset() {
        Shell.reset();
        Shell.run("list bd_country");
    }

    @Test
    void presetButtonsAndFilteredEnableAndDelete() {
        // tblpreset opens the preset guide as a modal, which is closed before the update log opens
        // in a new tab.
        List<String> guide = Shell.run("item tblpreset", "close", "item btn_update_log");
        has(guide, "bd_predata_guide", "Modal", "source=bd_country");
        has(guide, "[html] content: 国家/地区预置数据 2026.12 版");
        has(guide, "bd_preset_version_log", "MainNewTabPage", "source=bd_country");
        List<String> notify = Shell.run("item btn_enable_notify");
        // Enabling the notice shows the disable button and the notice panel.
        has(notify, "[visible] btn_disable_notify = true");
        has(notify, "[visible] presetnotifyflexpanel = true");
        has(notify, "[notify success] 更新通知已启用。");
        has(Shell.run("item btn_disable_notify"), "[notify success] 更新通知已禁用。");

        List<String> enabled = Shell.run("select 303 305", "op enable", "dump bd_country");
        // Of 303 and 305 only 303 is enabled; 305 is refused because an enabled country has its
        // name, and it stays disabled.
        has(enabled, "[result] enable", "2 bills", "done [303]", "CN-OLD:：该国家已存在，不能启用。");
        has(enabled, "bd_country 305 {enable=0");
        List<String> deleted = Shell.run("select 301 303", "op delete", "dump bd_country");
        // The preset 301 is refused and kept, and 303 is deleted.
        has(deleted, "[result] delete", "2 bills", "done [303]", "CN：此数据为厂商预置数据，不能删除。");
        has(deleted, "bd_country 301 ");
        none(deleted, "bd_country 303 ");
    }

    @Test
    void withoutTheUpdateRightEveryPresetButtonOnlyErrs() {
        // User 2 lacks the update right, so each of the 4 buttons only shows the error, and no
        // form opens and no visibility changes.
        Host.settings().put("userId", 2);
        List<String> lines = Shell.run("item tblpreset", "item btn_update_log", "item btn_enable_notify",
                "item btn_disable_notify");
        count(lines, "[notify error] 没有更新权限，请联系管理员。", 4);
        none(lines, "[show form]");
        none(lines, "[visible]");
    }

    @Test
    void theNotifyChoiceIsKeptForTheNextOpening() {
        List<String> lines = Shell.run("item btn_enable_notify", "close", "list bd_country");
        // Only the lines printed after closing are checked, so the buttons' state comes from the
        // reopened list.
        List<String> reopened = lines.subList(lines.indexOf(has(lines, "[close] bd_country")), lines.size());
        has(reopened, "[visible] btn_enable_notify = false");
        has(reopened, "[visible] btn_disable_notify = true");
    }

    @Test
    void enableWithoutSelectionIsRefusedWithoutEarlierErrors() {
        // A first enable leaves a refusal for 305.
        Shell.run("select 305", "op enable");
        // An empty selection is refused, and the earlier refusal of 305 is not repeated.
        List<String> lines = Shell.run("select", "op enable");
        has(lines, "[cancel] enable: 请选择要执行的数据。");
        none(lines, "该国家已存在");
    }

    @Test
    void rowsWithoutClashPassUntouched() {
        // 304 has no clashing name and 303 is not preset, so both operations go through with no
        // refusal.
        List<String> lines = Shell.run("select 304", "op enable", "select 303", "op delete");
        has(lines, "[result] enable", "done [304]");
        has(lines, "[result] delete", "done [303]");
        none(lines, "不能");
    }
}
