package cn.dordator;

public final class R {
	public static final class anim{
		public static final int gd_grow_from_bottom = 0x7f040000;
		public static final int gd_grow_from_bottomleft_to_topright = 0x7f040001;
		public static final int gd_grow_from_bottomright_to_topleft = 0x7f040002;
		public static final int gd_grow_from_top = 0x7f040003;
		public static final int gd_grow_from_topleft_to_bottomright = 0x7f040004;
		public static final int gd_grow_from_topright_to_bottomleft = 0x7f040005;
		public static final int gd_rack = 0x7f040006;
		public static final int gd_shrink_from_bottom = 0x7f040007;
		public static final int gd_shrink_from_bottomleft_to_topright = 0x7f040008;
		public static final int gd_shrink_from_bottomright_to_topleft = 0x7f040009;
		public static final int gd_shrink_from_top = 0x7f04000a;
		public static final int gd_shrink_from_topleft_to_bottomright = 0x7f04000b;
		public static final int gd_shrink_from_topright_to_bottomleft = 0x7f04000c;
		public static final int slide_in = 0x7f04000d;
		public static final int slide_in_from_bottom = 0x7f04000e;
		public static final int slide_in_from_top = 0x7f04000f;
		public static final int slide_out = 0x7f040010;
		public static final int slide_out_to_bottom = 0x7f040011;
		public static final int slide_out_to_top = 0x7f040012;
	}
	public static final class array{
		public static final int UMageList = 0x7f0b0000;
		public static final int UMgenderList = 0x7f0b0001;
		public static final int pop_message_mode_values = 0x7f0b0003;
		public static final int pop_message_modes = 0x7f0b0002;
	}

	public static final class attr{
		public static final int centered = 0x7f010013;
		public static final int clipPadding = 0x7f01001e;
		public static final int collapsed_height = 0x7f010008;
		public static final int drag_scroll_start = 0x7f010009;
		public static final int fadeDelay = 0x7f010029;
		public static final int fadeLength = 0x7f01002a;
		public static final int fades = 0x7f010028;
		public static final int fillColor = 0x7f010017;
		public static final int float_background_color = 0x7f01000b;
		public static final int footerColor = 0x7f01001f;
		public static final int footerIndicatorHeight = 0x7f010022;
		public static final int footerIndicatorStyle = 0x7f010021;
		public static final int footerIndicatorUnderlinePadding = 0x7f010023;
		public static final int footerLineHeight = 0x7f010020;
		public static final int footerPadding = 0x7f010024;
		public static final int gapWidth = 0x7f01001d;
		public static final int gdQuickActionBarItemStyle = 0x7f010005;
		public static final int gdQuickActionBarStyle = 0x7f010004;
		public static final int gdQuickActionGridItemStyle = 0x7f010007;
		public static final int gdQuickActionGridStyle = 0x7f010006;
		public static final int itemHeight = 0x7f010003;
		public static final int itemWidth = 0x7f010002;
		public static final int lineWidth = 0x7f01001c;
		public static final int lsActionBarStyle = 0x7f010033;
		public static final int max_drag_scroll_speed = 0x7f01000a;
		public static final int noimg = 0x7f010000;
		public static final int pageColor = 0x7f010018;
		public static final int ptrAdapterViewBackground = 0x7f01002b;
		public static final int ptrDrawable = 0x7f010031;
		public static final int ptrHeaderBackground = 0x7f01002c;
		public static final int ptrHeaderSubTextColor = 0x7f01002e;
		public static final int ptrHeaderTextColor = 0x7f01002d;
		public static final int ptrMode = 0x7f01002f;
		public static final int ptrShowIndicator = 0x7f010030;
		public static final int radius = 0x7f010019;
		public static final int remove_mode = 0x7f01000c;
		public static final int selectedBold = 0x7f010025;
		public static final int selectedColor = 0x7f010014;
		public static final int snap = 0x7f01001a;
		public static final int state_state1 = 0x7f010001;
		public static final int strokeColor = 0x7f01001b;
		public static final int strokeWidth = 0x7f010015;
		public static final int title = 0x7f010032;
		public static final int titlePadding = 0x7f010026;
		public static final int topPadding = 0x7f010027;
		public static final int track_drag_scroll = 0x7f01000d;
		public static final int unselectedColor = 0x7f010016;
		public static final int vpiCirclePageIndicatorStyle = 0x7f01000e;
		public static final int vpiLinePageIndicatorStyle = 0x7f01000f;
		public static final int vpiTabPageIndicatorStyle = 0x7f010011;
		public static final int vpiTitlePageIndicatorStyle = 0x7f010010;
		public static final int vpiUnderlinePageIndicatorStyle = 0x7f010012;
	}


	public static final class bool{
		public static final int default_circle_indicator_centered = 0x7f0d0000;
		public static final int default_circle_indicator_snap = 0x7f0d0001;
		public static final int default_line_indicator_centered = 0x7f0d0002;
		public static final int default_title_indicator_selected_bold = 0x7f0d0003;
		public static final int default_underline_indicator_fades = 0x7f0d0004;
	}


	public static final class color {
		public static final int actionbar_background_end = 0x7f0c0014;
		public static final int actionbar_background_item_pressed_end = 0x7f0c0016;
		public static final int actionbar_background_item_pressed_start = 0x7f0c0015;
		public static final int actionbar_background_start = 0x7f0c0013;
		public static final int actionbar_separator = 0x7f0c0011;
		public static final int actionbar_title = 0x7f0c0012;
		public static final int button_text = 0x7f0c001e;
		public static final int dark = 0x7f0c0018;
		public static final int darkorange = 0x7f0c001b;
		public static final int default_circle_indicator_fill_color = 0x7f0c0008;
		public static final int default_circle_indicator_page_color = 0x7f0c0009;
		public static final int default_circle_indicator_stroke_color = 0x7f0c000a;
		public static final int default_line_indicator_selected_color = 0x7f0c000b;
		public static final int default_line_indicator_unselected_color = 0x7f0c000c;
		public static final int default_title_indicator_footer_color = 0x7f0c000d;
		public static final int default_title_indicator_selected_color = 0x7f0c000e;
		public static final int default_title_indicator_text_color = 0x7f0c000f;
		public static final int default_underline_indicator_selected_color = 0x7f0c0010;
		public static final int gray = 0x7f0c0019;
		public static final int orange = 0x7f0c001c;
		public static final int text = 0x7f0c001d;
		public static final int vpi__background_holo_dark = 0x7f0c0000;
		public static final int vpi__background_holo_light = 0x7f0c0001;
		public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f0c0004;
		public static final int vpi__bright_foreground_disabled_holo_light = 0x7f0c0005;
		public static final int vpi__bright_foreground_holo_dark = 0x7f0c0002;
		public static final int vpi__bright_foreground_holo_light = 0x7f0c0003;
		public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f0c0006;
		public static final int vpi__bright_foreground_inverse_holo_light = 0x7f0c0007;
		public static final int vpi__dark_theme = 0x7f0c001f;
		public static final int vpi__light_theme = 0x7f0c0020;
		public static final int white = 0x7f0c0017;
		public static final int yellow = 0x7f0c001a;
	}

