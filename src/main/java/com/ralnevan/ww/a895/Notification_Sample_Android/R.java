package com.ralnevan.ww.a895.Notification_Sample_Android;

public final class R
{
  public static final class anim
  {
    public static final int ralnevan_slide_in_bottom = 2130968576;
    public static final int ralnevan_slide_in_bottom_no_alpha = 2130968577;
    public static final int ralnevan_slide_in_left_no_alpha = 2130968578;
    public static final int ralnevan_slide_in_right = 2130968579;
    public static final int ralnevan_slide_in_right_no_alpha = 2130968580;
    public static final int ralnevan_slide_in_top = 2130968581;
    public static final int ralnevan_slide_in_top_no_alpha = 2130968582;
    public static final int ralnevan_slide_out_bottom = 2130968583;
    public static final int ralnevan_slide_out_bottom_no_alpha = 2130968584;
    public static final int ralnevan_slide_out_left = 2130968585;
    public static final int ralnevan_slide_out_left_no_alpha = 2130968586;
    public static final int ralnevan_slide_out_right_no_alpha = 2130968587;
    public static final int ralnevan_slide_out_top = 2130968588;
    public static final int ralnevan_slide_out_top_no_alpha = 2130968589;
  }

  public static final class bool
  {
    public static final int isTablet = 2131230720;
  }

  public static final class drawable
  {
    public static final int ralnevan_avatar_background_drawable = 2130837603;
    public static final int ralnevan_background_gradient = 2130837604;
    public static final int ralnevan_bank_coin = 2130837605;
    public static final int ralnevan_bank_lotsocoins = 2130837606;
    public static final int ralnevan_bank_moneybtn_1 = 2130837607;
    public static final int ralnevan_bank_moneybtn_2 = 2130837608;
    public static final int ralnevan_bank_moneybtn_3 = 2130837609;
    public static final int ralnevan_bank_moneybtn_4 = 2130837610;
    public static final int ralnevan_bank_moneybtn_5 = 2130837611;
    public static final int ralnevan_bank_moneybtn_6 = 2130837612;
    public static final int ralnevan_bank_overlay = 2130837613;
    public static final int ralnevan_bank_p_down = 2130837614;
    public static final int ralnevan_bank_p_lotsocoins = 2130837615;
    public static final int ralnevan_bank_p_modal_background = 2130837616;
    public static final int ralnevan_bank_p_moneybtn_1 = 2130837617;
    public static final int ralnevan_bank_p_moneybtn_2 = 2130837618;
    public static final int ralnevan_bank_p_moneybtn_3 = 2130837619;
    public static final int ralnevan_bank_p_moneybtn_4 = 2130837620;
    public static final int ralnevan_bank_p_moneybtn_5 = 2130837621;
    public static final int ralnevan_bank_p_moneybtn_6 = 2130837622;
    public static final int ralnevan_bank_top_bar = 2130837623;
    public static final int ralnevan_blue_rounded_corner = 2130837624;
    public static final int ralnevan_button_outcamera = 2130837625;
    public static final int ralnevan_button_outgallery = 2130837626;
    public static final int ralnevan_coin_white = 2130837627;
    public static final int ralnevan_community_basic = 2130837628;
    public static final int ralnevan_community_basic_down = 2130837629;
    public static final int ralnevan_community_blue = 2130837630;
    public static final int ralnevan_community_blue_down = 2130837631;
    public static final int ralnevan_community_dark = 2130837632;
    public static final int ralnevan_community_dark_down = 2130837633;
    public static final int ralnevan_community_gray = 2130837634;
    public static final int ralnevan_community_gray_down = 2130837635;
    public static final int ralnevan_email_icon = 2130837636;
    public static final int ralnevan_header_gradient = 2130837637;
    public static final int ralnevan_logotm = 2130837638;
    public static final int ralnevan_no_user_icon = 2130837639;
    public static final int ralnevan_notification_badge_n_community = 2130837640;
    public static final int ralnevan_tab_header_blue = 2130837641;
  }

