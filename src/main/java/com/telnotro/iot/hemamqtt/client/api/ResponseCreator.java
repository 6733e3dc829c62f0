package com.telnotro.iot.hemamqtt.client.api;

/**
 * Implemented by the caller; genResponse runs on the MQTT listener thread for every RRPC request,
 * and its return value becomes the payload of the "Ack" reply.
 */
public interface ResponseCreator {
    /**
     * 创建返回结果
     * @param messageType
     * @param payload
     * @return responsePayload
     */
    String genResponse(String messageType, String payload);
}
