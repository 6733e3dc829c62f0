/*
 * A generic result whose three fields are set one at a time, so the setters accept any combination
 * and callers keep the pairing described below. A new instance reads as a failure, with null
 * errorMsg and null model, until setSuccess(true) is called.
 */
package com.telnotro.iot.hemamqtt.result;

import java.io.Serializable;

/**
 * 接口统一返回结果：success 为 false 时 errorMsg 说明原因，success 为 true 时 model 为结果。
 */
public class HMResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorMsg;
    private T model;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
    }
}