  public static final class id
  {
    public static final int BankLinearLayout1 = 2131296295;
    public static final int avatarImagesGrid = 2131296293;
    public static final int avatarPicker = 2131296290;
    public static final int balanceAmtLabel = 2131296304;
    public static final int balanceArea = 2131296300;
    public static final int balanceAreaRow1 = 2131296301;
    public static final int balanceAreaRow2 = 2131296306;
    public static final int balanceLabel = 2131296302;
    public static final int bankButton = 2131296308;
    public static final int currencyIcon = 2131296303;
    public static final int currencyNameLabel = 2131296305;
    public static final int customerSupportLink = 2131296307;
    public static final int friendPickerChooseUpToTextView = 2131296314;
    public static final int friendPickerConfirmButton = 2131296316;
    public static final int friendPickerFriendsLeftTextView = 2131296315;
    public static final int friendPickerLinearLayout = 2131296312;
    public static final int friendPickerTopImageView = 2131296313;
    public static final int friend_picker_email_icon = 2131296319;
    public static final int friend_picker_list_item_checkbox = 2131296320;
    public static final int friend_picker_list_item_name = 2131296318;
    public static final int friend_picker_list_item_user_icon = 2131296317;
    public static final int headerText = 2131296292;
    public static final int icon = 2131296294;
    public static final int layout = 2131296322;
    public static final int lotsOCoins = 2131296299;
    public static final int mainView = 2131296291;
    public static final int ralnevan_notification_image = 2131296323;
    public static final int ralnevan_notification_text = 2131296326;
    public static final int ralnevan_notification_time = 2131296325;
    public static final int ralnevan_notification_title = 2131296324;
    public static final int moneyItems = 2131296296;
    public static final int onClickOverlay = 2131296309;
    public static final int priceText = 2131296310;
    public static final int tab_label = 2131296321;
    public static final int topBar = 2131296297;
    public static final int topBarText = 2131296298;
    public static final int top_layout = 2131296327;
    public static final int valueText = 2131296311;
  }

  public static final class layout
  {
    public static final int ralnevan_avatar_picker = 2130903054;
    public static final int ralnevan_avatar_picker_item = 2130903055;
    public static final int ralnevan_bank = 2130903056;
    public static final int ralnevan_bank_button = 2130903057;
    public static final int ralnevan_friend_picker = 2130903058;
    public static final int ralnevan_friend_picker_list_item = 2130903059;
    public static final int ralnevan_friend_picker_tab_indicator = 2130903060;
    public static final int ralnevan_friends = 2130903061;
    public static final int ralnevan_notification_largeicon = 2130903062;
    public static final int ralnevan_notification_normal = 2130903063;
  }

