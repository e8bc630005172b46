/*
 * Track request for ad and promo events, adding the promoted app, ad source, show type and
 * picture, location and video ids to the base fields. It has setters only, so its values can be
 * read only through field access, such as a mapper set to field visibility.
 */
package com.fenvabex.statistics.bean;

/**
 * Outer ad and promo events.
 */
public class AdTrackReqBean extends BaseTrackReqBean {
  private String promotedAppId;
  private String adSource;
  private String adShowType;
  private String pictureId;
  private String adLocation;
  private String videoId;

  public void setPromotedAppId(String promotedAppId) {
    this.promotedAppId = promotedAppId;
  }

  public void setAdSource(String adSource) {
    this.adSource = adSource;
  }

  public void setAdShowType(String adShowType) {
    this.adShowType = adShowType;
  }

  public void setPictureId(String pictureId) {
    this.pictureId = pictureId;
  }

  public void setAdLocation(String adLocation) {
    this.adLocation = adLocation;
  }

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }
}
