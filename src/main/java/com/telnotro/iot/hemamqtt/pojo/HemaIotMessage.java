/*
 * A plain mutable bean with one getter and setter per field, so a JSON library maps it by property
 * name; the tests parse broker payloads into it with fastjson. Fields missing from the JSON keep
 * Java defaults: null strings, timestamp 0 and needAck false.
 */
package com.telnotro.iot.hemamqtt.pojo;

/**
 * 机器人与服务端之间的 MQTT 消息体，以 JSON 收发。
 */
public class HemaIotMessage {

    private String messageType;
    private String deviceId;
    private String payload;
    /** 发送时间，epoch 毫秒 */
    private long timestamp;
    /**
     * The getter is named isNeedAck, which bean-based JSON mapping reads as the property needAck.
     */
    private boolean needAck;
    private String clientVersion;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isNeedAck() {
        return needAck;
    }

    public void setNeedAck(boolean needAck) {
        this.needAck = needAck;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }
}