  public static final class string
  {
    public static final int facebookApplicationId = 2131099650;
    public static final int ralnevan_back_to_game = 2131099675;
    public static final int ralnevan_balance = 2131099667;
    public static final int ralnevan_bank_get_item_fail = 2131099674;
    public static final int ralnevan_bank_notif_message = 2131099682;
    public static final int ralnevan_bank_notif_ticker = 2131099680;
    public static final int ralnevan_bank_notif_title = 2131099681;
    public static final int ralnevan_bank_purchase_cancelled = 2131099668;
    public static final int ralnevan_bank_purchase_fail = 2131099678;
    public static final int ralnevan_bank_purchase_fail_title = 2131099672;
    public static final int ralnevan_bank_purchase_processing = 2131099679;
    public static final int ralnevan_bank_purchase_retry = 2131099673;
    public static final int ralnevan_bank_purchase_success = 2131099669;
    public static final int ralnevan_bank_purchase_success_tier1 = 2131099670;
    public static final int ralnevan_bank_purchase_success_title = 2131099671;
    public static final int ralnevan_bank_top_text = 2131099665;
    public static final int ralnevan_billing_unavailable_other_error = 2131099687;
    public static final int ralnevan_billing_unavailable_title = 2131099685;
    public static final int ralnevan_billing_unavailable_upgrade_market = 2131099686;
    public static final int ralnevan_cancel = 2131099655;
    public static final int ralnevan_cannot_insert_cred_and_user_data = 2131099704;
    public static final int ralnevan_choose_up_to = 2131099693;
    public static final int ralnevan_coming_soon = 2131099653;
    public static final int ralnevan_confirm = 2131099707;
    public static final int ralnevan_current_game = 2131099692;
    public static final int ralnevan_customer_support_link = 2131099666;
    public static final int ralnevan_development_build = 2131099651;
    public static final int ralnevan_dismiss = 2131099656;
    public static final int ralnevan_downloading_sitemap = 2131099712;
    public static final int ralnevan_error_100001 = 2131099767;
    public static final int ralnevan_error_100002 = 2131099768;
    public static final int ralnevan_error_100003 = 2131099769;
    public static final int ralnevan_error_100004 = 2131099770;
    public static final int ralnevan_error_100005 = 2131099771;
    public static final int ralnevan_error_100006 = 2131099772;
    public static final int ralnevan_error_100007 = 2131099773;
    public static final int ralnevan_error_10001 = 2131099722;
    public static final int ralnevan_error_10002 = 2131099723;
    public static final int ralnevan_error_10003 = 2131099724;
    public static final int ralnevan_error_10004 = 2131099725;
    public static final int ralnevan_error_10005 = 2131099726;
    public static final int ralnevan_error_10006 = 2131099727;
    public static final int ralnevan_error_10007 = 2131099728;
    public static final int ralnevan_error_10008 = 2131099729;
    public static final int ralnevan_error_10009 = 2131099730;
    public static final int ralnevan_error_10010 = 2131099731;
    public static final int ralnevan_error_10011 = 2131099732;
    public static final int ralnevan_error_109 = 2131099714;
    public static final int ralnevan_error_110 = 2131099715;
    public static final int ralnevan_error_111 = 2131099716;
    public static final int ralnevan_error_112 = 2131099717;
    public static final int ralnevan_error_20001 = 2131099733;
    public static final int ralnevan_error_20002 = 2131099734;
    public static final int ralnevan_error_20003 = 2131099735;
    public static final int ralnevan_error_20004 = 2131099736;
    public static final int ralnevan_error_20005 = 2131099737;
    public static final int ralnevan_error_30001 = 2131099738;
    public static final int ralnevan_error_30002 = 2131099739;
    public static final int ralnevan_error_30003 = 2131099740;
    public static final int ralnevan_error_30004 = 2131099741;
    public static final int ralnevan_error_30005 = 2131099742;
    public static final int ralnevan_error_400 = 2131099718;
    public static final int ralnevan_error_40001 = 2131099743;
    public static final int ralnevan_error_40002 = 2131099744;
    public static final int ralnevan_error_40003 = 2131099745;
    public static final int ralnevan_error_40004 = 2131099746;
    public static final int ralnevan_error_40005 = 2131099747;
    public static final int ralnevan_error_40006 = 2131099748;
    public static final int ralnevan_error_40007 = 2131099749;
    public static final int ralnevan_error_40008 = 2131099750;
    public static final int ralnevan_error_401 = 2131099719;
    public static final int ralnevan_error_403 = 2131099720;
    public static final int ralnevan_error_404 = 2131099721;
    public static final int ralnevan_error_50001 = 2131099751;
    public static final int ralnevan_error_50002 = 2131099752;
    public static final int ralnevan_error_60001 = 2131099753;
    public static final int ralnevan_error_60002 = 2131099754;
    public static final int ralnevan_error_70001 = 2131099755;
    public static final int ralnevan_error_70002 = 2131099756;
    public static final int ralnevan_error_70003 = 2131099757;
    public static final int ralnevan_error_70004 = 2131099758;
    public static final int ralnevan_error_70005 = 2131099759;
    public static final int ralnevan_error_70006 = 2131099760;
    public static final int ralnevan_error_70007 = 2131099761;
    public static final int ralnevan_error_70008 = 2131099762;
    public static final int ralnevan_error_70009 = 2131099763;
    public static final int ralnevan_error_80001 = 2131099764;
    public static final int ralnevan_error_80002 = 2131099765;
    public static final int ralnevan_error_90001 = 2131099766;
    public static final int ralnevan_error_opening_game = 2131099711;
    public static final int ralnevan_fb_invite_caption = 2131099659;
    public static final int ralnevan_fb_invite_name = 2131099660;
    public static final int ralnevan_fetching_friends = 2131099700;
    public static final int ralnevan_friend_retrieve_fail = 2131099694;
    public static final int ralnevan_friends = 2131099691;
    public static final int ralnevan_friends_left = 2131099697;
    public static final int ralnevan_getting_items = 2131099664;
    public static final int ralnevan_invalid_server_mode = 2131099703;
    public static final int ralnevan_invalid_session = 2131099701;
    public static final int ralnevan_invite_error = 2131099699;
    public static final int ralnevan_invite_sent = 2131099698;
    public static final int ralnevan_loading_data = 2131099696;
    public static final int ralnevan_loading_experience = 2131099713;
    public static final int ralnevan_missing_entries = 2131099706;
    public static final int ralnevan_missing_server_mode = 2131099702;
    public static final int ralnevan_mobacoin = 2131099663;
    public static final int ralnevan_no_network_message = 2131099652;
    public static final int ralnevan_notification_id_purchase_complete = 2131099662;
    public static final int ralnevan_ok = 2131099654;
    public static final int ralnevan_osviral_title = 2131099658;
    public static final int ralnevan_play_game = 2131099676;
    public static final int ralnevan_please_wait = 2131099695;
    public static final int ralnevan_purchase = 2131099690;
    public static final int ralnevan_purchase_coin_confirm = 2131099683;
    public static final int ralnevan_purchase_coin_message = 2131099684;
    public static final int ralnevan_purchase_item_message = 2131099689;
    public static final int ralnevan_purchase_item_title = 2131099688;
    public static final int ralnevan_retry = 2131099657;
    public static final int ralnevan_retry_timer_mins = 2131099774;
    public static final int ralnevan_sdkVersion = 2131099648;
    public static final int ralnevan_select_image = 2131099708;
    public static final int ralnevan_settings_saved = 2131099705;
    public static final int ralnevan_sign_up = 2131099677;
    public static final int ralnevan_supportedLanguages = 2131099649;
    public static final int ralnevan_systemmessage_alert_skip_button = 2131099710;
    public static final int ralnevan_systemmessage_alert_view_button = 2131099709;
    public static final int ralnevan_welcome_back_guest_username = 2131099661;
  }

  public static final class style
  {
    public static final int Ralnevan = 2131165184;
    public static final int Ralnevan_Dialog_NoBorder_NoDim = 2131165185;
    public static final int Ralnevan_Theme_Transparent = 2131165186;
    public static final int Ralnevan_WebView_Opaque = 2131165187;
    public static final int Ralnevan_WebView_Translucent = 2131165188;
    public static final int Ralnevan_afterShowDialogAnimationNoFade = 2131165189;
    public static final int Ralnevan_bottomDrawerDialogAnimation = 2131165190;
    public static final int Ralnevan_bottomDrawerDialogAnimationNoFade = 2131165191;
    public static final int Ralnevan_switchBackDialogAnimationNoFade = 2131165194;
    public static final int Ralnevan_topDrawerDialogAnimation = 2131165192;
    public static final int Ralnevan_topDrawerDialogAnimationNoFade = 2131165193;
  }
}