	public static final class dimen {
		public static final int actionbar_height = 0x7f070012;
		public static final int actionbar_item_height = 0x7f070013;
		public static final int actionbar_item_width = 0x7f070014;
		public static final int default_circle_indicator_radius = 0x7f070002;
		public static final int default_circle_indicator_stroke_width = 0x7f070003;
		public static final int default_line_indicator_gap_width = 0x7f070005;
		public static final int default_line_indicator_line_width = 0x7f070004;
		public static final int default_line_indicator_stroke_width = 0x7f070006;
		public static final int default_title_indicator_clip_padding = 0x7f070007;
		public static final int default_title_indicator_footer_indicator_height = 0x7f070009;
		public static final int default_title_indicator_footer_indicator_underline_padding = 0x7f07000a;
		public static final int default_title_indicator_footer_line_height = 0x7f070008;
		public static final int default_title_indicator_footer_padding = 0x7f07000b;
		public static final int default_title_indicator_text_size = 0x7f07000c;
		public static final int default_title_indicator_title_padding = 0x7f07000d;
		public static final int default_title_indicator_top_padding = 0x7f07000e;
		public static final int gd_action_bar_height = 0x7f070000;
		public static final int gd_arrow_offset = 0x7f070001;
		public static final int homepage_hotsort_height = 0x7f070018;
		public static final int homepage_hotsort_hspacing = 0x7f070016;
		public static final int homepage_hotsort_vmargin = 0x7f070017;
		public static final int homepage_hotsort_vspacing = 0x7f070015;
		public static final int indicator_corner_radius = 0x7f070010;
		public static final int indicator_internal_padding = 0x7f070011;
		public static final int indicator_right_padding = 0x7f07000f;
	}


