package com.welvatia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdConfig implements Serializable {
    public List<VideoAd> adList = new ArrayList<>();
    public List<BannerAd> bannerList = new ArrayList<>();

}
