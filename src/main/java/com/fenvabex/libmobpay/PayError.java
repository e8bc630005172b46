/*
 * An error code and message, Serializable so they can travel as an Intent extra; for a failed
 * order check, toString gives PayError{code=-100, msg='order check failed.'}.
 */
package com.fenvabex.libmobpay;

import java.io.Serializable;

/**
 * 支付错误信息。
 */
public class PayError implements Serializable {
    private int code;
    private String msg;

    public PayError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "PayError{code=" + code + ", msg='" + msg + "'}";
    }
}
