package com.nornetra.tv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int banner = 0x7f07004f;
    public static int ic_launcher_foreground = 0x7f07005e;
  }

  public static final class string {
    private string() {}
    public static int app_name        = 0x7f0f001c;
    public static int setup_prompt    = 0x7f0f0050;
    public static int setup_hint      = 0x7f0f004f;
    public static int setup_help      = 0x7f0f004e;
    public static int setup_save      = 0x7f0f0051;
    public static int err_bad_url     = 0x7f0f0024;
    public static int err_load        = 0x7f0f0025;
  }

  public static final class color {
    private color() {}
    public static int accent = 0x7f050019;
    public static int bg    = 0x7f050022;
    public static int ic_launcher_background = 0x7f050037;
    public static int panel = 0x7f05007d;
    public static int text  = 0x7f050092;
    public static int muted = 0x7f050079;
  }

  public static final class style {
    private style() {}
    public static int Theme_NorneTra = 0x7f100132;
  }

  public static final class id {
    private id() {}
    public static int webview = 0x7f09016d;
  }

  public static final class layout {
    private layout() {}
    public static int activity_web = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f130000;
  }
}