	public static final class drawable{
		public static final int action_bar_back = 0x7f020000;
		public static final int action_bar_bug_report = 0x7f020001;
		public static final int action_bar_line = 0x7f020002;
		public static final int action_bar_shop_detail = 0x7f020003;		
		public static final int actionbar_back_indicator = 0x7f020004;
		public static final int actionbar_background = 0x7f020005;
		public static final int actionbar_btn = 0x7f020006;
		public static final int actionbar_btn_normal = 0x7f020007;
		public static final int actionbar_btn_pressed = 0x7f020008;		
		public static final int arrow_down = 0x7f020009;
		public static final int arrow_right = 0x7f02000a;
		public static final int arrow_up = 0x7f02000b;
		public static final int background_topbar = 0x7f02000c;
		public static final int background_topbar2 = 0x7f02000d;		
		public static final int bg_block = 0x7f02000e;
		public static final int bg_btn_search = 0x7f02000f;
		public static final int bg_checkbox = 0x7f020010;
		public static final int bg_checkbox_1 = 0x7f020011;
		public static final int bg_discount_1 = 0x7f020012;		
		public static final int bg_discount_2 = 0x7f020013;
		public static final int bg_spinner = 0x7f020014;
		public static final int bg_spinner_1 = 0x7f020015;
		public static final int bg_tabbar = 0x7f020016;
		public static final int bg_title = 0x7f020017;
		public static final int bg_title_clean = 0x7f020018;
		public static final int border = 0x7f020019;
		public static final int btn_address = 0x7f02001a;
		public static final int btn_bluelink = 0x7f02001b;
		public static final int btn_bluelink_normal = 0x7f02001c;
		public static final int btn_bluelink_pressed = 0x7f02001d;
		public static final int btn_bluelink_selected = 0x7f02001e;
		public static final int btn_camera = 0x7f02001f;
		public static final int btn_camera_1 = 0x7f020020;
		public static final int btn_camera_selector = 0x7f020021;
		public static final int btn_card = 0x7f020022;
		public static final int btn_coupon = 0x7f020023;
		public static final int btn_coupon_download = 0x7f020024;
		public static final int btn_coupon_download_1 = 0x7f020025;
		public static final int btn_coupon_download_selector = 0x7f020026;
		public static final int btn_coupon_favorite = 0x7f020027;
		public static final int btn_coupon_favorite_1 = 0x7f020028;
		public static final int btn_coupon_favorite_selector = 0x7f020029;
		public static final int btn_coupon_share = 0x7f02002a;
		public static final int btn_coupon_share_1 = 0x7f02002b;
		public static final int btn_coupon_share_selector = 0x7f02002c;
		public static final int btn_discount = 0x7f02002d;
		public static final int btn_discount_01 = 0x7f02002e;
		public static final int btn_discount_02 = 0x7f02002f;
		public static final int btn_discount_03 = 0x7f020030;
		public static final int btn_discount_1 = 0x7f020031;
		public static final int btn_discount_1_selector = 0x7f020032;
		public static final int btn_discount_2 = 0x7f020033;
		public static final int btn_discount_2_selector = 0x7f020034;
		public static final int btn_discount_3 = 0x7f020035;
		public static final int btn_discount_3_selector = 0x7f020036;
		public static final int btn_dropdown = 0x7f020037;
		public static final int btn_dropdown2 = 0x7f020038;
		public static final int btn_dropdown_normal = 0x7f020039;
		public static final int btn_dropdown_pressed = 0x7f02003a;
		public static final int btn_favcoupon = 0x7f02003b;
		public static final int btn_favorites = 0x7f02003c;
		public static final int btn_invites = 0x7f02003d;
		public static final int btn_location = 0x7f02003e;
		public static final int btn_phone = 0x7f02003f;
		public static final int btn_red = 0x7f020040;
		public static final int btn_red_1 = 0x7f020041;
		public static final int btn_red_selector = 0x7f020042;
		public static final int btn_search = 0x7f020043;	
		public static final int btn_search_pressed = 0x7f020044;
		public static final int btn_shop_comment = 0x7f020045;
		public static final int btn_shop_comment_1 = 0x7f020046;
		public static final int btn_shop_comment_selector = 0x7f020047;
		public static final int btn_shop_favorite = 0x7f020048;
		public static final int btn_shop_favorite_1 = 0x7f020049;
		public static final int btn_shop_favorite_selector = 0x7f02004a;
		public static final int btn_shop_line = 0x7f02004b;
		public static final int btn_shop_line_1 = 0x7f02004c;
		public static final int btn_shop_line_selector = 0x7f02004d;
		public static final int btn_shop_map = 0x7f02004e;
		public static final int btn_shop_map_1 = 0x7f02004f;
		public static final int btn_shop_share = 0x7f020050;
		public static final int btn_shop_share_1 = 0x7f020051;
		public static final int btn_shop_share_selector = 0x7f020052;		
		public static final int btn_togo = 0x7f020053;
		public static final int color_dark_gray = 0x7f020054;
		public static final int color_gray = 0x7f020055;
		public static final int color_orange = 0x7f020056;
		public static final int current_position = 0x7f020057;
		public static final int default_ptr_drawable = 0x7f020058;
		public static final int discount_button_color_selector = 0x7f020059;
		public static final int gd_action_bar_add = 0x7f02005a;
		public static final int gd_action_bar_all_friends = 0x7f02005b;
		public static final int gd_action_bar_compass = 0x7f02005c;
		public static final int gd_action_bar_compose = 0x7f02005d;
		public static final int gd_action_bar_edit = 0x7f02005e;
		public static final int gd_action_bar_export = 0x7f02005f;
		public static final int gd_action_bar_eye = 0x7f020060;
		public static final int gd_action_bar_gallery = 0x7f020061;
		public static final int gd_action_bar_group = 0x7f020062;
		public static final int gd_action_bar_help = 0x7f020063;
		public static final int gd_action_bar_home = 0x7f020064;
		public static final int gd_action_bar_info = 0x7f020065;
		public static final int gd_action_bar_item_focused = 0x7f020066;
		public static final int gd_action_bar_item_pressed = 0x7f020067;
		public static final int gd_action_bar_list = 0x7f020068;
		public static final int gd_action_bar_locate = 0x7f020069;
		public static final int gd_action_bar_locate_myself = 0x7f02006a;
		public static final int gd_action_bar_mail = 0x7f02006b;
		public static final int gd_action_bar_refresh = 0x7f02006c;
		public static final int gd_action_bar_search = 0x7f02006d;
		public static final int gd_action_bar_settings = 0x7f02006e;
		public static final int gd_action_bar_share = 0x7f02006f;
		public static final int gd_action_bar_slideshow = 0x7f020070;
		public static final int gd_action_bar_sort_alpha = 0x7f020071;
		public static final int gd_action_bar_sort_by_size = 0x7f020072;
		public static final int gd_action_bar_star = 0x7f020073;
		public static final int gd_action_bar_take_photo = 0x7f020074;
		public static final int gd_action_bar_talk = 0x7f020075;
		public static final int gd_action_bar_trashcan = 0x7f020076;
		public static final int gd_quick_action_arrow_up = 0x7f020077;
		public static final int gd_quick_action_bar_arrow_down = 0x7f020078;
		public static final int gd_quick_action_bar_background = 0x7f020079;
		public static final int gd_quick_action_bar_bottom_frame = 0x7f02007a;
		public static final int gd_quick_action_bar_grip_left = 0x7f02007b;
		public static final int gd_quick_action_bar_grip_right = 0x7f02007c;
		public static final int gd_quick_action_bar_item = 0x7f02007d;
		public static final int gd_quick_action_bar_item_normal = 0x7f02007e;
		public static final int gd_quick_action_bar_item_pressed = 0x7f02007f;
		public static final int gd_quick_action_bar_item_selected = 0x7f020080;
		public static final int gd_quick_action_grid_arrow_down = 0x7f020081;
		public static final int gd_quick_action_grid_bg = 0x7f020082;
		public static final int gd_quick_action_grid_bottom_frame = 0x7f020083;
		public static final int gd_quick_action_grid_selector = 0x7f020084;
		public static final int gd_quick_action_grid_selector_focused = 0x7f020085;
		public static final int gd_quick_action_grid_selector_pressed = 0x7f020086;
		public static final int gd_quick_action_top_frame = 0x7f020087;
		public static final int ic_more = 0x7f020088;
		public static final int ic_preference_first_normal = 0x7f020089;
		public static final int ic_preference_first_pressed = 0x7f02008a;
		public static final int ic_preference_last_normal = 0x7f02008b;
		public static final int ic_preference_last_pressed = 0x7f02008c;
		public static final int ic_preference_normal = 0x7f02008d;
		public static final int ic_preference_pressed = 0x7f02008e;
		public static final int ic_preference_single_normal = 0x7f02008f;
		public static final int ic_preference_single_pressed = 0x7f020090;
		public static final int ico_arrow_label = 0x7f020091;
		public static final int ico_coupon_alimit = 0x7f020092;
		public static final int ico_coupon_exchange = 0x7f020093;
		public static final int ico_coupon_tlimit = 0x7f020094;
		public static final int ico_jiantou01 = 0x7f020095;
		public static final int ico_jiantou02 = 0x7f020096;
		public static final int ico_star_03 = 0x7f020097;
		public static final int ico_star_04 = 0x7f020098;
		public static final int icon = 0x7f020099;
		public static final int image_viewer_bg = 0x7f02009a;
		public static final int imageviewer_btn_bg_d = 0x7f02009b;
		public static final int imageviewer_btn_bg_n = 0x7f02009c;
		public static final int indicator_bg_bottom = 0x7f02009d;
		public static final int indicator_bg_top = 0x7f02009e;
		public static final int is_card = 0x7f02009f;
		public static final int ls_arrow_down = 0x7f0200a0;
		public static final int lsnoimg = 0x7f0200a1;
		public static final int marker_location = 0x7f0200a2;
		public static final int noimg = 0x7f0200a3;
		public static final int pin = 0x7f0200a4;
		public static final int preference_first_item = 0x7f0200a5;
		public static final int preference_header = 0x7f0200a6;
		public static final int preference_item = 0x7f0200a7;
		public static final int preference_last_item = 0x7f0200a8;
		public static final int preference_single_item = 0x7f0200a9;
		public static final int radio = 0x7f0200aa;
		public static final int rating_bar = 0x7f0200ab;
		public static final int recommend = 0x7f0200ac;
		public static final int recommend_1 = 0x7f0200ad;
		public static final int statusbar_logo = 0x7f0200ae;
		public static final int tab_icon_coupon = 0x7f0200af;
		public static final int tab_icon_coupon_01 = 0x7f0200b0;
		public static final int tab_icon_discount = 0x7f0200b1;
		public static final int tab_icon_discount_01 = 0x7f0200b2;
		public static final int tab_icon_me = 0x7f0200b3;
		public static final int tab_icon_me_01 = 0x7f0200b4;
		public static final int tab_icon_more = 0x7f0200b5;
		public static final int tab_icon_more_01 = 0x7f0200b6;
		public static final int tab_icon_shop = 0x7f0200b7;
		public static final int tab_icon_shop_01 = 0x7f0200b8;
		public static final int tip_1 = 0x7f0200b9;
		public static final int tip_2 = 0x7f0200ba;
		public static final int tip_3 = 0x7f0200bb;
		public static final int umeng_fb_bar_bg = 0x7f0200bc;
		public static final int umeng_fb_blank_selector = 0x7f0200bd;
		public static final int umeng_fb_bottom_banner = 0x7f0200be;
		public static final int umeng_fb_dev_bubble = 0x7f0200bf;
		public static final int umeng_fb_gradient_green = 0x7f0200c0;
		public static final int umeng_fb_gradient_orange = 0x7f0200c1;
		public static final int umeng_fb_gray_frame = 0x7f0200c2;
		public static final int umeng_fb_list_item = 0x7f0200c3;
		public static final int umeng_fb_list_item_pressed = 0x7f0200c4;
		public static final int umeng_fb_list_item_selector = 0x7f0200c5;
		public static final int umeng_fb_point_new = 0x7f0200c6;
		public static final int umeng_fb_point_normal = 0x7f0200c7;
		public static final int umeng_fb_see_list_normal = 0x7f0200c8;
		public static final int umeng_fb_see_list_pressed = 0x7f0200c9;
		public static final int umeng_fb_see_list_selector = 0x7f0200ca;
		public static final int umeng_fb_statusbar_icon = 0x7f0200cb;
		public static final int umeng_fb_submit_selector = 0x7f0200cc;
		public static final int umeng_fb_top_banner = 0x7f0200cd;
		public static final int umeng_fb_user_bubble = 0x7f0200ce;
		public static final int umeng_fb_write_normal = 0x7f0200cf;
		public static final int umeng_fb_write_pressed = 0x7f0200d0;
		public static final int umeng_fb_write_selector = 0x7f0200d1;
		public static final int vpi__tab_indicator = 0x7f0200d2;
		public static final int vpi__tab_selected_focused_holo = 0x7f0200d3;
		public static final int vpi__tab_selected_holo = 0x7f0200d4;
		public static final int vpi__tab_selected_pressed_holo = 0x7f0200d5;
		public static final int vpi__tab_unselected_focused_holo = 0x7f0200d6;
		public static final int vpi__tab_unselected_holo = 0x7f0200d7;
		public static final int vpi__tab_unselected_pressed_holo = 0x7f0200d8;


	}

