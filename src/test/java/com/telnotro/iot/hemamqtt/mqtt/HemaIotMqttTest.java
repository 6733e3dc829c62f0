/*
 * Uses the facade only to connect robot-002 with robotCallback as its MQTT callback, then drives
 * the HemaIotMqtt singleton directly on its own test topics. A BrokerPeer server publishes
 * requests and downlink messages, and listens on the rrpc response topics and the uplink topic to
 * see what the robot side sends. robotCallback is created in its field initializer, so its queue
 * exists before any message can arrive.
 */
package com.telnotro.iot.hemamqtt.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnotro.iot.hemamqtt.BrokerPeer;
import com.telnotro.iot.hemamqtt.client.api.WdkIotHemaMqttAPI;
import com.telnotro.iot.hemamqtt.result.HMResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HemaIotMqtt's own calls on the client that the facade connects for robot-002.
 */
public class HemaIotMqttTest {

    private static final BrokerPeer robotCallback = new BrokerPeer();

    private static BrokerPeer server;

    @BeforeClass
    public static void connect() throws Exception {
        HMResult<Boolean> connected = WdkIotHemaMqttAPI.instance().initConnectMqttServer("robot-002", 2, robotCallback);
        assertTrue(connected.getErrorMsg(), connected.isSuccess());
        server = BrokerPeer.connect("/hema-test/rrpc/response/+", "/hema-test/uplink");
    }

    @AfterClass
    public static void disconnect() throws Exception {
        server.close();
        HemaIotMqtt.instance().getMqttClient().disconnect();
    }

    @Test
    public void answersRrpcRequestWithFixedAck() throws Exception {
        // The arguments are the request filter, the response topic prefix and a fixed reply. The
        // test expects the request's last level, 42, to be appended to the prefix, and ack-ok to
        // be sent whatever the request contained.
        assertTrue(HemaIotMqtt.instance()
                .subscribeMqttRrpcTopic("/hema-test/rrpc/request/+", "/hema-test/rrpc/response", "ack-ok").isSuccess());
        server.publish("/hema-test/rrpc/request/42", "{\"messageType\":\"Ping\"}");

        assertArrayEquals(new String[]{"/hema-test/rrpc/response/42", "ack-ok"}, server.next());
    }

    @Test
    public void subscribedTopicReachesConnectCallback() throws Exception {
        assertTrue(HemaIotMqtt.instance().subscribeMqttTopic("/hema-test/downlink").isSuccess());
        server.publish("/hema-test/downlink", "hello robot");

        // Read from robotCallback rather than server, because a plain subscribe delivers to the
        // callback given at connect.
        assertArrayEquals(new String[]{"/hema-test/downlink", "hello robot"}, robotCallback.next());
    }

    @Test
    public void publishesUtf8AndRejectsBlankTopic() throws Exception {
        // Non-ASCII text must survive the round trip, which needs UTF-8 on both sides.
        assertTrue(HemaIotMqtt.instance().publishMqttMessage("/hema-test/uplink", "状态正常").isSuccess());
        assertArrayEquals(new String[]{"/hema-test/uplink", "状态正常"}, server.next());

        // A topic of only whitespace counts as blank and must fail with this exact message instead
        // of throwing.
        HMResult<Boolean> blank = HemaIotMqtt.instance().publishMqttMessage(" ", "x");
        assertFalse(blank.isSuccess());
        assertEquals("publishMqttMessage failed with topic is blank.", blank.getErrorMsg());
    }
}
