/*
 * Pairs a QQ PayApi with the merchant order number it was created for, so both travel together in
 * the handler message QQPayReq posts.
 */
package com.fenvabex.libmobpay.tencent.qqpay;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public class QQPayApiWrapper {
  private PayApi payApi;
  private String orderNo;

  public void setPayApi(PayApi payApi) {
    this.payApi = payApi;
  }

  public void setOrderNo(String orderNo) {
    this.orderNo = orderNo;
  }

  public PayApi getPayApi() {
    return payApi;
  }

  public String getOrderNo() {
    return orderNo;
  }
}