	public static final class id {
		public static final int account_logout = 0x7f080084;
		public static final int account_switch = 0x7f080083;
		public static final int actionbar_actions = 0x7f080013;
		public static final int actionbar_home = 0x7f08000e;
		public static final int actionbar_home_bg = 0x7f080010;
		public static final int actionbar_home_btn = 0x7f080011;
		public static final int actionbar_home_is_back = 0x7f080012;
		public static final int actionbar_home_logo = 0x7f08000f;
		public static final int actionbar_item = 0x7f080016;
		public static final int actionbar_progress = 0x7f080014;
		public static final int actionbar_title = 0x7f080015;
		public static final int ad = 0x7f080065;
		public static final int address = 0x7f080076;
		public static final int address1 = 0x7f08004e;
		public static final int back = 0x7f080069;
		public static final int bg = 0x7f08009d;
		public static final int bmaps = 0x7f080074;
		public static final int both = 0x7f08000a;
		public static final int btn_area = 0x7f08003a;
		public static final int btn_clear = 0x7f08004a;
		public static final int btn_favorite = 0x7f08002f;
		public static final int btn_filter = 0x7f080056;
		public static final int btn_search = 0x7f080038;
		public static final int btn_signup = 0x7f080073;
		public static final int btn_sort = 0x7f080094;
		public static final int btn_submit = 0x7f080049;
		public static final int camera = 0x7f08007b;
		public static final int card = 0x7f08008b;
		public static final int catalog = 0x7f080091;
		public static final int comments = 0x7f08008f;
		public static final int confirm = 0x7f08009c;
		public static final int container = 0x7f080070;
		public static final int content = 0x7f080021;
		public static final int coupon = 0x7f08008c;
		public static final int coupons = 0x7f08002e;
		public static final int current_action = 0x7f080071;
		public static final int date = 0x7f080023;
		public static final int default_ad = 0x7f080019;
		public static final int desc = 0x7f08002c;
		public static final int discount = 0x7f08008d;
		public static final int distance = 0x7f080036;
		public static final int drag = 0x7f080005;
		public static final int expire = 0x7f08002a;
		public static final int fav_coupons = 0x7f080082;
		public static final int fav_shops = 0x7f080081;
		public static final int filter_pages = 0x7f08003d;
		public static final int first_scroll_view = 0x7f08006c;
		public static final int fling = 0x7f080001;
		public static final int fortune = 0x7f08007e;
		public static final int gallery = 0x7f08005a;
		public static final int gdi_arrow_down = 0x7f080061;
		public static final int gdi_arrow_up = 0x7f08005c;
		public static final int gdi_footer = 0x7f080060;
		public static final int gdi_grid = 0x7f080062;
		public static final int gdi_header = 0x7f08005b;
		public static final int gdi_quick_action_items = 0x7f08005f;
		public static final int gdi_rack = 0x7f08005e;
		public static final int gdi_scroll = 0x7f08005d;
		public static final int gps_city = 0x7f08001f;
		public static final int gps_hud = 0x7f08001e;
		public static final int grid1 = 0x7f080066;
		public static final int grid2 = 0x7f080067;
		public static final int gridview = 0x7f08000b;
		public static final int hot_area = 0x7f080042;
		public static final int hot_sort = 0x7f080098;
		public static final int ico = 0x7f080035;
		public static final int ico_arrow_label = 0x7f08009e;
		public static final int ico_left = 0x7f08009f;
		public static final int ico_right = 0x7f0800a0;
		public static final int icons = 0x7f08008a;
		public static final int image_container = 0x7f08006b;
		public static final int image_view = 0x7f08006d;
		public static final int img = 0x7f08001a;
		public static final int indicator = 0x7f080018;
		public static final int info = 0x7f08006f;
		public static final int invites = 0x7f080080;
		public static final int is_card = 0x7f080090;
		public static final int line1 = 0x7f080024;
		public static final int line_title = 0x7f080075;
		public static final int list_brands = 0x7f080054;
		public static final int list_data = 0x7f080052;
		public static final int list_markets = 0x7f080053;
		public static final int loading = 0x7f080063;
		public static final int location = 0x7f080093;
		public static final int location_text = 0x7f080072;
		public static final int main = 0x7f080077;
		public static final int more = 0x7f080089;
		public static final int mpoint = 0x7f08007d;
		public static final int name = 0x7f080029;
		public static final int nickname = 0x7f080020;
		public static final int none = 0x7f080000;
		public static final int notice_success = 0x7f080032;
		public static final int operator_area = 0x7f080068;
		public static final int other = 0x7f08002b;
		public static final int pager = 0x7f080017;
		public static final int password = 0x7f08009b;
		public static final int pg_area_selector = 0x7f08003e;
		public static final int pg_filter_selector = 0x7f080043;
		public static final int pg_sort_selector = 0x7f080095;
		public static final int phone = 0x7f080030;
		public static final int phone1 = 0x7f08004d;
		public static final int picture = 0x7f08007a;
		public static final int price = 0x7f080025;
		public static final int pullDownFromTop = 0x7f080008;
		public static final int pullUpFromBottom = 0x7f080009;
		public static final int pull_list = 0x7f080092;
		public static final int pull_to_refresh_image = 0x7f080087;
		public static final int pull_to_refresh_listview = 0x7f080088;
		public static final int pull_to_refresh_sub_text = 0x7f080086;
		public static final int pull_to_refresh_text = 0x7f080085;
		public static final int radio0 = 0x7f080045;
		public static final int radio1 = 0x7f080046;
		public static final int radio2 = 0x7f080047;
		public static final int radio3 = 0x7f080048;
		public static final int rating = 0x7f080078;
		public static final int recommend_desc = 0x7f08004c;
		public static final int rg_climit = 0x7f080044;
		public static final int rg_type = 0x7f080099;
		public static final int row = 0x7f080034;
		public static final int save = 0x7f08006a;
		public static final int score = 0x7f080079;
		public static final int screen = 0x7f08000d;
		public static final int scrollview = 0x7f080026;
		public static final int search = 0x7f080037;
		public static final int shop = 0x7f080028;
		public static final int shops = 0x7f08002d;
		public static final int slide = 0x7f080002;
		public static final int slideLeft = 0x7f080004;
		public static final int slideRight = 0x7f080003;
		public static final int sms = 0x7f080031;
		public static final int sp_area = 0x7f08003f;
		public static final int sp_area1 = 0x7f080039;
		public static final int sp_circle = 0x7f080040;
		public static final int sp_distance = 0x7f08009a;
		public static final int sp_landmark = 0x7f080041;
		public static final int sp_order = 0x7f08003c;
		public static final int sp_sort = 0x7f080055;
		public static final int sp_sort1 = 0x7f080096;
		public static final int sp_sort2 = 0x7f080097;
		public static final int sp_strenth = 0x7f080057;
		public static final int sp_type = 0x7f08003b;
		public static final int stars = 0x7f080022;
		public static final int summary = 0x7f08001d;
		public static final int switcher = 0x7f080059;
		public static final int text = 0x7f080064;
		public static final int text3 = 0x7f080058;
		public static final int tip = 0x7f08007f;
		public static final int title = 0x7f08001b;
		public static final int togo = 0x7f08008e;
		public static final int toolbar = 0x7f080027;
		public static final int triangle = 0x7f080006;
		public static final int txt_phone = 0x7f080033;
		public static final int type = 0x7f08001c;
		public static final int umeng_analytics_app = 0x7f0800a1;
		public static final int umeng_analytics_appIcon = 0x7f0800a2;
		public static final int umeng_analytics_description = 0x7f0800a6;
		public static final int umeng_analytics_notification = 0x7f0800a4;
		public static final int umeng_analytics_progress_bar = 0x7f0800a7;
		public static final int umeng_analytics_progress_text = 0x7f0800a3;
		public static final int umeng_analytics_title = 0x7f0800a5;
		public static final int umeng_common_app = 0x7f0800a8;
		public static final int umeng_common_appIcon = 0x7f0800a9;
		public static final int umeng_common_description = 0x7f0800ad;
		public static final int umeng_common_notification = 0x7f0800ab;
		public static final int umeng_common_progress_bar = 0x7f0800ae;
		public static final int umeng_common_progress_text = 0x7f0800aa;
		public static final int umeng_common_title = 0x7f0800ac;
		public static final int umeng_fb_age_spinner = 0x7f0800cd;
		public static final int umeng_fb_app = 0x7f0800be;
		public static final int umeng_fb_appIcon = 0x7f0800bf;
		public static final int umeng_fb_atomLinearLayout = 0x7f0800af;
		public static final int umeng_fb_atom_left_margin = 0x7f0800b0;
		public static final int umeng_fb_atom_right_margin = 0x7f0800b4;
		public static final int umeng_fb_atomtxt = 0x7f0800b2;
		public static final int umeng_fb_bottom_sub = 0x7f0800b6;
		public static final int umeng_fb_btnSendFb = 0x7f0800b8;
		public static final int umeng_fb_bubble = 0x7f0800b1;
		public static final int umeng_fb_content = 0x7f0800cc;
		public static final int umeng_fb_conversation_title = 0x7f0800b5;
		public static final int umeng_fb_description = 0x7f0800c3;
		public static final int umeng_fb_dev_reply = 0x7f0800bc;
		public static final int umeng_fb_editTxtFb = 0x7f0800b7;
		public static final int umeng_fb_exitBtn = 0x7f0800c7;
		public static final int umeng_fb_feedbackpreview = 0x7f0800bb;
		public static final int umeng_fb_gender_spinner = 0x7f0800ce;
		public static final int umeng_fb_goback_btn = 0x7f0800ca;
		public static final int umeng_fb_imgBtn_submitFb = 0x7f0800b9;
		public static final int umeng_fb_new_dev_reply_box = 0x7f0800c6;
		public static final int umeng_fb_new_reply_alert_title = 0x7f0800c5;
		public static final int umeng_fb_new_reply_notifier = 0x7f0800ba;
		public static final int umeng_fb_notification = 0x7f0800c1;
		public static final int umeng_fb_progress_bar = 0x7f0800c4;
		public static final int umeng_fb_progress_text = 0x7f0800c0;
		public static final int umeng_fb_rootId = 0x7f0800c9;
		public static final int umeng_fb_see_detail_btn = 0x7f0800c8;
		public static final int umeng_fb_see_list_btn = 0x7f0800cb;
		public static final int umeng_fb_stateOrTime = 0x7f0800b3;
		public static final int umeng_fb_state_or_date = 0x7f0800bd;
		public static final int umeng_fb_submit = 0x7f0800cf;
		public static final int umeng_fb_title = 0x7f0800c2;
		public static final int underline = 0x7f080007;
		public static final int username = 0x7f08007c;
		public static final int vote1 = 0x7f080051;
		public static final int vote2 = 0x7f080050;
		public static final int vote3 = 0x7f08004f;
		public static final int votes = 0x7f08004b;
		public static final int webview = 0x7f08000c;
		public static final int zoom_controls = 0x7f08006e;
	}

