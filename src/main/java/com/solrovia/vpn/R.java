package com.solrovia.vpn;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int accent = 2131034137;

    public static int bg = 2131034146;

    public static int blue = 2131034147;

    public static int muted = 2131034180;

    public static int panel = 2131034183;

    public static int text = 2131034204;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int bfvpn_icon_foreground = 2131165263;

    public static int bfvpn_launcher_master = 2131165264;

    public static int bfvpn_logo_full = 2131165265;

    public static int bg_card = 2131165266;

    public static int bg_connect = 2131165267;

    public static int bg_primary_button = 2131165268;

    public static int hero_gold_bg = 2131165279;

    public static int hero_luxe_bg = 2131165280;

    public static int hero_purple_bg = 2131165281;

    public static int hero_red_bg = 2131165282;

    public static int ic_launcher_background = 2131165289;

    public static int ic_launcher_foreground = 2131165290;

    public static int ic_monochrome = 2131165291;

    public static int location_art_01 = 2131165293;

    public static int location_art_02 = 2131165294;

    public static int location_art_03 = 2131165295;

    public static int location_art_04 = 2131165296;

    public static int location_art_05 = 2131165297;

    public static int location_art_06 = 2131165298;

    public static int location_art_07 = 2131165299;

    public static int location_art_08 = 2131165300;

    public static int location_art_09 = 2131165301;

    public static int location_art_10 = 2131165302;

    public static int location_art_11 = 2131165303;

    public static int location_art_12 = 2131165304;

    public static int location_art_13 = 2131165305;

    public static int location_art_14 = 2131165306;

    public static int location_art_15 = 2131165307;

    public static int location_art_16 = 2131165308;

    public static int location_art_17 = 2131165309;

    public static int location_art_18 = 2131165310;

    public static int location_art_19 = 2131165311;

    public static int location_art_20 = 2131165312;

    public static int luxe_globe = 2131165313;

    public static int luxe_logo = 2131165314;

    public static int luxe_logo_transparent = 2131165315;

    public static int tv_banner = 2131165332;

    public static int tv_banner_bg = 2131165333;

    public static int tv_banner_master = 2131165334;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131558428;

    public static int channel_vpn = 2131558436;

    public static int remote_debug_build_marker = 2131558437;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131623941;

    public static int Base_Theme_BruteForceVpn = 2131624011;

    public static int Theme_BruteForceVpn = 2131624211;

    public static int Theme_BruteForceVpn_Starting = 2131624212;
  }
}
