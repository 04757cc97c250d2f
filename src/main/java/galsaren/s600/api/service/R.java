package galsaren.s600.api.service;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130903320;

    public static int font = 2130903482;

    public static int fontProviderAuthority = 2130903484;

    public static int fontProviderCerts = 2130903485;

    public static int fontProviderFetchStrategy = 2130903486;

    public static int fontProviderFetchTimeout = 2130903487;

    public static int fontProviderPackage = 2130903488;

    public static int fontProviderQuery = 2130903489;

    public static int fontStyle = 2130903491;

    public static int fontWeight = 2130903493;

    public static int keylines = 2130903577;

    public static int layout_anchor = 2130903592;

    public static int layout_anchorGravity = 2130903593;

    public static int layout_behavior = 2130903594;

    public static int layout_dodgeInsetEdges = 2130903639;

    public static int layout_insetEdge = 2130903648;

    public static int layout_keyline = 2130903649;

    public static int statusBarBackground = 2130903927;

    private attr() {}
  }

  public static final class bool {
    public static int abc_action_bar_embed_tabs = 2130968576;

    private bool() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131034801;

    public static int notification_icon_bg_color = 2131034802;

    public static int notification_material_background_media_default_color = 2131034803;

    public static int primary_text_default_material_dark = 2131034824;

    public static int ripple_material_light = 2131034832;

    public static int secondary_text_default_material_dark = 2131034840;

    public static int secondary_text_default_material_light = 2131034841;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131099738;

    public static int compat_button_inset_vertical_material = 2131099739;

    public static int compat_button_padding_horizontal_material = 2131099740;

    public static int compat_button_padding_vertical_material = 2131099741;

    public static int compat_control_corner_material = 2131099742;

    public static int notification_action_icon_size = 2131100203;

    public static int notification_action_text_size = 2131100204;

    public static int notification_big_circle_margin = 2131100205;

    public static int notification_content_margin_start = 2131100206;

    public static int notification_large_icon_height = 2131100207;

    public static int notification_large_icon_width = 2131100208;

    public static int notification_main_column_padding_top = 2131100209;

    public static int notification_media_narrow_margin = 2131100210;

    public static int notification_right_icon_size = 2131100211;

    public static int notification_right_side_padding_top = 2131100212;

    public static int notification_small_icon_background_padding = 2131100213;

    public static int notification_small_icon_size_as_large = 2131100214;

    public static int notification_subtext_size = 2131100216;

    public static int notification_top_pad = 2131100217;

    public static int notification_top_pad_large_text = 2131100218;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_launcher = 2131165322;

    public static int notification_action_background = 2131165380;

    public static int notification_bg = 2131165381;

    public static int notification_bg_low = 2131165382;

    public static int notification_bg_low_normal = 2131165383;

    public static int notification_bg_low_pressed = 2131165384;

    public static int notification_bg_normal = 2131165385;

    public static int notification_bg_normal_pressed = 2131165386;

    public static int notification_icon_background = 2131165387;

    public static int notification_template_icon_bg = 2131165389;

    public static int notification_template_icon_low_bg = 2131165390;

    public static int notification_tile_bg = 2131165391;

    public static int notify_panel_notification_icon_bg = 2131165392;

    private drawable() {}
  }

  public static final class id {
    public static int action0 = 2131230778;

    public static int action_container = 2131230786;

    public static int action_divider = 2131230788;

    public static int action_image = 2131230789;

    public static int action_text = 2131230795;

    public static int actions = 2131230796;

    public static int async = 2131230812;

    public static int blocking = 2131230826;

    public static int bottom = 2131230827;

    public static int cancel_action = 2131230834;

    public static int chronometer = 2131230851;

    public static int end = 2131230911;

    public static int end_padder = 2131230913;

    public static int forever = 2131230935;

    public static int icon = 2131230955;

    public static int icon_group = 2131230956;

    public static int info = 2131230967;

    public static int italic = 2131230972;

    public static int left = 2131230982;

    public static int line1 = 2131230985;

    public static int line3 = 2131230986;

    public static int media_actions = 2131231011;

    public static int none = 2131231058;

    public static int normal = 2131231059;

    public static int notification_background = 2131231064;

    public static int notification_main_column = 2131231065;

    public static int notification_main_column_container = 2131231066;

    public static int right = 2131231096;

    public static int right_icon = 2131231098;

    public static int right_side = 2131231099;

    public static int start = 2131231161;

    public static int status_bar_latest_event_content = 2131231170;

    public static int tag_transition_group = 2131231186;

    public static int text = 2131231195;

    public static int text2 = 2131231196;

    public static int time = 2131231215;

    public static int title = 2131231216;

    public static int top = 2131231222;

    private id() {}
  }

  public static final class integer {
    public static int cancel_button_image_alpha = 2131296260;

    public static int status_bar_notification_info_maxnum = 2131296312;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 2131427430;

    public static int notification_action_tombstone = 2131427431;

    public static int notification_media_action = 2131427432;

    public static int notification_media_cancel_action = 2131427433;

    public static int notification_template_big_media = 2131427434;

    public static int notification_template_big_media_custom = 2131427435;

    public static int notification_template_big_media_narrow = 2131427436;

    public static int notification_template_big_media_narrow_custom = 2131427437;

    public static int notification_template_custom_big = 2131427438;

    public static int notification_template_icon_group = 2131427439;

    public static int notification_template_lines_media = 2131427440;

    public static int notification_template_media = 2131427441;

    public static int notification_template_media_custom = 2131427442;

    public static int notification_template_part_chronometer = 2131427443;

    public static int notification_template_part_time = 2131427444;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131755049;

    public static int status_bar_notification_info_overflow = 2131755254;

    private string() {}
  }

  public static final class style {
    public static int AppBaseTheme = 2131820554;

    public static int AppTheme = 2131820555;

    public static int TextAppearance_Compat_Notification = 2131820991;

    public static int TextAppearance_Compat_Notification_Info = 2131820992;

    public static int TextAppearance_Compat_Notification_Info_Media = 2131820993;

    public static int TextAppearance_Compat_Notification_Line2 = 2131820994;

    public static int TextAppearance_Compat_Notification_Line2_Media = 2131820995;

    public static int TextAppearance_Compat_Notification_Media = 2131820996;

    public static int TextAppearance_Compat_Notification_Time = 2131820997;

    public static int TextAppearance_Compat_Notification_Time_Media = 2131820998;

    public static int TextAppearance_Compat_Notification_Title = 2131820999;

    public static int TextAppearance_Compat_Notification_Title_Media = 2131821000;

    public static int Widget_Compat_NotificationActionContainer = 2131821360;

    public static int Widget_Compat_NotificationActionText = 2131821361;

    public static int Widget_Support_CoordinatorLayout = 2131821634;

    private style() {}
  }

  public static final class styleable {
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int FontFamily_fontProviderSystemFontFamily = 6;

    public static int[] CoordinatorLayout = {
      2130903577, 2130903927
    };

    public static int[] CoordinatorLayout_Layout = {
      16842931, 2130903592, 2130903593, 2130903594, 2130903639,
      2130903648, 2130903649
    };

    public static int[] FontFamily = {
      2130903484, 2130903485, 2130903486, 2130903487, 2130903488,
      2130903489, 2130903490
    };

    public static int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130903482, 2130903491,
      2130903492, 2130903493, 2130904098
    };

    private styleable() {}
  }
}