	public static final class integer{
		public static final int default_circle_indicator_orientation = 0x7f0e0000;
		public static final int default_title_indicator_footer_indicator_style = 0x7f0e0001;
		public static final int default_underline_indicator_fade_delay = 0x7f0e0002;
		public static final int default_underline_indicator_fade_length = 0x7f0e0003;
	}
	
	public static final class layout {
		public static final int about = 0x7f030000;
		public static final int actionbar = 0x7f030001;
		public static final int actionbar_item = 0x7f030002;
		public static final int activity_label = 0x7f030003;
		public static final int ad = 0x7f030004;
		public static final int brand_item = 0x7f030005;
		public static final int btn_city = 0x7f030006;
		public static final int city_item = 0x7f030007;
		public static final int city_selector = 0x7f030008;
		public static final int city_selector_footer = 0x7f030009;
		public static final int comment_detail = 0x7f03000a;
		public static final int comment_item = 0x7f03000b;
		public static final int coupon = 0x7f03000c;
		public static final int coupon_download = 0x7f03000d;
		public static final int coupon_item = 0x7f03000e;
		public static final int coupon_list = 0x7f03000f;
		public static final int coupon_search_bar = 0x7f030010;
		public static final int data_load = 0x7f030011;
		public static final int discount = 0x7f030012;
		public static final int discount_item = 0x7f030013;
		public static final int discount_list = 0x7f030014;
		public static final int discount_search_bar = 0x7f030015;
		public static final int double_line_item2 = 0x7f030016;
		public static final int full_line_button = 0x7f030017;
		public static final int gallery = 0x7f030018;
		public static final int gd_quick_action_bar = 0x7f030019;
		public static final int gd_quick_action_bar_item = 0x7f03001a;
		public static final int gd_quick_action_grid = 0x7f03001b;
		public static final int gd_quick_action_grid_item = 0x7f03001c;
		public static final int help = 0x7f03001d;
		public static final int home_sort_item = 0x7f03001e;
		public static final int homepage = 0x7f03001f;
		public static final int hotlink = 0x7f030020;
		public static final int image_viewer = 0x7f030021;
		public static final int info_screen = 0x7f030022;
		public static final int line_hotlink = 0x7f030023;
		public static final int list_divider = 0x7f030024;
		public static final int loading_screen = 0x7f030025;
		public static final int locating = 0x7f030026;
		public static final int login = 0x7f030027;
		public static final int lsactionbar = 0x7f030028;
		public static final int main = 0x7f030029;
		public static final int main_menu_item = 0x7f03002a;
		public static final int map = 0x7f03002b;
		public static final int market_item = 0x7f03002c;
		public static final int menu_item = 0x7f03002d;
		public static final int more_item = 0x7f03002e;
		public static final int more_item2 = 0x7f03002f;
		public static final int post_comment = 0x7f030030;
		public static final int profile = 0x7f030031;
		public static final int pull_to_refresh_header = 0x7f030032;
		public static final int pull_to_refresh_list = 0x7f030033;
		public static final int search = 0x7f030034;
		public static final int search_item = 0x7f030035;
		public static final int shop = 0x7f030036;
		public static final int shop_bug_report = 0x7f030037;
		public static final int shop_detail = 0x7f030038;
		public static final int shop_item = 0x7f030039;
		public static final int shop_item2 = 0x7f03003a;
		public static final int shop_list = 0x7f03003b;
		public static final int shop_property = 0x7f03003c;
		public static final int shop_search_bar = 0x7f03003d;
		public static final int signup = 0x7f03003e;
		public static final int simple_button_large = 0x7f03003f;
		public static final int simple_button_medium = 0x7f030040;
		public static final int simple_container = 0x7f030041;
		public static final int simple_list = 0x7f030042;
		public static final int simple_pull_refresh_list = 0x7f030043;
		public static final int simple_spinner_item = 0x7f030044;
		public static final int simple_spinner_item2 = 0x7f030045;
		public static final int special_coupon = 0x7f030046;
		public static final int special_coupon_item = 0x7f030047;
		public static final int special_coupon_slide_item = 0x7f030048;
		public static final int splash = 0x7f030049;
		public static final int umeng_analytics_download_notification = 0x7f03004a;
		public static final int umeng_common_download_notification = 0x7f03004b;
		public static final int umeng_fb_atom = 0x7f03004c;
		public static final int umeng_fb_conversation = 0x7f03004d;
		public static final int umeng_fb_conversation_item = 0x7f03004e;
		public static final int umeng_fb_conversations = 0x7f03004f;
		public static final int umeng_fb_conversations_item = 0x7f030050;
		public static final int umeng_fb_download_notification = 0x7f030051;
		public static final int umeng_fb_list_item = 0x7f030052;
		public static final int umeng_fb_new_reply_alert_dialog = 0x7f030053;
		public static final int umeng_fb_send_feedback = 0x7f030054;
	}
	public static final class raw{
		public static final int homesort = 0x7f060000;
		public static final int hotarea = 0x7f060001;		
	}
	public static final class string {
		public static final int UMAppUpdate = 0x7f09002a;
		public static final int UMBreak_Network = 0x7f090025;
		public static final int UMContentTooLong = 0x7f09000a;
		public static final int UMDeleteFeedback = 0x7f09001f;
		public static final int UMDeleteMsg = 0x7f090021;
		public static final int UMDeleteThread = 0x7f09001d;
		public static final int UMDialog_InstallAPK = 0x7f09002d;
		public static final int UMEmptyFbNotAllowed = 0x7f090009;
		public static final int UMFbList_ListItem_State_Fail = 0x7f09000d;
		public static final int UMFbList_ListItem_State_ReSend = 0x7f09000b;
		public static final int UMFbList_ListItem_State_Resending = 0x7f090011;
		public static final int UMFbList_ListItem_State_Sending = 0x7f09000c;
		public static final int UMFb_Atom_State_Fail = 0x7f09000e;
		public static final int UMFb_Atom_State_Resend = 0x7f090010;
		public static final int UMFb_Atom_State_Sending = 0x7f09000f;
		public static final int UMFeedbackContent = 0x7f090016;
		public static final int UMFeedbackConversationTitle = 0x7f090014;
		public static final int UMFeedbackGoBack = 0x7f090018;
		public static final int UMFeedbackGotIt = 0x7f090019;
		public static final int UMFeedbackListTitle = 0x7f090013;
		public static final int UMFeedbackSeeDetail = 0x7f09001a;
		public static final int UMFeedbackSummit = 0x7f090017;
		public static final int UMFeedbackTitle = 0x7f090015;
		public static final int UMFeedbackUmengTitle = 0x7f090012;
		public static final int UMGprsCondition = 0x7f090028;
		public static final int UMNewReplyAlertTitle = 0x7f09001c;
		public static final int UMNewReplyFlick = 0x7f090022;
		public static final int UMNewReplyHint = 0x7f090024;
		public static final int UMNewReplyTitle = 0x7f090023;
		public static final int UMNewVersion = 0x7f090027;
		public static final int UMNotNow = 0x7f09002b;
		public static final int UMResendFeedback = 0x7f090020;
		public static final int UMToast_IsUpdating = 0x7f09002c;
		public static final int UMUpdateNow = 0x7f090029;
		public static final int UMUpdateTitle = 0x7f090026;
		public static final int UMViewFeedback = 0x7f09001e;
		public static final int UMViewThread = 0x7f09001b;
		public static final int actionbar_activity_not_found = 0x7f090034;
		public static final int activity_day_before = 0x7f090008;
		public static final int activity_hour_before = 0x7f090005;
		public static final int activity_minute_before = 0x7f090004;
		public static final int activity_the_day_before_yesterday = 0x7f090007;
		public static final int activity_yesterday = 0x7f090006;
		public static final int app_name = 0x7f090035;
		public static final int app_package = 0x7f090000;
		public static final int app_schema = 0x7f090001;
		public static final int intent_component_imageviewer = 0x7f090002;
		public static final int network_connect_error = 0x7f090003;
		public static final int pull_to_refresh_from_bottom_pull_label = 0x7f090031;
		public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f090033;
		public static final int pull_to_refresh_from_bottom_release_label = 0x7f090032;
		public static final int pull_to_refresh_pull_label = 0x7f09002e;
		public static final int pull_to_refresh_refreshing_label = 0x7f090030;
		public static final int pull_to_refresh_release_label = 0x7f09002f;
		public static final int txt_empty = 0x7f090036;
		public static final int txt_hint_text_coupon = 0x7f090039;
		public static final int txt_hint_text_discount = 0x7f090038;
		public static final int txt_hint_text_shop = 0x7f090037;
		public static final int val_shop_suggestion_authority = 0x7f09003a;
	}

