package com.norromex.tongtu;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 2130968606;
        public static final int gray = 2130968623;
        public static final int purple_200 = 2130968648;
        public static final int purple_500 = 2130968649;
        public static final int purple_700 = 2130968650;
        public static final int tab_bar = 2130968663;
        public static final int tab_color = 2130968664;
        public static final int tab_light_color = 2130968665;
        public static final int teal_200 = 2130968666;
        public static final int teal_700 = 2130968667;
        public static final int white = 2130968670;
    }

    public static final class drawable {
        private drawable() {}

        public static final int active_code_view = 2131099733;
        public static final int ai_func_button_1 = 2131099734;
        public static final int ai_func_button_2 = 2131099735;
        public static final int ai_func_button_3 = 2131099736;
        public static final int ai_tutor1 = 2131099737;
        public static final int ai_tutor2 = 2131099738;
        public static final int ai_tutor3 = 2131099739;
        public static final int ai_tutor_cover = 2131099740;
        public static final int ai_tutor_cover2 = 2131099741;
        public static final int aitutor = 2131099742;
        public static final int aitutor_light = 2131099743;
        public static final int circle_weixuanzhong = 2131099744;
        public static final int circle_xuanzhong = 2131099745;
        public static final int close_x = 2131099746;
        public static final int goback = 2131099747;
        public static final int gonext = 2131099748;
        public static final int ic_launcher_background = 2131099749;
        public static final int ic_launcher_foreground = 2131099750;
        public static final int ic_loading = 2131099751;
        public static final int jilu1 = 2131099752;
        public static final int jilu2 = 2131099753;
        public static final int jump_toward = 2131099754;
        public static final int kaiping = 2131099755;
        public static final int kefierweima = 2131099756;
        public static final int loginshouji = 2131099757;
        public static final int loginyanzhengma = 2131099758;
        public static final int maikefeng = 2131099759;
        public static final int nonetwork = 2131099760;
        public static final int order_icon = 2131099773;
        public static final int pencil = 2131099774;
        public static final int score_circle = 2131099775;
        public static final int setting2 = 2131099776;
        public static final int shape1 = 2131099777;
        public static final int shape2 = 2131099778;
        public static final int shape3 = 2131099779;
        public static final int shape4 = 2131099780;
        public static final int shape5 = 2131099781;
        public static final int shape6_a = 2131099782;
        public static final int shape6_b = 2131099783;
        public static final int shape9 = 2131099784;
        public static final int shouye1 = 2131099785;
        public static final int shouye2 = 2131099786;
        public static final int store = 2131099787;
        public static final int vip_icon = 2131099790;
        public static final int wode1 = 2131099791;
        public static final int wode2 = 2131099792;
    }

    public static final class id {
        private id() {}

        public static final int active_cancel = 2131165208;
        public static final int active_code_input = 2131165209;
        public static final int active_confirm = 2131165210;
        public static final int active_view = 2131165211;
        public static final int adviser_view = 2131165214;
        public static final int ai_tutor_close_iv = 2131165215;
        public static final int ai_tutor_history_tv = 2131165216;
        public static final int assess_ref_tva = 2131165220;
        public static final int assess_ref_tvb = 2131165221;
        public static final int check_report_iv = 2131165230;
        public static final int copyright_view = 2131165238;
        public static final int deadline = 2131165241;
        public static final int del_account_cancel = 2131165244;
        public static final int del_account_confirm = 2131165245;
        public static final int del_account_view = 2131165246;
        public static final int empty_order_tv = 2131165249;
        public static final int fm_one_hv = 2131165256;
        public static final int fm_one_rg = 2131165257;
        public static final int fm_one_viewPager = 2131165258;
        public static final int fm_three_head_view = 2131165259;
        public static final int fm_two_viewPager = 2131165260;
        public static final int fm_webview = 2131165261;
        public static final int foot_iv = 2131165262;
        public static final int foot_tv = 2131165263;
        public static final int func_button_view = 2131165265;
        public static final int go_back_iv = 2131165267;
        public static final int go_back_iv2 = 2131165268;
        public static final int go_back_iv3 = 2131165269;
        public static final int go_back_view = 2131165270;
        public static final int kefu_close_iv = 2131165280;
        public static final int kefu_copy_wxid = 2131165281;
        public static final int login_close_view = 2131165287;
        public static final int login_view = 2131165288;
        public static final int logout_account_cancel = 2131165289;
        public static final int logout_account_confirm = 2131165290;
        public static final int logout_account_view = 2131165291;
        public static final int main_open_screen = 2131165292;
        public static final int main_tab = 2131165293;
        public static final int main_view = 2131165294;
        public static final int next_topic_iv = 2131165299;
        public static final int no_netWork_iv = 2131165300;
        public static final int no_netWork_tv = 2131165301;
        public static final int no_netWork_view = 2131165302;
        public static final int order_center_view = 2131165308;
        public static final int order_list = 2131165309;
        public static final int order_name = 2131165310;
        public static final int pay_money = 2131165312;
        public static final int pay_time = 2131165313;
        public static final int phoneNumber = 2131165314;
        public static final int pic_iv = 2131165315;
        public static final int policyCancel = 2131165316;
        public static final int policyConfirm = 2131165317;
        public static final int policy_check_iv = 2131165318;
        public static final int prefer_next = 2131165319;
        public static final int prefer_option_list_view = 2131165320;
        public static final int prefer_option_tv = 2131165321;
        public static final int prefer_option_view = 2131165322;
        public static final int prefer_pre = 2131165323;
        public static final int prefer_tips_tv1 = 2131165324;
        public static final int prefer_tips_tv2 = 2131165325;
        public static final int prefer_view = 2131165326;
        public static final int privacyPolicy = 2131165327;
        public static final int privacy_policy_tv1 = 2131165328;
        public static final int re_study_iv = 2131165332;
        public static final int record_iv = 2131165333;
        public static final int rename_cancel = 2131165334;
        public static final int rename_confirm = 2131165335;
        public static final int sale_view = 2131165339;
        public static final int score_tv = 2131165340;
        public static final int sent_list_scrollview = 2131165356;
        public static final int sent_list_view = 2131165357;
        public static final int sent_view_A = 2131165358;
        public static final int sent_view_B = 2131165359;
        public static final int setting_iv = 2131165360;
        public static final int shopping_iv = 2131165361;
        public static final int shopping_view = 2131165362;
        public static final int store_view = 2131165373;
        public static final int story_history_close_iv = 2131165374;
        public static final int story_history_list_view = 2131165375;
        public static final int story_title_tv = 2131165376;
        public static final int story_view = 2131165377;
        public static final int sub_album_iv = 2131165378;
        public static final int sub_album_list_view = 2131165379;
        public static final int title = 2131165391;
        public static final int userAgree = 2131165399;
        public static final int user_agree_tv1 = 2131165400;
        public static final int user_id_tv = 2131165401;
        public static final int user_info_view = 2131165402;
        public static final int user_name_input = 2131165403;
        public static final int user_name_tv = 2131165404;
        public static final int verifyCode = 2131165405;
        public static final int verifyCodeTxt = 2131165406;
        public static final int vip_iv = 2131165407;
        public static final int wave_iv = 2131165408;
        public static final int webview_detail = 2131165409;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2131296284;
        public static final int ai_func_view = 2131296285;
        public static final int ai_sent_view = 2131296286;
        public static final int ai_story_view = 2131296287;
        public static final int ai_sub_album_view = 2131296288;
        public static final int ai_tutor = 2131296289;
        public static final int detail_web = 2131296290;
        public static final int fm_one = 2131296291;
        public static final int fm_three = 2131296292;
        public static final int fm_two = 2131296293;
        public static final int fm_two_view = 2131296294;
        public static final int fm_web = 2131296295;
        public static final int login = 2131296296;
        public static final int order_center = 2131296303;
        public static final int order_item = 2131296304;
        public static final int popup_active = 2131296305;
        public static final int popup_ai_tutor_history = 2131296306;
        public static final int popup_del_account = 2131296307;
        public static final int popup_kefu = 2131296308;
        public static final int popup_logout_account = 2131296309;
        public static final int popup_policy = 2131296310;
        public static final int popup_rename = 2131296311;
        public static final int prefer_option_view = 2131296312;
        public static final int setting = 2131296316;
        public static final int tab_foot_title = 2131296318;
        public static final int tab_top_title = 2131296319;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131361792;
        public static final int ic_launcher_round = 2131361793;
        public static final int logo = 2131361794;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131427367;
    }

    public static final class style {
        private style() {}

        public static final int Theme_Tongtu = 2131493128;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 2131623936;
        public static final int data_extraction_rules = 2131623937;
        public static final int file_paths = 2131623938;
    }
}
