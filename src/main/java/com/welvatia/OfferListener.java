/*
 * Callback taking the ad responses of a request, or an error code with a message.
 */
package com.welvatia;

import java.util.List;

public interface OfferListener {

  public abstract void onItems(List<AdResponse> itemList);

  public abstract void onError(int errCode, String errMsg);
}
