package com.welvatia;

public class AdConfig {

  public final String source;
  public final String title;
  public final int duration;
  public final String coverUrl;
  public final String description;
  public final boolean autoPlay;
  public final int quality;

  /**
   * Fields are copied once, so later changes to the builder do not reach this config.
   */
  public AdConfig(Builder builder) {
    this.source = builder.source;
    this.title = builder.title;
    this.duration = builder.duration;
    this.coverUrl = builder.coverUrl;
    this.description = builder.description;
    this.autoPlay = builder.autoPlay;
    this.quality = builder.quality;
  }

  public static final class Builder {
    public String source;
    public String title;
    public int duration;
    public String coverUrl;
    public String description;
    public boolean autoPlay;
    public int quality;
  }
}
