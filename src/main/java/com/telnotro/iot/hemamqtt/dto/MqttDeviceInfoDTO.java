/*
 * Holds the three device credentials that the device lookup parses from its response model and
 * that the API facade passes on to the MQTT connect.
 */
package com.telnotro.iot.hemamqtt.dto;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class MqttDeviceInfoDTO implements Serializable {
    private static final long serialVersionUID = -5101246410825508140L;

    private String deviceName;
    private String deviceSecret;
    private String productKey;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getProductKey() {
        return productKey;
    }

    @Override
    public String toString() {
        // Reflection includes every field, so deviceSecret appears in this text.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
