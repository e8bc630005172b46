package com.fenvabex.statistics.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A promo event: the promoted app, the promo type, the action, and the extra data under the keys
 * "position", "picture.ids", "location" and "video.ids".
 */
public class PromoTrackParameters {
  private final String adAppId;
  private final String promoType;
  private final String action;
  /**
   * Any key is stored, not only the four named ones.
   */
  private final Map<String, String> extData = new HashMap<>();

  public PromoTrackParameters(String adAppId, String promoType, String action) {
    this.adAppId = adAppId;
    this.promoType = promoType;
    this.action = action;
  }

  /**
   * A repeated key replaces its value. Returns this for chaining.
   */
  public PromoTrackParameters putExtData(String key, String value) {
    extData.put(key, value);
    return this;
  }

  public String getAdAppId() {
    return adAppId;
  }

  public String getPromoType() {
    return promoType;
  }

  public String getAction() {
    return action;
  }

  /**
   * Null for a key that was never put.
   */
  public String getExtData(String key) {
    return extData.get(key);
  }
}