	public static final class style {
		public static final int ActionBar = 0x7f0a0019;
		public static final int ActionBarHomeItem = 0x7f0a001b;
		public static final int ActionBarHomeLogo = 0x7f0a001c;
		public static final int ActionBarItem = 0x7f0a001a;
		public static final int ActionBarProgressBar = 0x7f0a001d;
		public static final int ContentOverlay = 0x7f0a0014;
		public static final int CustomSpinnerItemStyle = 0x7f0a0024;
		public static final int CustomSpinnerStyle = 0x7f0a0023;
		public static final int GreenDroid = 0x7f0a0000;
		public static final int GreenDroid_Animation = 0x7f0a0001;
		public static final int GreenDroid_Animation_PopDown = 0x7f0a0003;
		public static final int GreenDroid_Animation_PopDown_Center = 0x7f0a0006;
		public static final int GreenDroid_Animation_PopDown_Left = 0x7f0a0004;
		public static final int GreenDroid_Animation_PopDown_Right = 0x7f0a0005;
		public static final int GreenDroid_Animation_PopUp = 0x7f0a0007;
		public static final int GreenDroid_Animation_PopUp_Center = 0x7f0a000a;
		public static final int GreenDroid_Animation_PopUp_Left = 0x7f0a0008;
		public static final int GreenDroid_Animation_PopUp_Right = 0x7f0a0009;
		public static final int GreenDroid_Widget = 0x7f0a0002;
		public static final int GreenDroid_Widget_QuickAction = 0x7f0a000b;
		public static final int GreenDroid_Widget_QuickAction_Bar = 0x7f0a000c;
		public static final int GreenDroid_Widget_QuickAction_Bar_Item = 0x7f0a000f;
		public static final int GreenDroid_Widget_QuickAction_Grid = 0x7f0a000d;
		public static final int GreenDroid_Widget_QuickAction_Grid_Item = 0x7f0a0010;
		public static final int GreenDroid_Widget_QuickAction_Item = 0x7f0a000e;
		public static final int MainActionBar = 0x7f0a0025;
		public static final int RatingBar = 0x7f0a0022;
		public static final int SubActionBar = 0x7f0a0026;
		public static final int TextAppearance_TabPageIndicator = 0x7f0a0018;
		public static final int Theme_LBS = 0x7f0a0034;
		public static final int Theme_LBS_CleanTitle = 0x7f0a0035;
		public static final int Theme_PageIndicatorDefaults = 0x7f0a0015;
		public static final int Widget = 0x7f0a0016;
		public static final int Widget_TabPageIndicator = 0x7f0a0017;
		public static final int area_item_style_circle = 0x7f0a0031;
		public static final int area_item_style_district = 0x7f0a0030;
		public static final int area_item_style_landmark = 0x7f0a0032;
		public static final int block_button = 0x7f0a0027;
		public static final int bottom_toolbar_style = 0x7f0a002f;
		public static final int filter_header = 0x7f0a0029;
		public static final int filter_header2 = 0x7f0a002a;
		public static final int filter_row_content = 0x7f0a002c;
		public static final int filter_row_label = 0x7f0a002b;
		public static final int filter_spinner = 0x7f0a002d;
		public static final int hot_link = 0x7f0a002e;
		public static final int image_viewer_button = 0x7f0a0013;
		public static final int notification_download_content = 0x7f0a0012;
		public static final int notification_download_title = 0x7f0a0011;
		public static final int radio_button = 0x7f0a0033;
		public static final int text = 0x7f0a001e;
		public static final int text_GRAY = 0x7f0a001f;
		public static final int text_MIDDLE = 0x7f0a0020;
		public static final int text_MIDDLE_DARK = 0x7f0a0021;
		public static final int vote_button = 0x7f0a0028;
	}

