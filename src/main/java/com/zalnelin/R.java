package com.zalnelin;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}

    public static int assets_img_amex_100_100 = 2131165316;
    public static int assets_img_bimpli_100_100 = 2131165317;
    public static int assets_img_cheque_dejeuner_100_100 = 2131165318;
    public static int assets_img_conecs_100_100 = 2131165319;
    public static int assets_img_cta_canteen_bg = 2131165320;
    public static int assets_img_cta_click_and_collect_bg = 2131165321;
    public static int assets_img_edenred_100_100 = 2131165322;
    public static int assets_img_logo_inline_white = 2131165323;
    public static int assets_img_mastercard_100_100 = 2131165324;
    public static int assets_img_sodexo_100_100 = 2131165325;
    public static int assets_img_swile_100_100 = 2131165326;
    public static int assets_img_ticketfooter = 2131165327;
    public static int assets_img_up_100_100 = 2131165328;
    public static int assets_img_visa_100_100 = 2131165329;
    public static int assets_love = 2131165330;
    public static int node_modules_reactnativefloatinglabelinput_src_assets_make_invisible_black = 2131165448;
    public static int node_modules_reactnativefloatinglabelinput_src_assets_make_invisible_white = 2131165449;
    public static int node_modules_reactnativefloatinglabelinput_src_assets_make_visible_black = 2131165450;
    public static int node_modules_reactnativefloatinglabelinput_src_assets_make_visible_white = 2131165451;
    public static int node_modules_reactnativestars_exampleimages_starempty = 2131165452;
    public static int node_modules_reactnativestars_exampleimages_starfilled = 2131165453;
    public static int node_modules_reactnativestars_exampleimages_starhalf = 2131165454;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131165455;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131165456;
    public static int rn_edit_text_material = 2131165538;
    public static int splash_screen = 2131165539;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296325;
    public static int react_native_inspector_proxy_port = 2131296326;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
    public static int icon = 2131623938;
  }
  public static final class raw {
    private raw() {}

    public static int node_modules_reactnativeqrcodestyling_src_source = 2131755010;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131820573;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
  }
}
