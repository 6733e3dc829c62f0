/*
 * One RobotExample serves as both the ResponseCreator that turns scheduler commands into replies
 * and the Paho callback passed at connect. main needs three arguments: deviceId, an integer
 * envirCode and the status JSON. Fewer arguments throw ArrayIndexOutOfBoundsException, and a
 * non-numeric envirCode throws NumberFormatException. A failed connect ends main at once, while
 * failed publish or subscribe results are only printed. main then joins its own thread, which
 * never returns, so the process stays up while Paho's threads deliver commands.
 */
package com.telnotro.iot.hemamqtt.example;

import com.alibaba.fastjson.JSONObject;
import com.telnotro.iot.hemamqtt.client.api.ResponseCreator;
import com.telnotro.iot.hemamqtt.client.api.WdkIotHemaMqttAPI;
import com.telnotro.iot.hemamqtt.result.HMResult;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 调用方示例：连接、上报一次状态、应答调度命令，直到进程被停止。
 * 参数：deviceId envirCode statusJson（启动命令见 README）
 */
public class RobotExample implements ResponseCreator, MqttCallback {

    public static void main(String[] args) throws Exception {
        RobotExample robot = new RobotExample();
        WdkIotHemaMqttAPI api = WdkIotHemaMqttAPI.instance();
        // init is called before initConnectMqttServer, the same order the tests use.
        api.init(robot);

        HMResult<Boolean> connected = api.initConnectMqttServer(args[0], Integer.valueOf(args[1]), robot);
        System.out.println("initConnectMqttServer success=" + connected.isSuccess() + " errorMsg=" + connected.getErrorMsg());
        if (!connected.isSuccess()) {
            return;
        }
        HMResult<Boolean> published = api.publishRobotStatus(args[2]);
        System.out.println("publishRobotStatus success=" + published.isSuccess() + " errorMsg=" + published.getErrorMsg());
        HMResult<Boolean> subscribed = api.subscribeSchedulerCommond();
        System.out.println("subscribeSchedulerCommond success=" + subscribed.isSuccess() + " errorMsg=" + subscribed.getErrorMsg());

        //等待调度命令
        Thread.currentThread().join();
    }

    @Override
    public String genResponse(String messageType, String payload) {
        System.out.println("command messageType=" + messageType + " payload=" + payload);
        // Builds a JSON object with keys handled and payload, e.g. handled=Move and payload=A1.
        // The tests show the returned text becomes the reply payload.
        JSONObject reply = new JSONObject();
        reply.put("handled", messageType);
        reply.put("payload", payload);
        return reply.toJSONString();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        System.out.println("message on " + topic + ": " + new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    @Override
    public void connectionLost(Throwable cause) {
        // The cause is only printed; nothing here reconnects.
        System.out.println("connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
