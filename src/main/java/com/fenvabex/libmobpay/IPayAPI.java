/*
 * Contract for one pay way, typed by that way's request object.
 */
package com.fenvabex.libmobpay;

/**
 * 一种支付方式的入口。
 */
public interface IPayAPI<T> {
    void sendPayRequest(T req);

    /**
     * 支付环境是否可用，例如是否安装了对应的客户端。
     */
    boolean envIsSupported();
}
