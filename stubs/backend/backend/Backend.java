/*
 * Stand-in for the app's servers (http://pay.example, http://service.example,
 * http://portal.example): a small HTTP server on 127.0.0.1 that the start and the tests run.
 * start() points the JVM's http.proxyHost/http.proxyPort at it, so the app's URLs stay as they
 * are; the server sees the proxy-form request and answers by its path. Not part of the app.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Backend {

    /** The WeChat app id and merchant id the pay server is set up with. */
    static final String APP_ID = "wx0000000000000000", PARTNER_ID = "1900000001";

    private final HttpServer server;
    private final Map<String, String> clientIds = new ConcurrentHashMap<>();
    private final AtomicInteger orders = new AtomicInteger();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static Backend start() throws IOException {
        return new Backend();
    }

    /** The push client id kept for a uid by getuiuid.php, or null. */
    public String clientIdOf(String uid) {
        return clientIds.get(uid);
    }

    /** The openid that wxlogin.php gives for a login code. */
    public static String openIdFor(String code) {
        return "o" + md5(APP_ID + code).substring(0, 27);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json", body;
        if (path.equals("/wxpay/neworder.php") || path.equals("/wxpay/alipay_order.php")) {
            body = order(path.endsWith("neworder.php"), query);
        } else if (path.equals("/wxpay/wxlogin.php")) {
            String code = query.getOrDefault("code", "");
            body = code.isEmpty() ? "{\"errcode\":40029,\"errmessage\":\"invalid code\"}"
                    : "{\"errcode\":0,\"openid\":\"" + openIdFor(code) + "\"}";
        } else if (path.equals("/wxpay/getuiuid.php")) {
            clientIds.put(query.getOrDefault("suid", ""), query.getOrDefault("gtuid", ""));
            body = "{\"errcode\":0}";
        } else if (path.equals("/app/index.php")) {
            type = "text/html; charset=utf-8";
            body = "<html><head><title>portal</title></head><body>" + query.getOrDefault("do", "index") + "</body></html>";
        } else {
            status = 404;
            type = "text/plain";
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // a WeChat pay order (appid ... sign) or an Alipay order string, for a positive fee
    private String order(boolean wxpay, Map<String, String> query) {
        int fee;
        try {
            fee = Integer.parseInt(query.getOrDefault("fee", ""));
        } catch (NumberFormatException e) {
            fee = 0;
        }
        if (fee <= 0) {
            return "{\"errcode\":1,\"errmessage\":\"invalid fee\"}";
        }
        String orderId = "JY" + System.currentTimeMillis() + orders.incrementAndGet();
        if (!wxpay) {
            String orderStr = "out_trade_no=" + orderId + "&total_amount=" + fee + "&uid=" + query.get("uid");
            return "{\"errcode\":0,\"orderid\":\"" + orderId + "\",\"orderstr\":\"" + orderStr + "\"}";
        }
        String prepayId = "wx" + orderId;
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signed = "appid=" + APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp;
        return "{\"errcode\":0,\"orderid\":\"" + orderId + "\",\"appid\":\"" + APP_ID + "\",\"partnerid\":\"" + PARTNER_ID
                + "\",\"prepayid\":\"" + prepayId + "\",\"package\":\"Sign=WXPay\",\"noncestr\":\"" + nonce
                + "\",\"timestamp\":\"" + timestamp + "\",\"sign\":\"" + md5(signed).toUpperCase() + "\"}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
