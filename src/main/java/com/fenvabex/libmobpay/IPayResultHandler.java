/*
 * Hook that takes a pay client's raw result, typed as T.
 */
package com.fenvabex.libmobpay;

/**
 * 处理支付客户端返回的结果。
 */
public interface IPayResultHandler<T> {
    void handlePayResult(T result);
}
