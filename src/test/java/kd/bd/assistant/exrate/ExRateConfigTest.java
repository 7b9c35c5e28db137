/*
 * The rate configuration form, the sync notice form and the scheduled rate sync, run in the
 * shell against the resource-server replacement, as forms.json joins their plug-ins.
 */
package kd.bd.assistant.exrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import host.Store;
import kd.bd.assistant.Shell;
import kd.bos.dataentity.entity.DynamicObject;

class ExRateConfigTest {

    /**
     * The resource-server replacement. Each test starts a fresh one and stops it afterwards,
     * because the data-source drop-downs, the currency-pair sync and the sync task all call it.
     */
    private HttpServer server;

    @BeforeEach
    void start() throws IOException {
        Shell.reset();
        // Runs after the reset because start writes the server's address and key into the host
        // settings.
        server = ResourceCentre.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** Turns sync on through the notice form and fills one daily FX_001 row for table ERT-01. */
    private static List<String> syncRow() {
        // Setting exratesync opens the notice form, and op donothing confirms it, which shows the
        // sync grid. The trailing 0 of each set is the row index. Notify user 1 by sms is what the
        // scheduled-sync test expects in its message line.
        return Shell.run("set exratesync true", "op donothing", "addrow exratesync_entry",
                "set exratetable 11 0", "set type 0 0", "set datasource FX_001 0", "set starttime 2026-12-01 0",
                "set endtime 2099-12-31 0", "set notifyuser 1 0", "set snotifytype sms 0");
    }

    @Test
    void configOpensTheRecordWithItsDropDownsAndSyncsCurrencyPairs() {
        List<String> lines = Shell.run("open bd_exrate_config");
        // Lines are matched by their start, so only the EDIT mode and the stored record 201 are
        // checked here.
        Shell.line(lines, "[show form] bd_exrate_config (EDIT, pk 201");
        assertTrue(lines.contains("[combo] datasource: [FX_ECB=欧洲央行, FX_REF=参考汇率, FX_001=人民银行中间价]"), lines::toString);
        assertTrue(lines.contains("[combo] snotifytype: [sms=短信, email=邮件]"), lines::toString);
        // On open, the currency-pair and date columns of the first entryentity row are disabled.
        assertTrue(lines.contains("[enable] sourcecur,targetcur,effectivedate[0] = false"), lines::toString);
        // Opening also stores the five currency pairs that the resource server returns, the same
        // five that ResourceCallsTest counts.
        assertEquals(5, Store.all("bd_exrate_currpair").size());
    }

    @Test
    void switchesAreGuarded() {
        DynamicObject table = Store.find("bd_exratetable", 11);
        table.set("forbidmodifyrate", true);
        // Turns on forbidmodifyrate for table 11 in the store, so the later attempt to switch off
        // ratecontrol is refused.
        Store.save(table);
        List<String> lines = Shell.run("open bd_exrate_config", "set indirect_exrate true");
        Shell.line(lines, "[confirm] 确定启用间接汇率？");
        // Cancelling the confirmation puts indirect_exrate back to false.
        assertTrue(Shell.run("confirm Cancel").contains("[value] indirect_exrate = false"));
        lines = Shell.run("set ratecontrol false");
        Shell.line(lines, "[message] 不能执行该操作。 汇率表“基准汇率表”已开启“禁止修改汇率”功能。");
        // The refused switch is set back, so the last printed line restores ratecontrol to true.
        // The expiry-date switch below follows the same rule.
        assertEquals("[value] ratecontrol = true", lines.get(lines.size() - 1));
        lines = Shell.run("set expirydate false");
        Shell.line(lines, "[message] 存在汇率表已“启用失效日期”，无法关闭。 汇率表【预算汇率表】");
        assertEquals("[value] expirydate = true", lines.get(lines.size() - 1));
    }

    @Test
    void syncSwitchShowsTheNoticeWhoseConfirmationShowsTheSyncGrid() {
        List<String> lines = Shell.run("open bd_exrate_config", "set exratesync true");
        // The notice form opens modally in ADDNEW and receives exratesync=true as its parameter.
        Shell.line(lines, "[show form] bd_exratesync_protocol (ADDNEW, Modal) {exratesync=true}");
        // Splitting on the paragraph opening yields one more piece than there are paragraphs, so
        // the minus one counts four indented paragraphs.
        assertEquals(4, Shell.line(lines, "[html] htmlap: ").split("<p style=\"text-indent: 2em\">").length - 1);
        // On the notice form, op donothing acts as the confirmation: it returns true, closes the
        // form and the config then shows the sync grid.
        lines = Shell.run("op donothing");
        assertTrue(lines.contains("[return] true") && lines.contains("[close] bd_exratesync_protocol"), lines::toString);
        assertTrue(lines.contains("[value] showexratesyncentry = true"), lines::toString);
        Shell.run("addrow exratesync_entry");
        // Once the sync grid holds a row, sync can no longer be switched off.
        assertTrue(Shell.run("set exratesync false").contains("[notify tip] “自动同步配置”已存在，不能关闭“外部汇率同步”。"));
    }

    @Test
    void lookupsAreFiltered() {
        // The added precision row is row 1, and currency1 there is set to currency 2.
        Shell.run("open bd_exrate_config", "addrow int_precision_entry", "set currency1 2 1");
        // For that row, the currency2 lookup offers only the four currencies listed, and CNY is
        // not among them.
        assertTrue(Shell.line(Shell.run("f7 currency2 1"), "[list] f7 currency2").endsWith("[USD, EUR, JPY, HKD]"));
        Shell.run("addrow exratesync_entry");
        // The currency-pair lookup needs a data source first. With FX_ECB it lists only EUR/USD,
        // so the pairs are filtered by the row's source.
        Shell.line(Shell.run("f7 currpair 0"), "[notify error] 请先选择数据源。");
        Shell.run("set datasource FX_ECB 0");
        assertTrue(Shell.line(Shell.run("f7 currpair 0"), "[list] f7 currpair").endsWith(": [EUR/USD]"));
    }

    @Test
    void saveValidatesTheGrids() {
        Shell.run("open bd_exrate_config", "addrow int_precision_entry");
        // The new precision row 1 has no currency yet. Messages count rows from one, so the tip
        // names row 2.
        Shell.line(Shell.run("op donothing"), "[notify tip] 请输入第2行币种。");
        Shell.run("set currency1 3 1", "set currency2 1 1", "addrow entryentity", "set sourcecur 2 1",
                "set targetcur 1 1", "set effectivedate 2026-01-01 1");
        // The USD to CNY row dated 2026-01-01 repeats an existing configuration, so the save is
        // refused for row 2.
        Shell.line(Shell.run("op donothing"), "[notify tip] 第2行已存在配置，请检查。");
        syncRow();
        // Adds a second sync rule, type 1, for the same table 11. The message below reads this as
        // a table having both a daily and a month-end rule, which is refused.
        Shell.run("set effectivedate 2026-02-01 1", "addrow exratesync_entry", "set exratetable 11 1", "set type 1 1",
                "set datasource FX_001 1", "set starttime 2026-12-01 1", "set endtime 2099-12-31 1");
        Shell.line(Shell.run("op donothing"), "[notify error] 相同“汇率表”，仅支持维护“每日汇率”或者“月末汇率”一种同步规则，请修改。");
    }

    @Test
    void saveLogsSortsWritesTheAgreementAndSchedulesTheSync() {
        // Adds two entryentity rows. Row 1 targets CNY from 2026-03-01. Row 2 is USD to CNY from
        // 2026-06-01, marked indirect.
        Shell.run("open bd_exrate_config", "addrow entryentity", "set targetcur 1 1", "set effectivedate 2026-03-01 1",
                "addrow entryentity", "set sourcecur 2 2", "set targetcur 1 2", "set effectivedate 2026-06-01 2",
                "set isindirect true 2");
        syncRow();
        List<String> lines = Shell.run("op donothing");
        Shell.line(lines, "[notify success] 保存成功。");
        Shell.line(lines, "[plan] created bos_i18nbd_");
        // The daily rule is planned with a cron for 9:30 every day.
        assertTrue(Shell.line(lines, "[plan] created").contains("cron '0 30 9 * * ?'"), lines::toString);
        DynamicObject config = Store.find("bd_exrate_config", 201);
        // The stored entry order is checked by effective date, which is neither ascending nor the
        // entry order.
        assertEquals("[2026-06-01, 2026-01-01, 2026-03-01]", config.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getDate("effectivedate").toString().substring(0, 10)).collect(Collectors.toList()).toString());
        // After one save there are two operation-log records, one stored agreement and one job.
        assertEquals(2, Store.all("bd_exrate_config_oplog").size());
        assertEquals(1, Store.all("bd_exratesync_guide").size());
        assertEquals(1, Store.all("sch_job").size());
        // Turns the rule into a monthly FX_ECB rule. The new plan runs at 16:10 on the first of
        // each month and carries the time zone checked below.
        lines = Shell.run("set datasource FX_ECB 0", "set type 1 0", "set datasource FX_ECB 0", "op donothing");
        assertTrue(Shell.line(lines, "[plan] created").contains("cron '0 10 16 1 * ?'")
                && Shell.line(lines, "[plan] created").contains("time zone 2002"), lines::toString);
        // After the second save there is still a single schedule record.
        assertEquals(1, Store.all("sch_schedule").size());
    }

