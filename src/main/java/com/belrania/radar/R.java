package com.belrania.radar;

public final class R {
    private R() {}

    public static final class color {
        public static int brand        = 0x7f020003;
        public static int brand_dark   = 0x7f020004;
        public static int divider      = 0x7f020009;
        public static int card_bg      = 0x7f020007;
        public static int card_border  = 0x7f020008;
        public static int page_bg      = 0x7f02000f;
        public static int text_primary = 0x7f020010;
        public static int text_second  = 0x7f020011;
        public static int ok_green     = 0x7f02000e;
        public static int warn_orange  = 0x7f020014;
        public static int bad_red      = 0x7f020002;
        public static int idle_gray    = 0x7f02000b;
        public static int icon_bg      = 0x7f02000a;
        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f040006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080003;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name             = 0x7f090009;
        public static int tab_home             = 0x7f0900b0;
        public static int tab_nodes            = 0x7f0900b2;
        public static int tab_mine             = 0x7f0900b1;
        public static int btn_connect          = 0x7f09000a;
        public static int btn_disconnect       = 0x7f09000b;
        public static int btn_need_login       = 0x7f09000c;
        public static int state_idle           = 0x7f0900a8;
        public static int state_connecting     = 0x7f0900a6;
        public static int state_reconnecting   = 0x7f0900ac;
        public static int state_connected      = 0x7f0900a5;
        public static int state_not_login      = 0x7f0900a9;
        public static int mine_username        = 0x7f090086;
        public static int mine_password        = 0x7f09007f;
        public static int mine_expire_at       = 0x7f090079;
        public static int mine_remain          = 0x7f090080;
        public static int mine_version         = 0x7f090087;
        public static int mine_renew           = 0x7f090081;
        public static int mine_renew_card      = 0x7f090082;
        public static int mine_login           = 0x7f09007b;
        public static int mine_logout          = 0x7f09007c;
        public static int mine_check_update    = 0x7f090078;
        public static int mine_title           = 0x7f090085;
        public static int connect_title        = 0x7f090020;
        public static int connect_no_node      = 0x7f09001b;
        public static int connect_current_node = 0x7f090018;
        public static int connect_node_lost    = 0x7f09001d;
        public static int connect_tap_to_start = 0x7f09001f;
        public static int connect_not_login_hint = 0x7f09001e;
        public static int nodes_title          = 0x7f090099;
        public static int nodes_empty          = 0x7f09008a;
        public static int nodes_synced         = 0x7f090098;
        public static int nodes_probe          = 0x7f09008d;
        public static int nodes_probe_hint     = 0x7f09008e;
        public static int nodes_reason_maintenance = 0x7f090093;
        public static int nodes_reason_disabled    = 0x7f090092;
        public static int nodes_reason_need_auth   = 0x7f090094;
        public static int nodes_reason_no_sync     = 0x7f090095;
        public static int nodes_probing        = 0x7f090091;
        public static int notif_channel_name   = 0x7f09009d;
        public static int notif_channel_desc   = 0x7f09009c;
        public static int notif_title_connecting = 0x7f09009f;
        public static int notif_title_reconnect  = 0x7f0900a0;
        public static int notif_title_connected  = 0x7f09009e;
        public static int notif_action_disconnect = 0x7f09009b;
        public static int update_title         = 0x7f0900bd;
        public static int update_latest        = 0x7f0900ba;
        public static int update_no_package    = 0x7f0900bb;
        public static int update_downloading   = 0x7f0900b6;
        public static int update_installing    = 0x7f0900b8;
        public static int update_failed        = 0x7f0900b7;
        public static int update_unknown_source = 0x7f0900be;
        public static int update_now           = 0x7f0900bc;
        public static int update_later         = 0x7f0900b9;
        public static int mine_forever         = 0x7f09007a;
        public static int mine_not_login       = 0x7f09007d;
        public static int mine_not_login_hint  = 0x7f09007e;
        public static int mine_renew_hint      = 0x7f090083;
        public static int mine_renew_ok        = 0x7f090084;
        public static int mine_about           = 0x7f090076;
        public static int mine_about_desc      = 0x7f090077;
        public static int ok                   = 0x7f0900a1;
        public static int cancel               = 0x7f090014;
        public static int close                = 0x7f090015;
        public static int loading              = 0x7f09003c;
        public static int about_title          = 0x7f090006;
        public static int about_diag           = 0x7f090002;
        public static int about_version_code   = 0x7f090007;
        public static int about_build_tag      = 0x7f090001;
        public static int about_kernel         = 0x7f090003;
        public static int about_kernel_ok      = 0x7f090005;
        public static int about_kernel_fail    = 0x7f090004;
        public static int about_abi            = 0x7f090000;
        public static int gate_checking        = 0x7f090036;
        public static int gate_need_login      = 0x7f090038;
        public static int gate_account_expired = 0x7f090035;
        public static int gate_account_disabled = 0x7f090034;
        public static int gate_login_expired    = 0x7f090037;
        public static int gate_network_soft     = 0x7f090039;
        public static int connect_just_now     = 0x7f09001a;
        public static int connect_elapsed      = 0x7f090019;
        public static int crash_title          = 0x7f090030;
        public static int crash_empty          = 0x7f09002f;
        public static int crash_copy           = 0x7f09002d;
        public static int crash_copied         = 0x7f09002c;
        public static int crash_clear          = 0x7f09002a;
        public static int crash_cleared        = 0x7f09002b;
        public static int crash_banner         = 0x7f090028;
        public static int crash_banner_none    = 0x7f090029;
        public static int crash_copy_failed    = 0x7f09002e;
        public static int connectlog_title     = 0x7f090027;
        public static int connectlog_hint      = 0x7f090026;
        public static int connectlog_empty     = 0x7f090025;
        public static int connectlog_copy      = 0x7f090024;
        public static int connectlog_clear     = 0x7f090021;
        public static int connectlog_copied    = 0x7f090023;
        public static int connectlog_cleared   = 0x7f090022;
        public static int connect_no_usable_node = 0x7f09001c;
        public static int nodes_disabled = 0x7f090089;
        public static int nodes_offline = 0x7f09008c;
        public static int nodes_maintenance = 0x7f09008b;
        public static int nodes_reason_unavailable = 0x7f090097;
        public static int nodes_reason_offline = 0x7f090096;
        public static int nodes_probe_idle = 0x7f09008f;
        public static int nodes_probe_running = 0x7f090090;
        public static int back = 0x7f090008;
        public static int mine_logging_in = 0x7f090088;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() {}
    }
}
