/*
 * Makes two calls to a remote admin API through TopApiAccess, each returning an HMResult.
 * getAccessToken obtains an access token, and getMqttDeviceInfoWithToken exchanges that token and
 * a device id for the MQTT credentials. Both responses are read by unwrapping nested JSON text in
 * three steps: the method's response key, then result, then its success flag and model. Any
 * exception in the request or parsing becomes a failed result carrying the exception message.
 */
package com.telnotro.iot.hemamqtt.mqtt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnotro.iot.hemamqtt.dto.DeviceRegisterMqttTokenDTO;
import com.telnotro.iot.hemamqtt.dto.MqttDeviceInfoDTO;
import com.telnotro.iot.hemamqtt.enums.EnvironmentEnum;
import com.telnotro.iot.hemamqtt.result.HMResult;
import com.telnotro.iot.hemamqtt.util.LogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RegisteDeviceForMqtt {

    /**
     * 获取注册所需token
     *
     * @return
     */
    public static HMResult<String> getAccessToken(Integer envirCode) {
        String method = "taobao.wdk.iot.deviceadmin.mqtt.token.get";
        @SuppressWarnings("rawtypes")
        Map requestParams = new HashMap();
        String accessKey = null;
        // The daily code selects one access key; every other code, including an invalid one, uses
        // the other.
        if (envirCode.intValue() == EnvironmentEnum.ENVIRONMENT_DAILY.getIndex()) {
            accessKey = "YOUR_DAILY_ACCESS_KEY";
        } else {
            accessKey = "YOUR_ACCESS_KEY";
        }
        requestParams.put("access_key", accessKey);
        // The current time in milliseconds is sent with each token request.
        requestParams.put("apply_timestamp", new Date().getTime());

        DeviceRegisterMqttTokenDTO deviceRegisterMqttTokenDTO = new DeviceRegisterMqttTokenDTO();
        HMResult<String> hmResult = new HMResult<>();
        try {
            // Each getString returns the inner object as JSON text, which is parsed again, e.g.
            // {"x_response":{"result":{"success":"true","model":{...}}}} is reduced step by step
            // to the result object.
            String result = TopApiAccess.request(method, requestParams, envirCode).toString();
            JSONObject jsonObject = JSONObject.parseObject(result);
            jsonObject = JSONObject.parseObject(jsonObject.getString("wdk_iot_deviceadmin_mqtt_token_get_response"));
            jsonObject = JSONObject.parseObject(jsonObject.getString("result"));
            // A missing "success" field throws NullPointerException, which the catch below turns
            // into a failure result.
            if (jsonObject.getString("success").equals("false")) {
                // Only the literal string false counts as failure; any other value goes on to read
                // the model.
                LogUtil.print("getAccessToken failed.");
                hmResult.setSuccess(false);
                hmResult.setErrorMsg("getAccessToken failed.");
                return hmResult;
            }
            deviceRegisterMqttTokenDTO = JSONObject.parseObject(jsonObject.getString("model"), DeviceRegisterMqttTokenDTO.class);
            hmResult.setSuccess(true);
            // Only the token string is kept from the model; the rest of the DTO is discarded.
            hmResult.setModel(deviceRegisterMqttTokenDTO.getAccessToken());
            return hmResult;
        } catch (Exception e) {
            LogUtil.print(e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg(e.getMessage());
            return hmResult;
        }
    }

    /**
     * 获取注册mqtt的设备信息
     *
     * @param deviceId
     * @param envirCode
     * @param token
     * @return
     */
    public static HMResult<MqttDeviceInfoDTO> getMqttDeviceInfoWithToken(String deviceId, Integer envirCode, String token) {
        // This validation sits outside the try, so a null envirCode throws NullPointerException to
        // the caller instead of becoming a failure result.
        HMResult<MqttDeviceInfoDTO> hmResult = new HMResult<>();
        MqttDeviceInfoDTO mqttDeviceInfoDTO = new MqttDeviceInfoDTO();
        //验证输入参数合法性
        if (!EnvironmentEnum.isValidEnviroCode(envirCode)) {
            LogUtil.print("getMqttDeviceInfoWithToken failed with envirCode is invalid.");
            hmResult.setSuccess(false);
            hmResult.setErrorMsg("envirCode is invalid");
            return hmResult;
        }

        //method
        String method = "taobao.wdk.iot.deviceadmin.mqtt.device.getwithtoken";
        //参数
        @SuppressWarnings("rawtypes")
        Map requestParams = new HashMap();
        requestParams.put("business_code", 3);  //机器人领域编码
        requestParams.put("device_type", 4001); //机器人设备类型
        requestParams.put("enviro_code", envirCode); //机器人环境
        requestParams.put("device_id", deviceId); //设备ID
        requestParams.put("apply_access_token", token);//申请凭证

        try {
            // The response is unwrapped in the same three steps as in getAccessToken, under this
            // method's own response key.
            String result = TopApiAccess.request(method, requestParams, envirCode).toString();
            JSONObject jsonObject = JSONObject.parseObject(result);
            jsonObject = JSONObject.parseObject(jsonObject.getString("wdk_iot_deviceadmin_mqtt_device_getwithtoken_response"));
            jsonObject = JSONObject.parseObject(jsonObject.getString("result"));
            // As in getAccessToken, only the literal false is treated as a failure.
            if (jsonObject.getString("success").equals("false")) {
                LogUtil.print("getMqttDeviceInfoWithToken failed.");
                hmResult.setSuccess(false);
                hmResult.setErrorMsg("getMqttDeviceInfoWithToken failed.");
                return hmResult;
            }
            // Model fields are matched by name to deviceName, deviceSecret and productKey.
            mqttDeviceInfoDTO = JSON.parseObject(jsonObject.getString("model"), MqttDeviceInfoDTO.class);
            hmResult.setSuccess(true);
            hmResult.setModel(mqttDeviceInfoDTO);
        } catch (Exception e) {
            LogUtil.print("getMqttDeviceInfoWithToken failed with " + e.getMessage());
            hmResult.setSuccess(false);
            hmResult.setErrorMsg(e.getMessage());
        }
        return hmResult;
    }

}
