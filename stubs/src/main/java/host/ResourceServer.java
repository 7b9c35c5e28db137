/*
 * Host stand-in: replaces the remote resource centre that PublicResourceUtil calls. A small HTTP
 * server on 127.0.0.1 answering POST /kapi/v2/kdec/kdec_basedata_resource/<name> for the seven
 * names, from a JSON data file. It checks the HMAC-SHA256 signature of body + timestamp + nonce
 * against its key and returns the named list, kept to the items that match the request body.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.login.utils.ShaSignUtils;

public final class ResourceServer {

    private static final String PREFIX = "/kapi/v2/kdec/kdec_basedata_resource/";

    private static final Set<String> NAMES = Set.of("getCnyCurRateList", "getAllExRateGrp",
            "getExRateCurrPairList", "getAdminDivisionLevelList", "getAdminDivisionPresetList",
            "getWorkingPlanList", "getWorkingPlanListDetail");

    /** Plain mapper: decimals stay doubles, so 7.0 is written back as 7.0, never as 7. */
    private static final ObjectMapper JSON = new ObjectMapper();

    private ResourceServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ResourceServer <port> <data.json> [key]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        System.out.println("ResourceServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, String dataPath) throws IOException {
        return start(port, dataPath, null);
    }

    /** Starts the server; a null key means the data file's top-level "key". */
    public static HttpServer start(int port, String dataPath, String key) throws IOException {
        // The data file is read only once, when the server starts. Every answer comes from that
        // snapshot, not from live data as it would from the remote resource centre this replaces,
        // so edits to the file show only after a restart.
        JsonNode data = JSON.readTree(new File(dataPath));
        String signKey = key != null ? key : data.path("key").asText("");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data, signKey);
            } catch (RuntimeException e) {
                send(exchange, 500, result(false, "500", String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, JsonNode data, String key) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        if (!"POST".equals(exchange.getRequestMethod()) || !NAMES.contains(name)) {
            exchange.getRequestBody().readAllBytes();
            send(exchange, 404, result(false, "404", "not found: " + path));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String nonce = exchange.getRequestHeaders().getFirst("signatureNonce");
        String signature = exchange.getRequestHeaders().getFirst("signature");
        if (timestamp == null || nonce == null || signature == null
                || !MessageDigest.isEqual(
                        ShaSignUtils.HMACSHA256StrByKey(body + timestamp + nonce, key).getBytes(StandardCharsets.UTF_8),
                        signature.getBytes(StandardCharsets.UTF_8))) {
            send(exchange, 200, result(false, "401", "signature verification failed"));
            return;
        }
        JsonNode filter;
        try {
            filter = body.isBlank() ? JSON.createObjectNode() : JSON.readTree(body);
        } catch (IOException e) {
            filter = null;
        }
        if (filter == null || !filter.isObject()) {
            send(exchange, 200, result(false, "400", "request body is not a JSON object"));
            return;
        }
        ArrayNode kept = JSON.createArrayNode();
        for (JsonNode item : data.path(name)) {
            if (matches(item, filter)) {
                kept.add(item);
            }
        }
        ObjectNode ok = result(true, "0", "success");
        ok.set("data", kept);
        send(exchange, 200, ok);
    }

    /** group and other keys by string equality; startDate/endDate bound quotationDate. */
    private static boolean matches(JsonNode item, JsonNode filter) {
        Iterator<Map.Entry<String, JsonNode>> fields = filter.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String wanted = field.getValue().asText();
            if ("startDate".equals(field.getKey()) || "endDate".equals(field.getKey())) {
                JsonNode date = item.get("quotationDate");
                if (date == null || date.isNull()) {
                    return false;
                }
                int cmp = date.asText().compareTo(wanted);
                if ("startDate".equals(field.getKey()) ? cmp < 0 : cmp > 0) {
                    return false;
                }
            } else {
                JsonNode value = item.get(field.getKey());
                if (value == null || value.isNull() || !value.asText().equals(wanted)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static ObjectNode result(boolean status, String errorCode, String message) {
        ObjectNode node = JSON.createObjectNode();
        node.put("status", status);
        node.put("errorCode", errorCode);
        node.put("message", message);
        node.putNull("data");
        return node;
    }

    private static void send(HttpExchange exchange, int code, JsonNode answer) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