	public static final class styleable {  
		public static final int ActionBar_title = 0;  
		public static final int[] ActionBar = { 0x7f010032 };  
		  
		/** 
		 * <p>This symbol is the offset where the {@link android.R.attr#orientation} 
		 * attribute's value can be found in the {@link #CirclePageIndicator} array. 
		 * @attr description 
		 */  
		public static final int CirclePageIndicator_android_orientation = 0;  
		/** 
		 * <p>This symbol is the offset where the {@link cn.dordator.R.attr#centered} 
		 * attribute's value can be found in the {@link #CirclePageIndicator} array. 
		 * @attr description 
		 */  
		public static final int CirclePageIndicator_centered = 1;  
		/** 
		 * <p>This symbol is the offset where the {@link cn.dordator.R.attr#strokeWidth} 
		 * attribute's value can be found in the {@link #CirclePageIndicator} array. 
		 * @attr description 
		 */  
		public static final int CirclePageIndicator_strokeWidth = 2;  
		/** 
		 * <p>This symbol is the offset where the {@link cn.dordator.R.attr#fillColor} 
		 * attribute's value can be found in the {@link #CirclePageIndicator} array. 
		 * @attr description 
		 */  
		public static final int CirclePageIndicator_fillColor = 3;  
		/** 
		 * <p>This symbol is the offset where the {@link cn.dordator.R.attr#pageColor} 
		 * attribute's value can be found in the {@link #CirclePageIndicator} array. 
		 * @attr description 
		 */  
		public static final int CirclePageIndicator_pageColor = 4;  
		/** 
		 * <p>This symbol is the offset where the {@link cn.dordator.R.attr#radius} 
		 * attribute's value can be found in the {@link #CirclePageIndicator} array. 
		 * @attr description 
		 */  
		public static final int CirclePageIndicator_radius = 5;  
		/** 
		 * <p>This symbol is the offset where the {@link cn.dordator.R.attr#snap} 
		 * attribute's value can be found in the {@link #CirclePageIndicator} array. 
		 * @attr description 
		 */  
		public static final int CirclePageIndicator_snap = 6;  
		/** 
		 * <p>This symbol is the offset where the {@link cn.dordator.R.attr#strokeColor} 
		 * attribute's value can be found in the {@link #CirclePageIndicator} array. 
		 * @attr description 
		 */  
		public static final int CirclePageIndicator_strokeColor = 7;  
		public static final int[] CirclePageIndicator = { 
			0x010100c4, 0x7f010013, 0x7f010015, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b
		  };  
		  
