/*
 * SyncPlanUtil: the sync jobs and plans of the rate configuration's sync entries, and the retry
 * plan of the daily sync.
 */
package kd.bd.assistant.core;

import static kd.bd.assistant.core.Fx.eq;
import static kd.bd.assistant.core.Fx.save;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.Shell;
import kd.bd.assistant.plugin.util.SyncPlanUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Tests of SyncPlanUtil. createSyncPlan and updateSyncPlan keep one sch_job and one sch_schedule
 * per exratesync_entry row, each numbered "bos_i18nbd_" plus the row's pk, and createPlan builds
 * the retry job and plan under fixed numbers.
 */
class SyncPlanUtilTest {

    @BeforeEach
    void reset() {
        Shell.reset();
    }

    /**
     * Saves a currency pair and returns its pk, which is what an entry's currpair list holds.
     */
    private static Object pair(String number) {
        DynamicObject pair = BusinessDataServiceHelper.newDynamicObject("bd_exrate_currpair");
        pair.set("number", number);
        return save(pair).getPkValue();
    }

    /**
     * Every entry gets the same table, source, type, window and notify type, so only cron and
     * pairs tell them apart; the row exists only in memory until the config is saved.
     */
    private static void entry(DynamicObject config, String cron, Object... pairs) {
        DynamicObject entry = config.getDynamicObjectCollection("exratesync_entry").addNew();
        entry.set("exratetable", 11L);
        entry.set("datasource", "FX_001");
        entry.set("type", "0");
        entry.set("cron", cron);
        entry.set("starttime", "2026-12-01");
        entry.set("endtime", "2027-12-31");
        entry.set("snotifytype", "sysnotice");
        entry.set("currpair", List.of(pairs));
    }

    private static DynamicObject config() {
        // Loads configuration 201 again on each call, so rows read after a save carry their pks.
        return BusinessDataServiceHelper.loadSingle(201L, "bd_exrate_config");
    }

    /** The sync entries of the stored rate configuration. */
    private static List<DynamicObject> entries() {
        return config().getDynamicObjectCollection("exratesync_entry");
    }

    private static DynamicObject job(String number) {
        return Fx.one("sch_job", eq("number", number));
    }

    private static DynamicObject plan(String number) {
        return Fx.one("sch_schedule", eq("number", number));
    }

    @Test
    void createsAJobAndAPlanPerEntry() {
        DynamicObject config = config();
        entry(config, "0 0 10 * * ?", pair("USD/CNY"));
        save(config);
        // Rows are read back after the save because the job and plan numbers are built from the
        // row pk.
        DynamicObject entry = entries().get(0);
        SyncPlanUtil.createSyncPlan(List.of(entry));

        String number = "bos_i18nbd_" + entry.getPkValue();
        DynamicObject job = job(number);
        assertEquals("kd.bd.assistant.task.ExrateSyncTask", job.getString("taskclassname"));
        Map<?, ?> params = SerializationUtils.fromJsonString(job.getString("params"), Map.class);
        // The job parameters hold the table's number rather than pk 11, and the pair's number
        // rather than its pk.
        assertEquals("ERT-01", params.get("exratetable"));
        assertEquals(List.of("USD/CNY"), params.get("currpair"));
        assertEquals("sysnotice", params.get("notifyType"));
        // The notify user is expected to be 1, although entry() sets none.
        assertEquals(1, ((Number) params.get("notifyuser")).intValue());
        DynamicObject plan = plan(number);
        assertEquals("0 0 10 * * ?", plan.getString("plan"));
        // The plan keeps the entry's cron unchanged and points to the job of the same number.
        assertEquals(job.getPkValue(), plan.getDynamicObject("job").getPkValue());
    }

