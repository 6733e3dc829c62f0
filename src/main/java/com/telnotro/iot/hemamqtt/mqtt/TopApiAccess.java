/*
 * Merges the caller's parameters with the gateway's system parameters and signs them. It then
 * posts them as a URL-encoded form and returns the whole response body as a UTF-8 string without
 * parsing it. The endpoint comes from the hema.top.url system property, or the built-in default
 * when it is unset. Each call builds its own map, formatter and connection, so calls share no
 * mutable state.
 */
package com.telnotro.iot.hemamqtt.mqtt;

import com.telnotro.iot.hemamqtt.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * 调用 TOP REST 网关（form 表单 POST，md5 签名），返回响应的 JSON 文本。
 */
public class TopApiAccess {

    private static final String APP_KEY = "YOUR_APP_KEY";

    private static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * params is a raw Map, and each key and value goes through String.valueOf, so a null is signed
     * and sent as the text null. envirCode is used only in the log line.
     */
    @SuppressWarnings("rawtypes")
    public static String request(String method, Map params, Integer envirCode) throws Exception {
        //网关地址
        String url = System.getProperty("hema.top.url", "https://eco.taobao.com/router/rest");

        // A TreeMap keeps keys in natural String order, and both the sign text and the body depend
        // on that. For example, the fixed keys come out as app_key, format, method, sign_method,
        // timestamp, v.
        TreeMap<String, String> allParams = new TreeMap<>();
        for (Object key : params.keySet()) {
            allParams.put(String.valueOf(key), String.valueOf(params.get(key)));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is always written in GMT+8, whatever the host's time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // System parameters are put after the caller's, so a caller key such as method or v is
        // overwritten.
        allParams.put("method", method);
        allParams.put("app_key", APP_KEY);
        allParams.put("timestamp", format.format(new Date()));
        allParams.put("format", "json");
        allParams.put("v", "2.0");
        allParams.put("sign_method", "md5");

        //签名：secret + 按参数名排序的 name+value + secret，md5 后转大写十六进制
        StringBuilder content = new StringBuilder(APP_SECRET);
        for (Map.Entry<String, String> entry : allParams.entrySet()) {
            content.append(entry.getKey()).append(entry.getValue());
        }
        content.append(APP_SECRET);
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content.toString().getBytes("utf-8"))) {
            // For a Byte, %02X prints the unsigned value in two upper-case digits, so -1 becomes
            // FF and 10 becomes 0A.
            sign.append(String.format("%02X", b));
        }
        // sign is added only after the digest, so it is never part of its own input. In the sorted
        // body it lands between method and sign_method, because sign is a prefix of sign_method.
        allParams.put("sign", sign.toString());

        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : allParams.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "utf-8"));
        }

        LogUtil.print("TOP request " + method + ", envirCode=" + envirCode);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("utf-8"));
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // On an HTTP error status, getInputStream throws an IOException, so the caller gets an
        // exception instead of a body. The finally block still disconnects.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        // A JSON error_response sent with status 200 comes back as a normal string for the caller
        // to check.
        return response.toString("utf-8");
    }
}
