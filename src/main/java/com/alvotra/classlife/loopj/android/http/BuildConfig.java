package com.alvotra.classlife.loopj.android.http;

public class BuildConfig {
  public final static boolean DEBUG = false;
}
