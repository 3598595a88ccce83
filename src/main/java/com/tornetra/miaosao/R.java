package com.tornetra.miaosao;

public final class R {
  private R() {}

  public static final class color {
    public static int manga_accent_coral = 2131034668;
    public static int manga_background = 2131034669;
    public static int splash_gradient_bottom = 2131034920;
    public static int splash_gradient_top = 2131034921;
    public static int splash_text_primary = 2131034922;
    public static int splash_text_subtitle = 2131034923;

    private color() {}
  }

  public static final class dimen {
    public static int video_padding = 2131100482;

    private dimen() {}
  }

  public static final class drawable {
    public static int background = 2131165306;
    public static int bg_privacy_dialog_btn_primary = 2131165413;
    public static int bg_privacy_dialog_btn_secondary = 2131165414;
    public static int bg_privacy_dialog_card = 2131165415;
    public static int feed_ad_background_selector = 2131165458;
    public static int feed_ad_mark = 2131165459;
    public static int ic_quick_action_create = 2131165489;
    public static int ic_quick_action_scan = 2131165490;
    public static int launch_background = 2131165494;
    public static int splash_app_logo = 2131165576;
    public static int splash_loading_gradient = 2131165577;
    public static int um_native_ad_background = 2131165593;
    public static int umeng_btn_blue = 2131165594;

    private drawable() {}
  }

  public static final class id {
    public static int ad_image = 2131230791;
    public static int ad_logo = 2131230792;
    public static int ad_tv_content = 2131230793;
    public static int ad_tv_title = 2131230794;
    public static int ad_video = 2131230795;
    public static int image = 2131230974;
    public static int main_layout = 2131231021;
    public static int media_clip = 2131231050;
    public static int native_ad = 2131231085;
    public static int privacy_back = 2131231145;
    public static int privacy_dialog_agree = 2131231146;
    public static int privacy_dialog_disagree = 2131231147;
    public static int privacy_dialog_message = 2131231148;
    public static int privacy_title = 2131231149;
    public static int privacy_web_view = 2131231150;
    public static int splash_ad_container = 2131231219;
    public static int splash_app_logo = 2131231220;
    public static int splash_app_tagline = 2131231221;
    public static int splash_app_title = 2131231222;
    public static int splash_loading_panel = 2131231223;
    public static int um_interstitial_bottom = 2131231366;
    public static int um_interstitial_btn_detail = 2131231367;
    public static int um_interstitial_content = 2131231368;
    public static int um_interstitial_frame = 2131231369;
    public static int um_interstitial_iv_close = 2131231370;
    public static int um_interstitial_iv_logo = 2131231371;
    public static int um_interstitial_mark = 2131231372;
    public static int um_interstitial_tv_content = 2131231373;
    public static int um_interstitial_tv_title = 2131231374;
    public static int video = 2131231427;

    private id() {}
  }

  public static final class layout {
    public static int activity_privacy_webview = 2131427356;
    public static int activity_reward_video = 2131427357;
    public static int activity_splash_ad = 2131427358;
    public static int dialog_privacy_consent = 2131427381;
    public static int pangle_feed_ad_layout = 2131427461;
    public static int pangle_native_banner_view = 2131427462;
    public static int umeng_interstitial_btm_layout = 2131427476;
    public static int umeng_interstitial_layout = 2131427477;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int splash_app_name = 2131755249;
    public static int splash_tagline = 2131755250;

    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131820852;
    public static int NormalTheme = 2131820874;

    private style() {}
  }

  public static final class xml {
    public static int apk_install_paths = 2131951616;
    public static int bd_file_paths = 2131951617;
    public static int bd_tools_file_paths = 2131951618;
    public static int file_paths = 2131951619;

    private xml() {}
  }
}
