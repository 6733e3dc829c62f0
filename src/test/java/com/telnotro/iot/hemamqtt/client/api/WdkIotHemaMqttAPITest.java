package com.telnotro.iot.hemamqtt.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telnotro.iot.hemamqtt.mqtt.HemaIotMqtt;
import com.telnotro.iot.hemamqtt.result.HMResult;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The robot's side through the facade, against stubs/start's registry and broker.
 */
public class WdkIotHemaMqttAPITest {

    static final MqttCallback NO_CALLBACK = new MqttCallback() {
        public void connectionLost(Throwable cause) {
        }

        public void messageArrived(String topic, MqttMessage message) {
        }

        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    private static HMResult<Boolean> connectResult;

    @BeforeClass
    public static void connect() {
        connectResult = WdkIotHemaMqttAPI.instance().initConnectMqttServer("robot-001", 2, NO_CALLBACK);
    }

    @AfterClass
    public static void disconnect() throws Exception {
        HemaIotMqtt.instance().getMqttClient().disconnect();
    }

    @Test
    public void connectsDeviceFromRegistry() {
        assertTrue(connectResult.getErrorMsg(), connectResult.isSuccess());
        assertTrue(HemaIotMqtt.instance().getMqttClient().isConnected());
        assertEquals(System.getProperty("hema.mqtt.server"), HemaIotMqtt.instance().getMqttClient().getServerURI());
    }

    @Test
    public void failsWithMessageForInvalidEnvirCodeOrUnknownDevice() {
        HMResult<Boolean> invalid = WdkIotHemaMqttAPI.instance().initConnectMqttServer("robot-001", 7, NO_CALLBACK);
        assertFalse(invalid.isSuccess());
        assertEquals("invalid envirCode.", invalid.getErrorMsg());

        HMResult<Boolean> unknown = WdkIotHemaMqttAPI.instance().initConnectMqttServer("robot-999", 2, NO_CALLBACK);
        assertFalse(unknown.isSuccess());
        assertNotNull(unknown.getErrorMsg());
    }
}
