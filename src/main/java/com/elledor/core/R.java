package com.elledor.core;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_vpn_notification = 2130968584;

    private drawable() {}
  }
}
