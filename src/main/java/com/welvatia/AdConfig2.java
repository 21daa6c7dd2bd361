/*
 * Serializable data holder for one ad slot, with its id, its keyword and exclude lists, and groups
 * that pair a list of ad responses with creative video and image settings.
 */
package com.welvatia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdConfig2 implements Serializable {

    public static class AdGroup implements Serializable {

        public List<AdResponse> ads = new ArrayList<>();
        public Creative creative;
    }

    public static class Creative implements Serializable {

        public AdConfig video;
        public AdItemList image;
    }

    public String slotId;
    public List<AdGroup> groups = new ArrayList<>();
    public List<String> keywords = new ArrayList<>();
    public List<String> excludes = new ArrayList<>();

}