		public static final int CustomStateView_state_state1 = 0;  
		public static final int[] CustomStateView = { 
			0x7f010001
			};  
		  
		public static final int DragSortListView_collapsed_height = 0;  
		public static final int DragSortListView_drag_scroll_start = 1;  
		public static final int DragSortListView_max_drag_scroll_speed = 2;  
		public static final int DragSortListView_float_background_color = 3;  
		public static final int DragSortListView_remove_mode = 4;  
		public static final int DragSortListView_track_drag_scroll = 5;  
		public static final int[] DragSortListView = { 0x7f010008,0x7f010009
			,0x7f01000a,0x7f01000b,0x7f01000c,0x7f01000d};  
		  
		public static final int HorizontalListView_itemWidth = 0;  
		public static final int HorizontalListView_itemHeight = 1;  
		public static final int[] HorizontalListView = {0x7f010002,0x7f010003};  
		  
		public static final int LinePageIndicator_centered = 0;  
		public static final int LinePageIndicator_selectedColor = 1;  
		public static final int LinePageIndicator_strokeWidth = 2;  
		public static final int LinePageIndicator_unselectedColor = 3;  
		public static final int LinePageIndicator_lineWidth = 4;  
		public static final int LinePageIndicator_gapWidth = 5;  
		public static final int[] LinePageIndicator = {0x7f010013,0x7f010014
			,0x7f010015,0x7f010016,0x7f01001c,0x7f01001d};  
		  
		public static final int PullToRefresh_ptrAdapterViewBackground = 0;  
		public static final int PullToRefresh_ptrHeaderBackground = 1;  
		public static final int PullToRefresh_ptrHeaderTextColor = 2;  
		public static final int PullToRefresh_ptrHeaderSubTextColor = 3;  
		public static final int PullToRefresh_ptrMode = 4;  
		public static final int PullToRefresh_ptrShowIndicator = 5;  
		public static final int PullToRefresh_ptrDrawable = 6;  
		public static final int[] PullToRefresh = {
			0x7f01002b,0x7f01002c,0x7f01002d,0x7f01002e,0x7f01002f,0x7f010030,0x7f010031};  
		  
		public static final int RemoteImageView_noimg = 0;  
		public static final int[] RemoteImageView = {0x7f010000  
			};  
		  
		public static final int Theme_lsActionBarStyle = 0;  
		public static final int[] Theme = {0x7f010033};  
		  
		public static final int TitlePageIndicator_android_textSize = 0;  
		public static final int TitlePageIndicator_android_textColor = 1;  
		public static final int TitlePageIndicator_selectedColor = 2;  
		public static final int TitlePageIndicator_clipPadding = 3;  
		public static final int TitlePageIndicator_footerColor = 4;  
		public static final int TitlePageIndicator_footerLineHeight = 5;  
		public static final int TitlePageIndicator_footerIndicatorStyle = 6;  
		public static final int TitlePageIndicator_footerIndicatorHeight = 7;  
		public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 8;  
		public static final int TitlePageIndicator_footerPadding = 9;  
		public static final int TitlePageIndicator_selectedBold = 10;  
		public static final int TitlePageIndicator_titlePadding = 11;  
		public static final int TitlePageIndicator_topPadding = 12;  
		public static final int[] TitlePageIndicator = {16842901, 16842904, 0x7f010014, 0x7f01001e
			,0x7f01001f, 0x7f010020,0x7f010021,0x7f010022
			,0x7f010023,0x7f010024,0x7f010025, 0x7f010026
			,0x7f010027};  
		  
		public static final int UnderlinePageIndicator_selectedColor = 0;  
		public static final int UnderlinePageIndicator_fades = 1;  
		public static final int UnderlinePageIndicator_fadeDelay = 2;  
		public static final int UnderlinePageIndicator_fadeLength = 3;  
		public static final int[] UnderlinePageIndicator = {0x7f010014,0x7f010028
			,0x7f010029,0x7f01002a};  
		  
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;  
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 1;  
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 2;  
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;  
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 4;  
		public static final int[] ViewPagerIndicator = { 
			0x7f01000e, 0x7f01000f, 0x7f010010,0x7f010011, 0x7f010012};  
	}

	public static final class xml {
		public static final int setting = 0x7f050000;
	}
}
