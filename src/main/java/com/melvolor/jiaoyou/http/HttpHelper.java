/*
 * Makes blocking HTTP GET requests and returns the status together with the whole body as bytes. A
 * static cookie string, set once for the process, goes with every request and is joined to the
 * per-instance cookie. Each call reads the full response before returning, waiting up to 15 s to
 * connect and 15 s per read.
 */
package com.melvolor.jiaoyou.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    private static String globalCookies = "";
    private String cookie = "";

    /**
     * @功能 所有请求都带上的 cookie.
     **/
    public static void setGlobalCookies(String cookies) {
        globalCookies = cookies;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public HttpResponse get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // For example, global "a=1" and instance "b=2" give "a=1; b=2". Either one alone is sent
        // as it is, and with both empty no Cookie header is set.
        String cookies = TextUtils.isEmpty(globalCookies) ? cookie
                : TextUtils.isEmpty(cookie) ? globalCookies : globalCookies + "; " + cookie;
        if (!TextUtils.isEmpty(cookies)) {
            conn.setRequestProperty("Cookie", cookies);
        }
        try {
            int status = conn.getResponseCode();
            // For 4xx and 5xx responses getInputStream throws, so the error stream is read
            // instead. It can be null, and the body is then empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            return new HttpResponse(status, body.toByteArray());
        } finally {
            conn.disconnect();
        }
    }
}
