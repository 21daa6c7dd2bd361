/*
 * Holds the settings for one ad setup: app id, channel, SDK version, placement, debug flag and ad
 * type. The nested Builder is a plain mutable holder whose public fields are assigned directly,
 * and the constructor copies them into final fields. Two lists of loaded ads and banner loaders
 * are kept alongside; they are not final and start empty.
 */
package com.welvatia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdConfig implements Serializable {
    /**
     * Mutable and not copied from the builder, so callers add to these after construction; they
     * begin as empty lists, never null.
     */
    public List<AdData> adList = new ArrayList<>();
    public List<BannerAdLoader> bannerList = new ArrayList<>();

  public final String appId;
  public final String channel;
  public final int sdkVersionCode;
  public final String sdkVersion;
  public final String placementId;
  public final boolean debug;
  public final int adType;

  /**
   * Fields are copied once, so later changes to the builder do not reach this config.
   */
  public AdConfig(Builder builder) {
    this.appId = builder.appId;
    this.channel = builder.channel;
    this.sdkVersionCode = builder.sdkVersionCode;
    this.sdkVersion = builder.sdkVersion;
    this.placementId = builder.placementId;
    this.debug = builder.debug;
    this.adType = builder.adType;
  }

  /**
   * It has no setters or build method: callers assign the public fields, then pass the holder to
   * the AdConfig constructor.
   */
  public static final class Builder {
    public String appId;
    public String channel;
    public int sdkVersionCode;
    public String sdkVersion;
    public String placementId;
    public boolean debug;
    public int adType;
  }
}