    @Test
    void updateRebuildsChangedAndNewEntriesAndDropsRemovedOnes() {
        DynamicObject config = config();
        // Row 0 stays as it is, row 1 gets a new cron, row 2 is removed and row 3 gets a new
        // notify user, and then a fifth row is added.
        entry(config, "0 0 10 * * ?", pair("USD/CNY"));
        entry(config, "0 0 11 * * ?");
        entry(config, "0 0 12 * * ?");
        entry(config, "0 0 14 * * ?");
        save(config);
        List<DynamicObject> old = entries();
        SyncPlanUtil.createSyncPlan(old);
        // The numbers are taken from the old rows before any change, so they still name the jobs
        // and plans made for them.
        String kept = "bos_i18nbd_" + old.get(0).getPkValue();
        String changed = "bos_i18nbd_" + old.get(1).getPkValue();
        String removed = "bos_i18nbd_" + old.get(2).getPkValue();
        String newUser = "bos_i18nbd_" + old.get(3).getPkValue();
        // The kept entry's plan pk is noted to show later that its plan was not rebuilt.
        Object keptPlan = plan(kept).getPkValue();

        config = config();
        List<DynamicObject> rows = config.getDynamicObjectCollection("exratesync_entry");
        rows.get(1).set("cron", "0 30 11 * * ?");
        // Row 3 is changed before row 2 is removed; after the removal index 3 would not exist
        // until the new row is added.
        rows.get(3).set("notifyuser", 2L);
        rows.remove(2);
        entry(config, "0 0 13 * * ?");
        save(config);
        List<DynamicObject> now = entries();
        SyncPlanUtil.updateSyncPlan(old, now);

        assertEquals(keptPlan, plan(kept).getPkValue());
        assertEquals("0 30 11 * * ?", plan(changed).getString("plan"));
        // The removed entry loses both its job and its plan.
        assertNull(job(removed));
        assertNull(plan(removed));
        Map<?, ?> params = SerializationUtils.fromJsonString(job(newUser).getString("params"), Map.class);
        assertEquals(2, ((Number) params.get("notifyuser")).intValue());
        // After the removal the rows are kept, changed, newUser and the new one, so index 3 is the
        // added entry.
        assertEquals("0 0 13 * * ?", plan("bos_i18nbd_" + now.get(3).getPkValue()).getString("plan"));
        // 4 = 4 old entries − 1 removed + 1 added, for both jobs and plans.
        assertEquals(4, Fx.load("sch_job").length);
        assertEquals(4, Fx.load("sch_schedule").length);
    }

    @Test
    void retryPlanStartsAt940AndStepsOnFromAfter915() {
        // The clock is read before createPlan; before 9:15 only the job is expected, with no plan.
        boolean early = LocalTime.now().isBefore(LocalTime.of(9, 15));
        // The map is copied into a HashMap because createPlan removes notifyType from it, and
        // Map.of's map would throw UnsupportedOperationException on remove.
        Map<String, Object> params = new HashMap<>(Map.of("type", "0", "exratetable", "ERT-01",
                "datasource", "FX_001", "notifyType", "sysnotice", "notifyuser", 1L));
        SyncPlanUtil.createPlan(params);
        assertFalse(params.containsKey("notifyType"));
        DynamicObject job = job("sync_job_retry_001");
        assertEquals("kd.bd.assistant.task.ExrateSyncTask", job.getString("taskclassname"));
        if (early) {
            assertNull(plan("sync_plan_retry_001"));
            return;
        }
        LocalDate today = LocalDate.now();
        // Cron fields after second, minute and hour: day of month, month, "?" for day of week, and
        // year, for example "3 3 ? 2027" on 3 March 2027.
        String date = today.getDayOfMonth() + " " + today.getMonthValue() + " ? " + today.getYear();
        assertEquals("0 40 9 " + date, plan("sync_plan_retry_001").getString("plan"));
        // A second call moves the same plan forward by ten minutes, to 9:50, keeps it linked to
        // the same job, and creates no second plan or job.
        SyncPlanUtil.createPlan(params);
        DynamicObject plan = plan("sync_plan_retry_001");
        assertEquals("0 50 9 " + date, plan.getString("plan"));
        assertEquals(job("sync_job_retry_001").getPkValue(), plan.getDynamicObject("job").getPkValue());
        assertEquals(1, Fx.load("sch_schedule").length);
        assertEquals(1, Fx.load("sch_job").length);
    }
}
