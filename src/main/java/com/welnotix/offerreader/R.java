package com.welnotix.offerreader;

public final class R {

  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f05006a;
    public static int rp_canvas = 0x7f050305;
    public static int rp_danger = 0x7f050306;
    public static int rp_primary = 0x7f050307;
    public static int rp_primary_dark = 0x7f050308;
    public static int rp_text_primary = 0x7f050309;
    public static int rp_text_secondary = 0x7f05030a;
    public static int rp_warning = 0x7f05030b;
    public static int rp_white = 0x7f05030c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_brand_logo = 0x7f07009c;
    public static int ic_rp_account = 0x7f0700ad;
    public static int ic_rp_bars = 0x7f0700ae;
    public static int ic_rp_bell = 0x7f0700af;
    public static int ic_rp_calculator = 0x7f0700b0;
    public static int ic_rp_camera = 0x7f0700b1;
    public static int ic_rp_chat = 0x7f0700b2;
    public static int ic_rp_check_circle = 0x7f0700b3;
    public static int ic_rp_chevron_down = 0x7f0700b4;
    public static int ic_rp_clock = 0x7f0700b5;
    public static int ic_rp_copilot_bot = 0x7f0700b6;
    public static int ic_rp_cubes = 0x7f0700b7;
    public static int ic_rp_eye = 0x7f0700b8;
    public static int ic_rp_eye_off = 0x7f0700b9;
    public static int ic_rp_flask = 0x7f0700ba;
    public static int ic_rp_grid = 0x7f0700bb;
    public static int ic_rp_headset = 0x7f0700bc;
    public static int ic_rp_help = 0x7f0700bd;
    public static int ic_rp_meal = 0x7f0700be;
    public static int ic_rp_menu = 0x7f0700bf;
    public static int ic_rp_minus_circle = 0x7f0700c0;
    public static int ic_rp_money_bag = 0x7f0700c1;
    public static int ic_rp_music = 0x7f0700c2;
    public static int ic_rp_nav_car = 0x7f0700c3;
    public static int ic_rp_nav_home = 0x7f0700c4;
    public static int ic_rp_nav_settings = 0x7f0700c5;
    public static int ic_rp_palette = 0x7f0700c6;
    public static int ic_rp_pause = 0x7f0700c7;
    public static int ic_rp_pin = 0x7f0700c8;
    public static int ic_rp_play = 0x7f0700c9;
    public static int ic_rp_plus_circle = 0x7f0700ca;
    public static int ic_rp_print = 0x7f0700cb;
    public static int ic_rp_pulse = 0x7f0700cc;
    public static int ic_rp_reports = 0x7f0700cd;
    public static int ic_rp_road = 0x7f0700ce;
    public static int ic_rp_shield = 0x7f0700cf;
    public static int ic_rp_sliders = 0x7f0700d0;
    public static int ic_rp_speaker = 0x7f0700d1;
    public static int ic_rp_stop = 0x7f0700d2;
    public static int ic_rp_target = 0x7f0700d3;
    public static int ic_rp_test_tube = 0x7f0700d4;
    public static int ic_rp_traffic = 0x7f0700d5;
    public static int ic_rp_wrench = 0x7f0700d6;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_background = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_round = 0x7f0d0003;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_service_description = 0x7f0f001b;
    public static int app_name = 0x7f0f001d;

    private string() {}
  }

  public static final class style {
    public static int Theme_WelnoTix = 0x7f100274;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 0x7f120000;
    public static int file_provider_paths = 0x7f120001;
    public static int network_security_config = 0x7f120002;

    private xml() {}
  }
}
