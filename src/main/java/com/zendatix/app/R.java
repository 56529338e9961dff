package com.zendatix.app;

/** 应用资源 ID。 */
public final class R {
  private R() {}

  public static final class color {
    public static int primary = 0x7f060052;
    public static int primary_dark = 0x7f060053;
    public static int accent = 0x7f060019;
    public static int danger = 0x7f060039;
    public static int bg_main = 0x7f060022;
    public static int success = 0x7f060062;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080074;
    public static int ic_launcher_foreground = 0x7f080075;
    public static int ic_notification = 0x7f080076;
    public static int logo = 0x7f080077;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int device_admin_label = 0x7f0e0039;
    public static int device_admin_description = 0x7f0e0038;
    public static int location_service_desc = 0x7f0e0044;
    public static int location_service_running = 0x7f0e0045;
    private string() {}
  }

  public static final class xml {
    public static int device_admin = 0x7f110000;
    public static int file_paths = 0x7f110001;
    private xml() {}
  }

  public static final class style {
    public static int Theme_MyFamily = 0x7f0f010a;
    private style() {}
  }
}
