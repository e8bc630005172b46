/*
 * Fields shared by every track request, set one at a time; only udid and actionType have getters.
 */
package com.fenvabex.statistics.bean;

/**
 * The fields that every track request carries; unset (null) fields stay out of the JSON body.
 */
public class BaseTrackReqBean {
  private String appId;
  private String udid;
  private String channel;
  private String deviceType;
  private String version;
  private String actionType;
  private String localTime;
  private String localTimeZone;
  /**
   * Boxed, so an unset group id stays null instead of defaulting to 0 and can be left out of the
   * JSON body.
   */
  private Integer groupId;

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setUdid(String udid) {
    this.udid = udid;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  public void setLocalTime(String localTime) {
    this.localTime = localTime;
  }

  public void setLocalTimeZone(String localTimeZone) {
    this.localTimeZone = localTimeZone;
  }

  public void setGroupId(Integer groupId) {
    this.groupId = groupId;
  }

  public String getUdid() {
    return udid;
  }

  public String getActionType() {
    return actionType;
  }
}
