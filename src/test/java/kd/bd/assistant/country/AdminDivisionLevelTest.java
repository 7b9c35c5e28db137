/*
 * Jobs 18 and 19: the division level form (AdminDivisionLevelEditPagePlugin) and its tree list
 * (AdminDivisionLevelTreeListView).
 */
package kd.bd.assistant.country;

import static kd.bd.assistant.country.Lines.ROOT;
import static kd.bd.assistant.country.Lines.has;
import static kd.bd.assistant.country.Lines.none;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;
import kd.bos.dlock.DLock;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * Drives the division-level form and its tree list through Shell scripts, and checks the printed
 * lines with has and none.
 */
class AdminDivisionLevelTest {

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /**
     * Opens the level list and expands the root node of the country tree, the starting point of
     * most tests.
     */
    private static List<String> expanded() {
        return Shell.run("list bd_admindivisionlevel", "tree expand " + ROOT);
    }

    @Test
    void newProposesNextFreeLevelRefusesUsedOneAndRefreshesList() {
        expanded();
        List<String> proposed = Shell.run("new");
        has(proposed, "[value] country = CN");
        // CN already has levels 1 and 2, so 3 is proposed.
        has(proposed, "[value] LEVEL = 3");
        List<String> used = Shell.run("set level 2", "op save");
        // Level 2 is taken, so the save is refused and cancelled.
        has(used, "[notify error] 行政级次已存在。");
        has(used, "[cancel] save");
        List<String> saved = Shell.run("set level 3", "set name 县", "op save", "close");
        has(saved, "[result] save: success");
        // The list reloads with the new CN level 3 as its third row.
        has(saved, "[list] bd_admindivisionlevel (3)", "CN 3 县");
        // US has levels 1 and 3: the gap is proposed
        has(Shell.run("tree click 302 " + ROOT, "new"), "[value] LEVEL = 2");
    }

    @Test
    void levelProposalWithoutOrBeforeFirstLevel() {
        // Country 303 has no levels yet, so level 1 is proposed.
        has(Shell.run("open bd_admindivisionlevel id=303"), "[value] LEVEL = 1");
        Shell.run("set level 3", "op save", "close", "open bd_admindivisionlevel id=303", "set level 2",
                "op save", "close");
        // levels 2 and 3: no gap between them, level 1 is free
        has(Shell.run("open bd_admindivisionlevel id=303"), "[value] LEVEL = 1");
        // Without a country id the form sets no values.
        List<String> none = Shell.run("close", "open bd_admindivisionlevel");
        none(none, "[value]");
    }

    @Test
    void theLevelLockIsHeldUntilTheSaveHasRun() {
        // US level 2 is free, since US has levels 1 and 3.
        Shell.run("open bd_admindivisionlevel id=302", "set level 2", "set name 郡");
        List<Boolean> takenDuringSave = new ArrayList<>();
        // An added plugin records, inside afterDoOperation, whether another thread could take the
        // lock at that point.
        FormView.current().getPlugins().add(0, new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs args) {
                takenDuringSave.add(takenElsewhere());
            }
        });
        has(Shell.run("op save"), "[result] save: success");
        // The lock is still held while afterDoOperation runs, and it is free again once the save
        // has finished.
        assertEquals(List.of(false), takenDuringSave);
        assertTrue(takenElsewhere());
    }

    /** Whether a second user's save of US level 2, on another thread, gets the level lock. */
    private static boolean takenElsewhere() {
        // tryLock runs on another thread, so the test's own thread does not count as the holder;
        // the lock is released again before returning.
        return CompletableFuture.supplyAsync(() -> {
            DLock lock = DLock.create("bos/adminDivisionLevel/save3022");
            boolean taken = lock.tryLock();
            lock.unlock();
            return taken;
        }).join();
    }

    @Test
    void editKeepsItsOwnLevel() {
        // Saving record 502 unchanged passes because its own level does not clash; level 1 belongs
        // to 501.
        List<String> lines = Shell.run("open bd_admindivisionlevel pk=502", "op save", "set level 1", "op save");
        has(lines, "[result] save: success");
        has(lines, "[notify error] 行政级次已存在。");
    }

    @Test
    void treeLoadsEnabledCountriesFiltersAndSearches() {
        List<String> opened = expanded();
        has(opened, "[tree] node " + ROOT);
        // Only enabled countries appear, in the order 301, 303, 302.
        has(opened, "[tree] nodes [301 中国, 303 日本, 302 美国]");
        has(opened, "[list] bd_admindivisionlevel (2): 501 CN 1 省; 502 CN 2 市");
        has(Shell.run("tree click 302 " + ROOT), "[list] bd_admindivisionlevel (2): 503 US 1 州; 504 US 3 县");
        // Each search for 国 moves to the next matching node, 301 and then 302; 303 (日本) does not
        // contain it. After the last match a tip is shown and the focus stays on 302, and the next
        // search wraps back to 301.
        has(Shell.run("tree search 国"), "[tree] focus 301");
        has(Shell.run("tree search 国"), "[tree] focus 302");
        List<String> end = Shell.run("tree search 国");
        has(end, "[notify tip] 已检索至最后一项。");
        has(end, "[tree] focus 302");
        has(Shell.run("tree search 国"), "[tree] focus 301");
    }

    @Test
    void searchWithoutMatchOrTextAndRootClick() {
        expanded();
        List<String> nothing = Shell.run("tree search 无");
        // A search without a match moves no focus and does not reload the list.
        none(nothing, "[tree] focus");
        none(nothing, "[list]");
        List<String> all = Shell.run("tree search \"\"");
        // An empty search text focuses the root and lists the levels of every country (4).
        has(all, "[tree] focus " + ROOT);
        has(all, "[list] bd_admindivisionlevel (4)");
    }

    @Test
    void expandingAgainDropsDisabledCountriesWithoutClicking() {
        expanded();
        // Country 303 is disabled through its own form.
        Shell.run("open bd_country pk=303", "set enable 0", "op save", "close");
        List<String> lines = Shell.run("tree expand " + ROOT);
        // Expanding again removes node 303 from the tree without reloading the list.
        has(lines, "[tree] nodes [301 中国, 302 美国]");
        has(lines, "[tree] delete [303]");
        none(lines, "[list]");
    }
}
