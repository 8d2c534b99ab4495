/*
 * Holds fixed settings: a debug switch, log tag, server address and SDK version label.
 */
package com.renvizo.android.utils;

public class Config {
  /**
   * Compile-time constant, so code using it must be recompiled after a change.
   */
  public static final boolean DEBUG = true;

  public static final String ADQTAG = "AdsSDK";

  public static final String SERVER_URL = "http://ads.example/mapp";
  public static final String SDK_VERSION = "SdkAndroid2.3.2";
}