    @Test
    void scheduledSyncStoresTodaysRatesSkipsAndMessages() {
        Shell.run("open bd_exrate_config");
        syncRow();
        Shell.run("op donothing");
        // Runs the job that the save created, by its number.
        String job = Store.all("sch_job").get(0).getString("number");
        List<String> lines = Shell.run("task job " + job);
        // ResourceCentre serves three FX_001 rates for today (USD, EUR and HKD). The run reports 3
        // fetched, 2 saved and 1 skipped, sent to user 1 by sms.
        assertTrue(Shell.line(lines, "[message center] to [1]")
                .endsWith("成功。获取3条数据，成功保存2条数据，跳过1条数据。 via sms"), lines::toString);
        // The run leaves exactly one rate whose data source is FX_002.
        assertEquals(1, Store.all("bd_exrate_tree").stream().filter(r -> "FX_002".equals(r.getString("datasource"))).count());
        lines = Shell.run("task job " + job);
        // A second run finds all three of today's rates already handled, so it saves 0 and skips
        // 3.
        assertTrue(Shell.line(lines, "[message center]").contains("成功保存0条数据，跳过3条数据。"), lines::toString);
    }

    @Test
    void emptyDailySyncSchedulesTheRetryAndMissingParametersOnlyLog() {
        // Runs the task class directly with its parameters. FX_REF has no data for today, so user
        // 1 gets the message prefixed with the msg parameter and a retry job is created.
        List<String> lines = Shell.run("task kd.bd.assistant.task.ExrateSyncTask type=0 exratetable=ERT-01 "
                + "datasource=FX_REF notifyuser=1 msg=FX_REF:");
        Shell.line(lines, "[message center] to [1] [自动获取外部汇率任务(null_FX_REF)] FX_REF:未获取到有效数据，进入补偿重试机制。");
        assertEquals("sync_job_retry_001", Store.all("sch_job").get(0).getString("number"));
        // Without exratetable and notifyuser, the task sends no message-centre line.
        assertTrue(Shell.run("task kd.bd.assistant.task.ExrateSyncTask type=0 datasource=FX_001").stream()
                .noneMatch(l -> l.startsWith("[message center]")));
    }
}
