/*
 * Test helper: the resource-server replacement on a free port, serving stubs/data/resource.json
 * with today's FX_001 rates replaced by three of its own (the daily sync asks for today), and
 * registered in the settings.
 */
package kd.bd.assistant.exrate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import host.Host;
import host.ResourceServer;

public final class ResourceCentre {

    private ResourceCentre() {
    }

    /** Starts the server and registers it as the resource application; stop it after the test. */
    public static HttpServer start() throws IOException {
        ObjectMapper json = new ObjectMapper();
        ObjectNode data = (ObjectNode) json.readTree(new File("stubs/data/resource.json"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ArrayNode rates = (ArrayNode) data.get("getCnyCurRateList");
        for (int i = rates.size() - 1; i >= 0; i--) {
            if (today.equals(rates.get(i).get("quotationDate").asText())) {
                rates.remove(i);
            }
        }
        rates.addObject().put("group", "FX_001").put("originalCur", "USD").put("targetCur", "CNY")
                .put("rate", 7.2001).put("quotationDate", today);
        rates.addObject().put("group", "FX_001").put("originalCur", "EUR").put("targetCur", "CNY")
                .put("rate", 7.8002).put("quotationDate", today);
        rates.addObject().put("group", "FX_001").put("originalCur", "HKD").put("targetCur", "CNY")
                .put("rate", 0.9201).put("quotationDate", today);
        File file = Files.createTempFile("resource", ".json").toFile();
        file.deleteOnExit();
        json.writeValue(file, data);
        HttpServer server = ResourceServer.start(0, file.getPath());
        register("http://127.0.0.1:" + server.getAddress().getPort(), "res-key-123");
        return server;
    }

    /** Registers a resource application at the address with the key. */
    @SuppressWarnings("unchecked")
    public static void register(String url, String key) {
        Map<String, Object> app = new HashMap<>((Map<String, Object>) Host.setting("resourceApp"));
        app.put("targeturl", url);
        app.put("publickey", key);
        Host.settings().put("resourceApp", app);
    }
}
