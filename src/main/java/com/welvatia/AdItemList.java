/*
 * Serializable wrapper around a mutable list of AdResponse items that starts empty.
 */
package com.welvatia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdItemList implements Serializable{
    public List<AdResponse> items = new ArrayList<>();
}
