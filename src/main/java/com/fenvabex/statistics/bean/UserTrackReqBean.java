/*
 * Track request for user events. It adds device model, OS version, session flag, action source, a
 * custom event name, purchase currency, cost and item, and the eight generic slots V1 to V8 to the
 * base fields. As with AdTrackReqBean, only setters are given, so the fields are read through
 * field access.
 */
package com.fenvabex.statistics.bean;

/**
 * Launch, install/active, session, purchase and custom events; V1 to V8 carry the event contents.
 */
public class UserTrackReqBean extends BaseTrackReqBean {
  private String deviceModel;
  private String osVersion;
  /**
   * Boxed, as is purchaseCost below, so an unset flag stays null rather than becoming 0 and can be
   * left out of the body.
   */
  private Integer sessionFlag;
  private String actionSource;
  private String customEvent;
  private String currency;
  private Double purchaseCost;
  private String purchaseItem;
  private String v1;
  private String v2;
  private String v3;
  private String v4;
  private String v5;
  private String v6;
  private String v7;
  private String v8;

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public void setSessionFlag(Integer sessionFlag) {
    this.sessionFlag = sessionFlag;
  }

  public void setActionSource(String actionSource) {
    this.actionSource = actionSource;
  }

  public void setCustomEvent(String customEvent) {
    this.customEvent = customEvent;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public void setPurchaseCost(Double purchaseCost) {
    this.purchaseCost = purchaseCost;
  }

  public void setPurchaseItem(String purchaseItem) {
    this.purchaseItem = purchaseItem;
  }

  public void setV1(String v1) {
    this.v1 = v1;
  }

  public void setV2(String v2) {
    this.v2 = v2;
  }

  public void setV3(String v3) {
    this.v3 = v3;
  }

  public void setV4(String v4) {
    this.v4 = v4;
  }

  public void setV5(String v5) {
    this.v5 = v5;
  }

  public void setV6(String v6) {
    this.v6 = v6;
  }

  public void setV7(String v7) {
    this.v7 = v7;
  }

  public void setV8(String v8) {
    this.v8 = v8;
  }
}
