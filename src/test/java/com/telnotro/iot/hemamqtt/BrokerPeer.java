/*
 * Each peer made by connect joins the broker at the hema.mqtt.server system property, using a
 * freshly generated client id and in-memory persistence, so several peers can run side by side.
 * Paho's callback thread fills an unbounded, thread-safe queue, and the test thread drains it
 * through next. A peer made with new has no client and serves only as a callback that records
 * messages.
 */
package com.telnotro.iot.hemamqtt;

import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Queues the messages it is called back with. Made by connect, it is also a plain Paho client on
 * the stand-in broker, playing the server or the scheduler.
 */
public class BrokerPeer implements MqttCallback {

    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();

    private MqttClient client;

    public static BrokerPeer connect(String... topics) throws MqttException {
        BrokerPeer peer = new BrokerPeer();
        peer.client = new MqttClient(System.getProperty("hema.mqtt.server"), MqttClient.generateClientId(),
                new MemoryPersistence());
        // The callback is set before connecting and subscribing, so messages that arrive right
        // after a subscribe are already queued.
        peer.client.setCallback(peer);
        peer.client.connect();
        for (String topic : topics) {
            // subscribe without a QoS argument uses Paho's default of QoS 1.
            peer.client.subscribe(topic);
        }
        return peer;
    }

    public void publish(String topic, String payload) throws MqttException {
        // QoS 0 and not retained, so a message published before anyone subscribes is lost.
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    /** The next message as {topic, payload decoded as UTF-8}. */
    public String[] next() throws InterruptedException {
        String[] message = received.poll(5, TimeUnit.SECONDS);
        // poll returns null on timeout, and this turns it into a test failure instead of a later
        // NullPointerException.
        assertNotNull("no message within 5 s", message);
        return message;
    }

    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        received.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
