/*
 * Owns the process-wide MQTT connection. connectMqttServer signs the credentials, builds a TLS
 * socket factory and opens an auto-reconnecting session; the publish and subscribe methods then
 * use the stored client. The client id starts with the host's IP address, and one millisecond
 * timestamp goes into both the signature and the client id. subscribeMqttRrpcTopic answers each
 * request on a matching response topic with one fixed ack, published from a pool thread.
 */
package com.telnotro.iot.hemamqtt.mqtt;

import com.telnotro.iot.hemamqtt.result.HMResult;
import com.telnotro.iot.hemamqtt.util.ALiyunIotX509TrustManager;
import com.telnotro.iot.hemamqtt.util.LogUtil;
import com.telnotro.iot.hemamqtt.util.SignUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Singleton holding one MqttClient. Every connect closes and replaces it, and the other methods throw
 * NullPointerException if connect has never run.
 */
public class HemaIotMqtt {

    private MqttClient mqttClient;

    private static class LazyHolder {
        public static final HemaIotMqtt INSTANCE = new HemaIotMqtt();
    }

    public static HemaIotMqtt instance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * 创建连接mq,并拿到mqtt消息的控制权
     *
     * @param productKey   产品Key
     * @param deviceName   设备名称
     * @param deviceSecret 设备密钥
     * @return
     */
    public HMResult<Boolean> connectMqttServer(String productKey, String deviceName, String deviceSecret,MqttCallback mqttCallback) {
        HMResult<Boolean> hmResult = new HMResult<>();
        try {
            // This same value is signed below as clientId and prefixes the MQTT client id, so the
            // two must not drift apart.
            String clientId = InetAddress.getLocalHost().getHostAddress();
            //1、用productKey + RegionId 确定getHost
            //2、用deviceName productKey clientId timestamp 确定 MqttUserName, MqttClientId, MqttPassword

            Map<String, String> params = new HashMap<>(16);
            // The signature covers exactly these four entries, and the timestamp is taken once so
            // the signed value equals the one placed in the MQTT client id.
            params.put("productKey", productKey);
            params.put("deviceName", deviceName);
            params.put("clientId", clientId);
            String timestamp = System.currentTimeMillis() + "";
            params.put("timestamp", timestamp);

            //mqtt服务器地址
            String targetServer = System.getProperty("hema.mqtt.server",
                    "ssl://" + productKey + ".iot-as-mqtt.cn-shanghai.aliyuncs.com:443");
            //客户端ID
            String mqttclientId = clientId + "|securemode=2,signmethod=hmacsha1,timestamp=" + timestamp + "|";
            //用户名
            String mqttUsername = deviceName + "&" + productKey;
            //密码
            String mqttPassword = SignUtil.sign(params, deviceSecret, "hmacsha1");

            // In-memory persistence keeps in-flight state only for the life of this process.
            MemoryPersistence persistence = new MemoryPersistence();
            // Built before the old client is closed, so a TLS setup or signing failure leaves the
            // previous client in place.
            SSLSocketFactory socketFactory = createSSLSocket();

            //关闭旧的客户端,停止其自动重连
            if (mqttClient != null) {
                // Disconnects only a connected client but closes it in both cases, so the old
                // client's automatic reconnect stops before the field is replaced.
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            }
            // From here on, the field holds the new client even if connect below throws, and later
            // publishes go to that unconnected client.
            mqttClient = new MqttClient(targetServer, mqttclientId, persistence);
            //MQTT 连接选项
            MqttConnectOptions connOpts = new MqttConnectOptions();
            // 设置MQTT版本为3.1.1
            connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            // Every socket uses the TLS 1.2 context with the custom trust manager from
            // createSSLSocket.
            connOpts.setSocketFactory(socketFactory);
            // 如果设为true，则客户端会自动重连，但需要客户端先调用connect()首次建立连接
            connOpts.setAutomaticReconnect(true);
            // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，
            // 设置为true表示每次连接到服务器都以新的身份连接
            connOpts.setCleanSession(false);

            // The username has the form deviceName&productKey, e.g. r7&pk1.
            connOpts.setUserName(mqttUsername);
            // The password is the HMAC-SHA1 signature from SignUtil, which matches
            // signmethod=hmacsha1 in the client id.
            connOpts.setPassword(mqttPassword.toCharArray());
            // 设置会话心跳时间 单位为秒
            connOpts.setKeepAliveInterval(80);

            LogUtil.print(clientId + "进行连接, 目的地: " + targetServer);
            // The callback is set before connect, so it is in place when the session starts.
            mqttClient.setCallback(mqttCallback);
            // MqttClient.connect blocks until connected or throws, and a throw ends in the catch
            // below.
            mqttClient.connect(connOpts);

            hmResult.setSuccess(true);
        } catch (Exception e) {
            LogUtil.print("connectMqttServer failed with " + e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg("connectMqttServer failed with " + e.getMessage());
        }
        return hmResult;
    }

    /**
     * 发送mq消息
     *
     * @param topic
     * @param message
     * @return
     */
    public HMResult<Boolean> publishMqttMessage(String topic, String message){
        HMResult<Boolean> hmResult = new HMResult<>();
        try {
            // A blank topic is rejected before the client is touched.
            if (StringUtils.isBlank(topic)) {
                LogUtil.print("publishMqttMessage failed with topic is blank.");
                hmResult.setSuccess(false);
                hmResult.setErrorMsg("publishMqttMessage failed with topic is blank.");
                return hmResult;
            }

            MqttMessage mqttMessage = new MqttMessage(message.getBytes("utf-8"));
            mqttMessage.setQos(0);
            // If connect never ran, mqttClient is null and the resulting NullPointerException is
            // caught below.
            mqttClient.publish(topic, mqttMessage);

            hmResult.setSuccess(true);
        } catch (Exception e) {
            LogUtil.print("publishMqttMessage failed with " + e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg("publishMqttMessage failed with " + e.getMessage());
        }
        return hmResult;
    }

    /**
     * 订阅一个topic
     * @param topic
     * @return
     */
    public HMResult<Boolean> subscribeMqttTopic(String topic) {
        HMResult<Boolean> hmResult = new HMResult<>();
        try {
            // With no listener given, arriving messages go to the MqttCallback set in
            // connectMqttServer.
            mqttClient.subscribe(topic);
            hmResult.setSuccess(true);
        } catch (Exception e) {
            LogUtil.print("subscribeMqttTopic failed with " + e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg("subscribeMqttTopic failed with " + e.getMessage());
        }
        return hmResult;
    }

    /**
     * 订阅一个rrpc的topic
     */
    public HMResult<Boolean> subscribeMqttRrpcTopic(String requestTopic, String responseTopic, final String ackMessage) {
        HMResult<Boolean> hmResult = new HMResult<>();
        try {

            // Same pool limits as the scheduler subscription: 2 to 4 threads, 100 queued tasks,
            // and overflow run on the caller's thread.
            ThreadPoolExecutor executorService = new ThreadPoolExecutor(2,
                    4,
                    10 * 60, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(100),
                    new ThreadPoolExecutor.CallerRunsPolicy());
            executorService.allowCoreThreadTimeOut(true);

            mqttClient.subscribe(requestTopic, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    LogUtil.print("收到请求：" + message + ", topic=" + topic);
                    // Takes the text after the last slash as the message id, e.g. request/42 is
                    // answered on responseTopic/42.
                    String messageId = topic.substring(topic.lastIndexOf('/') + 1);
                    String respTopic = responseTopic + "/" + messageId;

                    // Every request gets the same ack bytes, whatever it contained.
                    final MqttMessage response = new MqttMessage(ackMessage.getBytes("utf-8"));
                    response.setQos(0);

                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reads the mqttClient field when the task runs, so after a later
                                // connectMqttServer the reply goes through the new client.
                                mqttClient.publish(respTopic, response);
                                LogUtil.print("回复响应成功，topic=" + respTopic);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            hmResult.setSuccess(true);
        } catch (Exception e) {
            LogUtil.print("subscribeMqttRrpcTopic failed with " + e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg("subscribeMqttRrpcTopic failed with " + e.getMessage());
        }
        return hmResult;
    }

    /**
     * Passing null key managers and a null random source leaves both at their defaults; only the
     * trust decision comes from the custom trust manager.
     */
    private static SSLSocketFactory createSSLSocket() throws Exception {
        SSLContext context = SSLContext.getInstance("TLSV1.2");
        context.init(null, new TrustManager[]{new ALiyunIotX509TrustManager()}, null);
        return context.getSocketFactory();
    }

    public MqttClient getMqttClient() {
        return mqttClient;
    }

    /**
     * Replaces the field without disconnecting or closing the client it held.
     */
    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }
}
