package com.dordatra.ants.in.phone.prank;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
