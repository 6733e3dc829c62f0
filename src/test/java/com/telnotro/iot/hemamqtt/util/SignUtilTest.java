/*
 * Checks SignUtil.sign against a fixed HMAC-SHA1 result. The parameters go into a HashMap, so the
 * test passes only if sign sorts the keys itself.
 */
package com.telnotro.iot.hemamqtt.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SignUtilTest {

    @Test
    public void signsSortedParamsWithHmacSha1() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "1700000000000");
        params.put("productKey", "a1HemaRobot");
        params.put("deviceName", "hema_robot_001");
        params.put("clientId", "127.0.0.1");
        // printf 'clientId127.0.0.1deviceNamehema_robot_001productKeya1HemaRobottimestamp1700000000000' | openssl dgst -sha1 -hmac secret
        assertEquals("378b4dc4d62049acb8a8731c923f21089cd20c9c", SignUtil.sign(params, "secret", "hmacsha1"));
    }
}
