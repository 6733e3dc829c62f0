// Stand-in for the device registry's TOP REST gateway, for local runs and tests only.
// JDK only: java stubs/TopGateway.java [data file] (default stubs/registry.txt), on 127.0.0.1:8090.
// It checks the md5 sign, issues random tokens to listed access keys, and looks devices up
// by device_id and enviro_code in the data file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TopGateway {

    private static final Map<String, String> appSecrets = new HashMap<>();
    private static final Set<String> accessKeys = new HashSet<>();
    /** "device_id/enviro_code" -> {product_key, device_name, device_secret} */
    private static final Map<String, String[]> devices = new HashMap<>();
    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : "stubs/registry.txt";
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("app")) {
                appSecrets.put(f[1], f[2]);
            } else if (f[0].equals("access_key")) {
                accessKeys.add(f[1]);
            } else if (f[0].equals("device")) {
                devices.put(f[1] + "/" + f[2], new String[]{f[3], f[4], f[5]});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        server.createContext("/router/rest", TopGateway::handle);
        server.start();
        System.out.println("TopGateway listening on 127.0.0.1:8090 with " + devices.size() + " devices");
    }

    private static void handle(HttpExchange exchange) {
        try {
            Map<String, String> params = new TreeMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String reply = answer(params);
            System.out.println(params.get("method") + " -> " + reply);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static String answer(Map<String, String> params) throws Exception {
        String method = String.valueOf(params.get("method"));
        String secret = appSecrets.get(params.get("app_key"));
        // The sign is always recomputed as md5, whatever sign_method the request carries, whereas
        // the TOP gateway also accepts hmac signing.
        if (secret == null || !sign(params, secret).equals(params.get("sign"))) {
            return "{\"error_response\":{\"code\":25,\"msg\":\"Invalid signature\"}}";
        }
        String model;
        if (method.equals("taobao.wdk.iot.deviceadmin.mqtt.token.get")) {
            if (!accessKeys.contains(params.get("access_key"))) {
                return result(method, null);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            issuedTokens.add(token);
            model = "{\"access_token\":\"" + token + "\"}";
        } else if (method.equals("taobao.wdk.iot.deviceadmin.mqtt.device.getwithtoken")) {
            String[] device = devices.get(params.get("device_id") + "/" + params.get("enviro_code"));
            if (!issuedTokens.contains(params.get("apply_access_token")) || device == null) {
                return result(method, null);
            }
            model = "{\"product_key\":\"" + device[0] + "\",\"device_name\":\"" + device[1]
                    + "\",\"device_secret\":\"" + device[2] + "\"}";
        } else {
            return "{\"error_response\":{\"code\":22,\"msg\":\"Invalid method\"}}";
        }
        return result(method, model);
    }

    /** TOP's reply shape; a null model means "success":false. */
    private static String result(String method, String model) {
        String inner = model == null ? "{\"success\":false}" : "{\"success\":true,\"model\":" + model + "}";
        return "{\"" + method.replaceFirst("^taobao\\.", "").replace('.', '_') + "_response\":{\"result\":" + inner + "}}";
    }

    /** md5(secret + sorted name+value without sign + secret), upper-case hex. */
    private static String sign(Map<String, String> params, String secret) throws Exception {
        StringBuilder content = new StringBuilder(secret);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!entry.getKey().equals("sign")) {
                content.append(entry.getKey()).append(entry.getValue());
            }
        }
        content.append(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
