/*
 * The resource-centre calls of PublicResourceUtil over HttpUtils against the resource-server
 * replacement: data back when signed as the registered application, and the messages for no
 * registration, a failed status and missing data.
 */
package kd.bd.assistant.exrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import kd.bd.assistant.Shell;
import kd.bd.assistant.plugin.basedata.service.exrate.ExRateGrpService;
import kd.bd.assistant.plugin.util.HttpUtils;
import kd.bd.assistant.plugin.util.PublicResourceUtil;
import kd.bos.exception.KDException;

class ResourceCallsTest {

    private HttpServer server;

    @BeforeEach
    void start() throws IOException {
        Shell.reset();
        server = ResourceCentre.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void everyCallGetsItsDataWhenSigned() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("group", "FX_001");
        body.put("startDate", "2026-11-30");
        body.put("endDate", "2026-11-30");
        // Asks for FX_001 rates on the single day 2026-11-30. The check turns the reply into four
        // rows whose rate is a BigDecimal.
        List<Map<String, Object>> rates = PublicResourceUtil.checkAndFormatResult(PublicResourceUtil.getCnyCurRateList(body));
        assertEquals(4, rates.size());
        assertTrue(rates.get(0).get("rate") instanceof BigDecimal);
        // Three rate groups, the same three that the data-source drop-downs offer.
        assertEquals(3, ExRateGrpService.getNumExRateGrpMap().size());
        assertEquals(5, PublicResourceUtil.checkAndFormatResult(PublicResourceUtil.getExRateCurrPairList()).size());
        assertEquals(3, PublicResourceUtil.checkAndFormatResult(PublicResourceUtil.getAdminDivisionLevelList()).size());
        assertEquals(3, PublicResourceUtil.checkAndFormatResult(PublicResourceUtil.getAdminDivisionPresetList()).size());
        Map<String, Object> year = new HashMap<>();
        year.put("year", "2026");
        // The working-plan calls return the reply as a map, and its data list is counted.
        assertEquals(1, PublicResourceUtil.getWorkingPlanList(year).get("data").size());
        assertEquals(2, PublicResourceUtil.getWorkingPlanListDetail(year).get("data").size());
    }

    @Test
    void noRegisteredApplicationFailsBeforeAnyRequest() {
        // Without the resourceApp setting, the call fails with PublicResourceUtil_001 before any
        // request is made.
        Host.settings().remove("resourceApp");
        KDException e = assertThrows(KDException.class, PublicResourceUtil::getAllExRateGrp);
        assertEquals("PublicResourceUtil_001", e.getErrorCode().getCode());
    }

    @Test
    void aWrongKeyGivesAFailedStatus() {
        // Re-registers the same server with another key, so the server answers with a failed
        // status.
        ResourceCentre.register("http://127.0.0.1:" + server.getAddress().getPort(), "wrong-key");
        KDException rates = assertThrows(KDException.class,
                () -> PublicResourceUtil.checkAndFormatResult(PublicResourceUtil.getAllExRateGrp()));
        // checkAndFormatResult turns the failed status into ExrateSyncTask_002, while the
        // working-plan call fails with its own code, PublicResourceUtil_003.
        assertEquals("ExrateSyncTask_002", rates.getErrorCode().getCode());
        KDException plans = assertThrows(KDException.class, () -> PublicResourceUtil.getWorkingPlanList(new HashMap<>()));
        assertEquals("PublicResourceUtil_003", plans.getErrorCode().getCode());
    }

    @Test
    void resultsWithoutDataAreRefused() throws Exception {
        // A true status without data gives ExrateSyncTask_001. A false status takes its code from
        // errorCode, here 200. An empty reply gives an empty list rather than an exception.
        assertEquals("ExrateSyncTask_001", assertThrows(KDException.class,
                () -> PublicResourceUtil.checkAndFormatResult("{\"status\":true,\"errorCode\":\"0\"}")).getErrorCode().getCode());
        assertEquals("200", assertThrows(KDException.class, () -> PublicResourceUtil.checkAndFormatResult(
                "{\"status\":false,\"errorCode\":\"200\",\"message\":\"no rights\"}")).getErrorCode().getCode());
        assertTrue(PublicResourceUtil.checkAndFormatResult("").isEmpty());
    }

    @Test
    void httpUtilsPostsAndRetriesThenFails() throws IOException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/kapi/v2/kdec/kdec_basedata_resource/getAllExRateGrp";
        // An unsigned post still reaches the server and gets a failed status back.
        assertTrue(HttpUtils.postJson(url, new HashMap<>(), "").contains("\"status\":false"));
        server.stop(0);
        // Once the server has stopped, the retrying post ends in an IOException.
        assertThrows(IOException.class, () -> HttpUtils.postJsonWithRetry(url, new HashMap<>(), ""));
    }
}
