/*
 * Mutable holder that pairs an order string with the order number used later to check the payment;
 * both stay null until they are set.
 */
package com.fenvabex.libmobpay.alipay;

/**
 * 支付宝订单串及其订单号。
 */
public class AliPayOrderWrapper {
    private String orderInfo;
    private String orderNo;

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
