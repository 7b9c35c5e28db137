/*
 * The currency list's sort button and the currency sort form, run in the shell.
 */
package kd.bd.assistant.exrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Query;
import kd.bd.assistant.Shell;

/**
 * Each test starts from a fresh shell, then drives the currency list and its modal sort form by
 * shell commands and checks the printed effect lines.
 */
class CurrencyTest {

    @BeforeEach
    void reset() {
        // Resets the shell before every test so that one test's data and user settings cannot leak
        // into the next.
        Shell.reset();
    }

    @Test
    void sortButtonNeedsThePermission() {
        // The default user may sort, so the button opens the sort form. Once userId is set to 2,
        // the same click gives a permission error and the item click is cancelled.
        Shell.line(Shell.run("list bd_currency", "item tblsort"), "[show form] bd_currency_sort (ADDNEW, Modal)");
        Host.settings().put("userId", 2);
        List<String> lines = Shell.run("list bd_currency", "item tblsort");
        Shell.line(lines, "[notify error] 无“币种”的“排序”权限，请联系管理员。");
        Shell.line(lines, "[cancel] item tblsort");
    }

    @Test
    void sortFormMovesTheSelectionAndSavesSortCodes() {
        Shell.run("list bd_currency", "item tblsort");
        // With no row selected, moving up only gives a tip asking the user to select a currency
        // first.
        Shell.line(Shell.run("item tbl_up"), "[notify tip] 请先选择需要移动的币种。");
        assertTrue(Shell.run("select 1,3", "item tbl_down").contains(
                "[value] currencyentry = [{number=CNY}, {number=EUR}, {number=USD}, {number=HKD}, {number=JPY}]"));
        // Through the stub's move, the selection after moving down is rows 4 and 2, so tbl_up
        // gives CNY, USD, EUR, JPY, HKD. Moving row 3 to the top and then row 0 to the bottom
        // gives CNY, USD, EUR, HKD, JPY, the order that btnok saves as sort codes 000 to 004.
        Shell.run("item tbl_up", "select 3", "item tbl_top", "select 0", "item tbl_bottom");
        List<String> lines = Shell.run("click btnok");
        Shell.line(lines, "[list] bd_currency (5)");
        Shell.line(lines, "[close] bd_currency_sort");
        assertEquals("[CNY=000, USD=001, EUR=002, HKD=003, JPY=004]", Query.records("bd_currency", null, "sortcode asc", 0)
                .stream().map(c -> c.getString("number") + "=" + c.getString("sortcode")).collect(Collectors.toList())
                .toString());
    }
}
