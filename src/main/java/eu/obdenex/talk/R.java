package eu.obdenex.talk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black_overlay = 2131034145;
        public static final int green = 2131034215;
    }

    public static final class drawable {
        private drawable() {}

        public static final int backspace_default = 2131165300;
        public static final int backspace_new = 2131165301;
        public static final int backspace_over = 2131165302;
        public static final int button = 2131165311;
        public static final int button_background_default = 2131165312;
        public static final int button_background_over = 2131165313;
        public static final int call = 2131165314;
        public static final int call_default = 2131165315;
        public static final int call_new = 2131165316;
        public static final int call_over = 2131165317;
        public static final int call_status_incoming = 2131165318;
        public static final int call_status_missed = 2131165319;
        public static final int call_status_outgoing = 2131165320;
        public static final int camera = 2131165321;
        public static final int camera_bg = 2131165322;
        public static final int camera_bg_red = 2131165323;
        public static final int camera_exch = 2131165324;
        public static final int camera_white = 2131165325;
        public static final int chat_bubble_incoming = 2131165326;
        public static final int chat_bubble_outgoing = 2131165327;
        public static final int chat_call = 2131165328;
        public static final int chat_call_default = 2131165329;
        public static final int chat_call_over = 2131165330;
        public static final int chat_default = 2131165331;
        public static final int chat_message_delivered = 2131165332;
        public static final int chat_message_inprogress = 2131165333;
        public static final int chat_message_not_delivered = 2131165334;
        public static final int chat_over = 2131165335;
        public static final int chat_send_default = 2131165336;
        public static final int chat_send_disabled = 2131165337;
        public static final int chat_send_message = 2131165338;
        public static final int chat_send_over = 2131165339;
        public static final int chats = 2131165340;
        public static final int check_off = 2131165341;
        public static final int check_on = 2131165342;
        public static final int checkbutton = 2131165343;
        public static final int contacts = 2131165363;
        public static final int contacts_default = 2131165364;
        public static final int contacts_over = 2131165365;
        public static final int dialer = 2131165371;
        public static final int dialer_alt_default = 2131165372;
        public static final int dialer_alt_over = 2131165373;
        public static final int emo_im_angel = 2131165374;
        public static final int emo_im_cool = 2131165375;
        public static final int emo_im_crying = 2131165376;
        public static final int emo_im_happy = 2131165377;
        public static final int emo_im_kissing = 2131165378;
        public static final int emo_im_laughing = 2131165379;
        public static final int emo_im_money_mouth = 2131165380;
        public static final int emo_im_sad = 2131165381;
        public static final int emo_im_surprised = 2131165382;
        public static final int emo_im_tongue_sticking_out = 2131165383;
        public static final int emo_im_undecided = 2131165384;
        public static final int emo_im_winking = 2131165385;
        public static final int emo_im_wtf = 2131165386;
        public static final int emo_im_yelling = 2131165387;
        public static final int hangup = 2131165390;
        public static final int hangup_default = 2131165391;
        public static final int hangup_over = 2131165392;
        public static final int history = 2131165393;
        public static final int history_default = 2131165394;
        public static final int history_over = 2131165395;
        public static final int ic_launcher_background = 2131165398;
        public static final int ic_launcher_foreground = 2131165399;
        public static final int indic_rect = 2131165407;
        public static final int info = 2131165408;
        public static final int info_default = 2131165409;
        public static final int info_over = 2131165410;
        public static final int key128 = 2131165411;
        public static final int led_offline = 2131165412;
        public static final int led_online = 2131165413;
        public static final int logo = 2131165414;
        public static final int logo_blue = 2131165415;
        public static final int logo_miss = 2131165416;
        public static final int logo_miss_30 = 2131165417;
        public static final int micro_off_disabled = 2131165436;
        public static final int missed_bg = 2131165437;
        public static final int mute_green = 2131165475;
        public static final int mute_white = 2131165476;
        public static final int pause_white = 2131165490;
        public static final int person = 2131165491;
        public static final int play_white = 2131165492;
        public static final int routes_speaker_on_default = 2131165493;
        public static final int routes_speaker_on_over = 2131165494;
        public static final int settings = 2131165495;
        public static final int settings_default = 2131165496;
        public static final int settings_over = 2131165497;
        public static final int slider_left = 2131165498;
        public static final int slider_left_new = 2131165499;
        public static final int slider_right = 2131165500;
        public static final int slider_video = 2131165501;
        public static final int speaker = 2131165502;
        public static final int speaker_green = 2131165503;
        public static final int speaker_white = 2131165504;
        public static final int video_new = 2131165508;
    }

    public static final class id {
        private id() {}

        public static final int contact_name = 2131230830;
        public static final int contact_photo = 2131230831;
        public static final int history_date = 2131230908;
        public static final int history_direction = 2131230909;
        public static final int history_duration = 2131230910;
        public static final int history_missed = 2131230911;
        public static final int history_name = 2131230912;
        public static final int history_num = 2131230913;
        public static final int history_number = 2131230914;
        public static final int history_photo = 2131230915;
        public static final int history_status = 2131230916;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2131427356;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131755015;
        public static final int AppTheme = 2131755016;
    }
}
