/*
 * Registers a robot with the MQTT platform, then exchanges messages over the shared HemaIotMqtt
 * connection. initConnectMqttServer fetches an access token and uses it to fetch device
 * credentials. It stores robotId, productKey and deviceSecret in this singleton and then connects.
 * publishRobotStatus and subscribeSchedulerCommond build their topics from those stored fields, so
 * they need a successful connect first. Incoming scheduler requests are parsed, handed to the
 * ResponseCreator set by init, wrapped in an Ack message and published back from a pool thread,
 * and every public method reports problems through an HMResult instead of throwing.
 */
package com.telnotro.iot.hemamqtt.client.api;

import com.alibaba.fastjson.JSON;
import com.telnotro.iot.hemamqtt.dto.MqttDeviceInfoDTO;
import com.telnotro.iot.hemamqtt.enums.EnvironmentEnum;
import com.telnotro.iot.hemamqtt.mqtt.HemaIotMqtt;
import com.telnotro.iot.hemamqtt.mqtt.RegisteDeviceForMqtt;
import com.telnotro.iot.hemamqtt.pojo.HemaIotMessage;
import com.telnotro.iot.hemamqtt.result.HMResult;
import com.telnotro.iot.hemamqtt.util.LogUtil;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class WdkIotHemaMqttAPI {

    //响应请求
    private ResponseCreator responseCreator;

    /**
     * Filled only by initConnectMqttServer and read by both topic builders below, so all three
     * topics name the same device.
     */
    private String robotId;

    private String productKey;

    private String deviceSecret;

    /**
     * Holder idiom: INSTANCE is created when instance() first touches this class, and class
     * initialization runs once, so every caller shares one object and its stored credentials.
     */
    private static class LazyHolder {
        public static final WdkIotHemaMqttAPI INSTANCE = new WdkIotHemaMqttAPI();
    }

    public static WdkIotHemaMqttAPI instance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Must run before any scheduler request arrives, because the listener registered in
     * subscribeSchedulerCommond calls responseCreator for every message.
     */
    public void init(ResponseCreator creator) {
        this.responseCreator=creator;
    }

    /**
     *
     * @param deviceId 机器人设备ID（deviceName）
     * @param envirCode 使用环境(daily,pre,online)
     * @param mqttCallback
     * @return
     */
    public HMResult<Boolean> initConnectMqttServer(String deviceId, Integer envirCode, MqttCallback mqttCallback) {
        HMResult<Boolean> hmResult = new HMResult<>();
        // The try also turns runtime errors into a failure result, e.g. a null envirCode makes
        // isValidEnviroCode throw NullPointerException, which ends in the catch below.
        try {
            //验证环境是否正确
            if (!EnvironmentEnum.isValidEnviroCode(envirCode)) {
                LogUtil.print("invalid envirCode, envirCode=" + envirCode);
                hmResult.setSuccess(false);
                hmResult.setErrorMsg("invalid envirCode.");
                return hmResult;
            }

            //获取注册到mqtt所需要的 token
            HMResult<String> hmResultGetAccessToken = RegisteDeviceForMqtt.getAccessToken(envirCode);
            // Each step stops at its first failure and copies that step's error text into the
            // result, so the caller sees the innermost cause.
            if (!hmResultGetAccessToken.isSuccess()) {
                LogUtil.print("getAccessToken failed with " + hmResultGetAccessToken.getErrorMsg());
                hmResult.setSuccess(false);
                hmResult.setErrorMsg(hmResultGetAccessToken.getErrorMsg());
                return hmResult;
            }

            //通过Topi获取设备信息
            HMResult<MqttDeviceInfoDTO> hmResultDeviceInfo =
                    RegisteDeviceForMqtt.getMqttDeviceInfoWithToken(deviceId, envirCode, hmResultGetAccessToken.getModel());
            if (!hmResultDeviceInfo.isSuccess()) {
                LogUtil.print("getMqttDeviceInfoWithToken failed with " + hmResultDeviceInfo.getErrorMsg());
                hmResult.setSuccess(false);
                hmResult.setErrorMsg(hmResultDeviceInfo.getErrorMsg());
                return hmResult;
            }
            // The token from the previous step is spent here; the returned DTO carries everything
            // the connect needs.
            MqttDeviceInfoDTO mqttDeviceInfoDTO = hmResultDeviceInfo.getModel();
            // These fields are overwritten as soon as the lookup succeeds, even if the connect
            // below then fails, so later topics use the newest device info.
            robotId=mqttDeviceInfoDTO.getDeviceName();
            productKey =mqttDeviceInfoDTO.getProductKey();
            deviceSecret=mqttDeviceInfoDTO.getDeviceSecret();

            //连接mqtt服务器
            HMResult<Boolean> hmResultConnect = HemaIotMqtt.instance().connectMqttServer(productKey, robotId, deviceSecret,mqttCallback);
            // A failed connect is reported, but HemaIotMqtt has by then already replaced its
            // client.
            if (!hmResultConnect.isSuccess()) {
                LogUtil.print("connectMqttServer failed with " + hmResultConnect.getErrorMsg());
                hmResult.setSuccess(false);
                hmResult.setErrorMsg(hmResultConnect.getErrorMsg());
                return hmResult;
            }

            LogUtil.print("连接成功！" + " robotId="+robotId+" productKey="+ productKey);
            hmResult.setSuccess(true);
        }catch (Exception e){
            LogUtil.print("initConnectMqttServer failed with " + e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg(e.getMessage());
        }
        return hmResult;
    }

    /**
     * Sends one status update per call on the device's update topic, with no reply expected.
     */
    public HMResult<Boolean> publishRobotStatus(String statusJsonString) {
        HMResult<Boolean> hmResult = new HMResult<>();
        try {
            // Example: productKey pk1 and robotId r7 give /pk1/r7/update.
            String pubTopic = "/" + productKey + "/" + robotId + "/update";

            HemaIotMessage messageBody = new HemaIotMessage();
            messageBody.setPayload(statusJsonString);
            messageBody.setClientVersion("1.0.0");
            messageBody.setTimestamp(new Date().getTime());
            messageBody.setNeedAck(false);
            messageBody.setDeviceId(robotId);
            // Fixed envelope values mark the message as a status report; the caller's JSON goes in
            // unchanged as the payload.
            messageBody.setMessageType("RobotStatus");

            // fastjson serializes the whole envelope, which publishMqttMessage then sends as UTF-8
            // at QoS 0.
            String updateMsg = JSON.toJSONString(messageBody);

            HMResult<Boolean> hmResultPublish = HemaIotMqtt.instance().publishMqttMessage(pubTopic, updateMsg);
            if (!hmResultPublish.isSuccess()) {
                LogUtil.print("publishMqttMessage failed with " + hmResultPublish.getErrorMsg());
                hmResult.setSuccess(false);
                hmResult.setErrorMsg(hmResultPublish.getErrorMsg());
                return hmResult;
            }
            hmResult.setSuccess(true);
        }catch (Exception e){
            LogUtil.print("publishRobotStatus failed with " + e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg(e.getMessage());
        }
        return hmResult;
    }

    /**
     * Subscribes directly on the shared client, so a connect must have succeeded before this call.
     */
    public HMResult<Boolean> subscribeSchedulerCommond() {
        HMResult<Boolean> hmResult = new HMResult<>();
        try {
            //定义回调地址
            String requestTopic = "/sys/" + productKey + "/" + robotId + "/rrpc/request/+";
            // The + wildcard in the request topic matches one level, the message id, and the reply
            // goes to this base plus that id: a request on .../rrpc/request/123 is answered on
            // .../rrpc/response/123.
            String responseTopic = "/sys/" + productKey + "/"+ robotId +"/rrpc/response";

            // Replies are published off the listener thread: 2 core and 4 maximum threads with 100
            // queued tasks. When all are busy, CallerRunsPolicy runs the publish on the MQTT
            // callback thread itself.
            ThreadPoolExecutor executorService = new ThreadPoolExecutor(2,
                    4,
                    10 * 60, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(100),
                    new ThreadPoolExecutor.CallerRunsPolicy());
            // Lets even core threads end after 600 idle seconds, so an idle subscription holds no
            // threads.
            executorService.allowCoreThreadTimeOut(true);

            //订阅topic
            HemaIotMqtt.instance().getMqttClient().subscribe(requestTopic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // The id is everything after the last slash; with no slash, lastIndexOf gives
                    // -1 and the whole topic is used.
                    String messageId = topic.substring(topic.lastIndexOf('/') + 1);
                    String respTopic = responseTopic + "/" + messageId;

                    //解析数据
                    HemaIotMessage messageBody = JSON.parseObject(message.getPayload(), HemaIotMessage.class);

                    //回调函数
                    String responseString=responseCreator.genResponse(messageBody.getMessageType(),messageBody.getPayload());

                    // The reply copies the device id and wraps whatever the ResponseCreator
                    // returned as its payload.
                    HemaIotMessage responseMessageBody = new HemaIotMessage();
                    responseMessageBody.setMessageType("Ack");
                    responseMessageBody.setDeviceId(robotId);
                    responseMessageBody.setNeedAck(false);
                    responseMessageBody.setTimestamp(new Date().getTime());
                    responseMessageBody.setClientVersion("1.0.0");
                    responseMessageBody.setPayload(responseString);

                    String responseRrpcString = JSON.toJSONString(responseMessageBody);
                    // UTF-8, as in publishMqttMessage.
                    final MqttMessage response = new MqttMessage(responseRrpcString.getBytes("utf-8"));
                    // QoS 0 gives at most one delivery with no confirmation.
                    response.setQos(0);

                    // The listener returns as soon as the task is queued, so a slow publish does
                    // not hold the MQTT callback thread unless the pool is full.
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HemaIotMqtt.instance().getMqttClient().publish(respTopic, response);
                                LogUtil.print("回复响应成功，topic=" + respTopic);
                            } catch (Exception e) {
                                // A failed reply is only printed; it is not retried and the
                                // requester gets no answer.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

            // Success here means the subscribe call returned; it says nothing about later message
            // handling.
            hmResult.setSuccess(true);
        }catch (Exception e){
            LogUtil.print("subscribeMqttRrpcTopic failed with " + e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg("subscribeMqttRrpcTopic failed with " + e.getMessage());
        }
        return hmResult;
    }

}
