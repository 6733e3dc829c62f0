/*
 * Builds the MQTT password by sorting parameters by key, joining each name and value, and taking
 * an HMAC of that text keyed with the device secret. The output is lower-case hex, two digits per
 * byte, so HMAC-SHA1 gives 40 characters.
 */
package com.telnotro.iot.hemamqtt.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtil {

    /**
     * MQTT 密码：参数名排序后拼接 name+value，用 deviceSecret 按 signMethod（如 hmacsha1）做 HMAC，输出十六进制。
     */
    public static String sign(Map<String, String> params, String deviceSecret, String signMethod) throws Exception {
        StringBuilder content = new StringBuilder();
        // Copying into a TreeMap sorts keys in natural String order whatever map is passed in,
        // e.g. clientId, deviceName, productKey, timestamp. A null key makes the TreeMap throw,
        // and a null value is appended as the text null.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            content.append(entry.getKey()).append(entry.getValue());
        }
        // JCA 算法名不区分大小写，"hmacsha1" 即 HmacSHA1
        Mac mac = Mac.getInstance(signMethod);
        // The same name is used as the key algorithm. An unknown name has already made
        // Mac.getInstance throw NoSuchAlgorithmException.
        mac.init(new SecretKeySpec(deviceSecret.getBytes(StandardCharsets.UTF_8), signMethod));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
