package com.meldelix.sdk.mobileads.unity;

/**
 * Receives impression data serialized as a string.
 */
public interface ImpressionDataCallback {
  /**
   * Called with the impression data string when immediate delivery on a
   * background thread is enabled.
   */
  void onImpressionData(String impressionDataJson);
}
