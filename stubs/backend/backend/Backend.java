/*
 * Stand-in for the app's servers (pay.example, service.example, portal.example): a small HTTP
 * server on 127.0.0.1 that the start and the tests run, and the same handler over HTTPS with a
 * self-signed certificate made by keytool. start() points the JVM's http.proxyHost/http.proxyPort
 * at the first and https.proxyHost/https.proxyPort at a CONNECT tunnel to the second, and has
 * HttpsURLConnection trust that certificate, so the app's URLs stay as they are; the server
 * answers by path. Not part of the app.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Backend {

    /** The WeChat app id and merchant id the pay server is set up with. */
    static final String APP_ID = "wx0000000000000000", PARTNER_ID = "1900000001";

    private final HttpServer server;
    private final Map<String, String> clientIds = new ConcurrentHashMap<>();
    private final AtomicInteger orders = new AtomicInteger();

    private Backend() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        SSLContext tls = tlsContext();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        ServerSocket tunnel = new ServerSocket(0, 50, https.getAddress().getAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    new Thread(() -> connect(client, https.getAddress())).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    // a key and self-signed certificate for the three hosts, trusted by this side as well
    private static SSLContext tlsContext() throws Exception {
        File store = File.createTempFile("backend", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "backend", "-alias", "backend",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=backend",
                "-ext", "SAN=dns:pay.example,dns:service.example,dns:portal.example").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "backend".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "backend".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    // answers a proxy CONNECT and then relays the bytes both ways to the HTTPS server
    private static void connect(Socket client, InetSocketAddress https) {
        try (Socket c = client; Socket server = new Socket(https.getAddress(), https.getPort())) {
            InputStream in = c.getInputStream();
            for (int n = 0, b; n < 4 && (b = in.read()) != -1; ) {
                n = (b == '\r' || b == '\n') ? n + 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> relay(server, c));
            back.start();
            relay(c, server);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    public static Backend start() throws Exception {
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
        } else if (path.equals("/wxpay/wxlogin.php") && exchange instanceof HttpsExchange) { // logins over TLS only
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
