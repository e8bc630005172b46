/*
 * Immutable record of a finished payment: the pay way code, order id and product are set once in
 * the constructor and read only through getters. Serializable lets it be put into an Intent or
 * Bundle extra.
 */
package com.fenvabex.libmobpay.model;

import java.io.Serializable;

/**
 * <p>
 * 支付结果实体类。
 */

public class PayResultInfo implements Serializable {
    /**
     * 支付方式。
     */
    private int payWay;
    /**
     * 订单号。
     */
    private String orderId;
    /**
     * 商品信息。
     */
    private ProductInfo productInfo;

    public PayResultInfo(int payWay, String orderId,ProductInfo productInfo) {
        this.payWay = payWay;
        this.orderId = orderId;
        this.productInfo = productInfo;
    }

    public int getPayWay() {
        return payWay;
    }

    public String getOrderId() {
        return orderId;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

}
