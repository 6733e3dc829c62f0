/*
 * Holds the one access token from the token call as a mutable, serializable bean. toString is
 * built by reflection in short-prefix style, which gives text like
 * DeviceRegisterMqttTokenDTO[accessToken=...].
 */
package com.telnotro.iot.hemamqtt.dto;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Token taken from the "model" field of the mqtt.token.get response.
 */
public class DeviceRegisterMqttTokenDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accessToken;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
