/*
 * Runs the facade end to end. Class setup registers a ResponseCreator, connects robot-001 with
 * envirCode 2, then connects a BrokerPeer server on the device's update topic and rrpc response
 * topics. The tests check connection state, failure messages, the JSON a status publish puts on
 * the update topic, and that each scheduler request is answered under its own id. All tests share
 * the HemaIotMqtt singleton's client, so a connect in one test can change the client seen by later
 * ones.
 */
package com.telnotro.iot.hemamqtt.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.telnotro.iot.hemamqtt.BrokerPeer;
import com.telnotro.iot.hemamqtt.mqtt.HemaIotMqtt;
import com.telnotro.iot.hemamqtt.pojo.HemaIotMessage;
import com.telnotro.iot.hemamqtt.result.HMResult;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The robot's side through the facade, against stubs/start's registry and broker; robot-001 is
 * hema_robot_001 of product a1HemaRobot in stubs/registry.txt.
 */
public class WdkIotHemaMqttAPITest {

    /**
     * Prefix of the rrpc topics for hema_robot_001: requests go to SYS + request/<id>, and replies
     * are expected on SYS + response/<id>.
     */
    private static final String SYS = "/sys/a1HemaRobot/hema_robot_001/rrpc/";

    private static HMResult<Boolean> connectResult;

    private static BrokerPeer server;

    @BeforeClass
    public static void connect() throws Exception {
        // Each command reply's payload is expected to be this text; messageType Move with payload
        // A1 gives Move done: A1.
        WdkIotHemaMqttAPI.instance().init(new ResponseCreator() {
            @Override
            public String genResponse(String messageType, String payload) {
                return messageType + " done: " + payload;
            }
        });
        // The result is stored rather than asserted here, so connectsDeviceFromRegistry can report
        // errorMsg. The unconnected BrokerPeer serves only as the MQTT callback.
        connectResult = WdkIotHemaMqttAPI.instance().initConnectMqttServer("robot-001", 2, new BrokerPeer());
        // The server subscribes only after the robot has connected. The + wildcard matches any
        // single request-id level.
        server = BrokerPeer.connect("/a1HemaRobot/hema_robot_001/update", SYS + "response/+");
    }

    @AfterClass
    public static void disconnect() throws Exception {
        server.close();
        // Disconnects whatever client the singleton holds at the end, which may be the one created
        // by the reconnect in connectsDeviceFromRegistry.
        HemaIotMqtt.instance().getMqttClient().disconnect();
    }

    @Test
    public void connectsDeviceFromRegistry() {
        assertTrue(connectResult.getErrorMsg(), connectResult.isSuccess());
        assertTrue(HemaIotMqtt.instance().getMqttClient().isConnected());
        assertEquals(System.getProperty("hema.mqtt.server"), HemaIotMqtt.instance().getMqttClient().getServerURI());

        MqttClient first = HemaIotMqtt.instance().getMqttClient();
        // Connecting the same device again must succeed and leave the earlier client disconnected
        // rather than two sessions open.
        assertTrue(WdkIotHemaMqttAPI.instance().initConnectMqttServer("robot-001", 2, new BrokerPeer()).isSuccess());
        assertFalse("the replaced client stays connected", first.isConnected());
    }

    @Test
    public void failsWithMessageForInvalidEnvirCodeOrUnknownDevice() {
        // 7 is rejected with this exact text. robot-999 is not in the registry, so only a non-null
        // message is required.
        HMResult<Boolean> invalid = WdkIotHemaMqttAPI.instance().initConnectMqttServer("robot-001", 7, new BrokerPeer());
        assertFalse(invalid.isSuccess());
        assertEquals("invalid envirCode.", invalid.getErrorMsg());

        HMResult<Boolean> unknown = WdkIotHemaMqttAPI.instance().initConnectMqttServer("robot-999", 2, new BrokerPeer());
        assertFalse(unknown.isSuccess());
        assertNotNull(unknown.getErrorMsg());
    }

    @Test
    public void publishesRobotStatus() throws Exception {
        // Time bounds taken around the call check that timestamp is in epoch milliseconds and set
        // at publish time.
        long before = System.currentTimeMillis();
        assertTrue(WdkIotHemaMqttAPI.instance().publishRobotStatus("{\"battery\":80}").isSuccess());

        String[] message = server.next();
        assertEquals("/a1HemaRobot/hema_robot_001/update", message[0]);
        HemaIotMessage status = JSON.parseObject(message[1], HemaIotMessage.class);
        assertEquals("RobotStatus", status.getMessageType());
        assertEquals("hema_robot_001", status.getDeviceId());
        assertEquals("{\"battery\":80}", status.getPayload());
        assertFalse(status.isNeedAck());
        assertEquals("1.0.0", status.getClientVersion());
        assertTrue(status.getTimestamp() >= before && status.getTimestamp() <= System.currentTimeMillis());
    }

    @Test
    public void answersSchedulerCommandsOnTheirOwnIds() throws Exception {
        assertTrue(WdkIotHemaMqttAPI.instance().subscribeSchedulerCommond().isSuccess());
        // Two requests are published back to back. The replies may arrive in either order, so they
        // are keyed by topic and matched by id.
        server.publish(SYS + "request/1001", "{\"messageType\":\"Move\",\"payload\":\"A1\"}");
        server.publish(SYS + "request/1002", "{\"messageType\":\"Stop\",\"payload\":\"now\"}");

        Map<String, HemaIotMessage> replies = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            String[] message = server.next();
            replies.put(message[0], JSON.parseObject(message[1], HemaIotMessage.class));
        }
        assertEquals("Move done: A1", replies.get(SYS + "response/1001").getPayload());
        assertEquals("Stop done: now", replies.get(SYS + "response/1002").getPayload());
        for (HemaIotMessage reply : replies.values()) {
            assertEquals("Ack", reply.getMessageType());
            assertEquals("hema_robot_001", reply.getDeviceId());
        }
    }
}
