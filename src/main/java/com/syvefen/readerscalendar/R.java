package com.syvefen.readerscalendar;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() { }
    }

    public static final class id {
        public static int item_body = 0x7f050038;
        public static int item_box = 0x7f050039;
        public static int item_root = 0x7f05003a;
        public static int item_sub = 0x7f05003b;
        public static int item_title = 0x7f05003c;
        public static int widget_body = 0x7f05005c;
        public static int widget_box = 0x7f05005d;
        public static int widget_caption = 0x7f05005e;
        public static int widget_empty = 0x7f05005f;
        public static int widget_header = 0x7f050060;
        public static int widget_list = 0x7f050061;
        public static int widget_plus = 0x7f050062;
        public static int widget_root = 0x7f050063;
        public static int widget_sub = 0x7f050064;
        public static int widget_title = 0x7f050065;

        private id() { }
    }

    public static final class layout {
        public static int widget_item = 0x7f070009;
        public static int widget_line = 0x7f07000a;
        public static int widget_list = 0x7f07000b;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() { }
    }

    public static final class plurals {
        public static int reminder_days = 0x7f090000;
        public static int reminder_hours = 0x7f090001;
        public static int reminder_minutes = 0x7f090002;

        private plurals() { }
    }

    public static final class string {
        public static int about = 0x7f0a0000;
        public static int about_line = 0x7f0a0001;
        public static int action_cancel = 0x7f0a0002;
        public static int action_ok = 0x7f0a0003;
        public static int agenda = 0x7f0a0004;
        public static int align_center = 0x7f0a0005;
        public static int align_left = 0x7f0a0006;
        public static int all_day = 0x7f0a0007;
        public static int all_day_setting = 0x7f0a0008;
        public static int api_key_none = 0x7f0a000a;
        public static int api_key_remove = 0x7f0a000b;
        public static int api_key_replace = 0x7f0a000c;
        public static int app_name = 0x7f0a000d;
        public static int assistant = 0x7f0a000e;
        public static int assistant_changed = 0x7f0a000f;
        public static int assistant_confirmed = 0x7f0a0010;
        public static int assistant_created = 0x7f0a0011;
        public static int assistant_deleted = 0x7f0a0012;
        public static int assistant_dictate = 0x7f0a0013;
        public static int assistant_dictation_failed = 0x7f0a0014;
        public static int assistant_downloading = 0x7f0a0015;
        public static int assistant_enter_key = 0x7f0a0016;
        public static int assistant_hint = 0x7f0a0017;
        public static int assistant_intro = 0x7f0a0018;
        public static int assistant_key_prompt = 0x7f0a0019;
        public static int assistant_listening = 0x7f0a001a;
        public static int assistant_login = 0x7f0a001b;
        public static int assistant_mic_refused = 0x7f0a001c;
        public static int assistant_model_ask = 0x7f0a001d;
        public static int assistant_model_why = 0x7f0a001e;
        public static int assistant_network = 0x7f0a001f;
        public static int assistant_new = 0x7f0a0020;
        public static int assistant_no = 0x7f0a0021;
        public static int assistant_no_key = 0x7f0a0022;
        public static int assistant_no_mic = 0x7f0a0023;
        public static int assistant_no_speech = 0x7f0a0024;
        public static int assistant_refusal = 0x7f0a0025;
        public static int assistant_refused = 0x7f0a0026;
        public static int assistant_send = 0x7f0a0027;
        public static int assistant_stop = 0x7f0a0028;
        public static int assistant_stop_dictation = 0x7f0a0029;
        public static int assistant_stopped = 0x7f0a002a;
        public static int assistant_thinking = 0x7f0a002b;
        public static int assistant_unavailable = 0x7f0a002c;
        public static int assistant_when = 0x7f0a002d;
        public static int assistant_writing = 0x7f0a002e;
        public static int assistant_yes = 0x7f0a002f;
        public static int assistant_yes_rest = 0x7f0a0030;
        public static int calendar = 0x7f0a0031;
        public static int calendars = 0x7f0a0032;
        public static int calendars_help = 0x7f0a0033;
        public static int credits = 0x7f0a003d;
        public static int day_view = 0x7f0a003e;
        public static int default_calendar = 0x7f0a003f;
        public static int delete = 0x7f0a0042;
        public static int delete_confirm = 0x7f0a0043;
        public static int description = 0x7f0a0044;
        public static int edit = 0x7f0a0046;
        public static int end_before_start = 0x7f0a0047;
        public static int end_time = 0x7f0a0048;
        public static int ends = 0x7f0a0049;
        public static int ends_another_day = 0x7f0a004a;
        public static int event = 0x7f0a004b;
        public static int event_read_only = 0x7f0a004c;
        public static int events_coloured = 0x7f0a004d;
        public static int events_plain = 0x7f0a004e;
        public static int font_mono = 0x7f0a004f;
        public static int font_sans = 0x7f0a0050;
        public static int font_serif = 0x7f0a0051;
        public static int go_today = 0x7f0a0052;
        public static int import_add = 0x7f0a0053;
        public static int import_add_all = 0x7f0a0054;
        public static int import_already = 0x7f0a0055;
        public static int import_empty = 0x7f0a0056;
        public static int import_title = 0x7f0a0057;
        public static int location = 0x7f0a005a;
        public static int monday = 0x7f0a005b;
        public static int month_view = 0x7f0a005c;
        public static int more_calendars = 0x7f0a005d;
        public static int more_days = 0x7f0a005e;
        public static int move = 0x7f0a005f;
        public static int move_confirm = 0x7f0a0060;
        public static int new_event = 0x7f0a0062;
        public static int new_event_title = 0x7f0a0063;
        public static int next_event = 0x7f0a0064;
        public static int no_app_for_this = 0x7f0a0065;
        public static int nothing_planned = 0x7f0a0067;
        public static int off = 0x7f0a0068;
        public static int on = 0x7f0a0069;
        public static int permission_needed = 0x7f0a006a;
        public static int read_only = 0x7f0a006d;
        public static int reminder = 0x7f0a006e;
        public static int reminder_at_time = 0x7f0a006f;
        public static int reminder_none = 0x7f0a0070;
        public static int repeat = 0x7f0a0071;
        public static int repeat_daily = 0x7f0a0072;
        public static int repeat_monthly = 0x7f0a0073;
        public static int repeat_none = 0x7f0a0074;
        public static int repeat_other = 0x7f0a0075;
        public static int repeat_weekly = 0x7f0a0076;
        public static int repeat_yearly = 0x7f0a0077;
        public static int resize = 0x7f0a0078;
        public static int save = 0x7f0a0079;
        public static int save_failed = 0x7f0a007a;
        public static int save_failed_detail = 0x7f0a007b;
        public static int scope_following = 0x7f0a007c;
        public static int scope_series = 0x7f0a007d;
        public static int scope_this = 0x7f0a007e;
        public static int search = 0x7f0a007f;
        public static int setting_align = 0x7f0a0081;
        public static int setting_api_key = 0x7f0a0082;
        public static int setting_api_key_line = 0x7f0a0083;
        public static int setting_assistant = 0x7f0a0084;
        public static int setting_assistant_line = 0x7f0a0085;
        public static int setting_assistant_model = 0x7f0a0086;
        public static int setting_default_calendar = 0x7f0a0087;
        public static int setting_default_reminder = 0x7f0a0088;
        public static int setting_default_view = 0x7f0a0089;
        public static int setting_events = 0x7f0a008a;
        public static int setting_font = 0x7f0a008b;
        public static int setting_haptics = 0x7f0a008c;
        public static int setting_text_size = 0x7f0a008d;
        public static int setting_theme = 0x7f0a008e;
        public static int setting_week_start = 0x7f0a008f;
        public static int settings = 0x7f0a0090;
        public static int size_large = 0x7f0a0091;
        public static int size_medium = 0x7f0a0092;
        public static int size_small = 0x7f0a0093;
        public static int start_time = 0x7f0a0094;
        public static int starts = 0x7f0a0095;
        public static int sunday = 0x7f0a009a;
        public static int theme_coquette = 0x7f0a009e;
        public static int theme_dark = 0x7f0a009f;
        public static int theme_lavande = 0x7f0a00a0;
        public static int theme_light = 0x7f0a00a1;
        public static int theme_militante = 0x7f0a00a2;
        public static int theme_nature = 0x7f0a00a3;
        public static int theme_nordique = 0x7f0a00a4;
        public static int theme_sauge = 0x7f0a00a5;
        public static int theme_system = 0x7f0a00a6;
        public static int theme_terracotta = 0x7f0a00a7;
        public static int theme_torride = 0x7f0a00a8;
        public static int title_prompt = 0x7f0a00a9;
        public static int today = 0x7f0a00aa;
        public static int today_day = 0x7f0a00ab;
        public static int today_list = 0x7f0a00ac;
        public static int tomorrow = 0x7f0a00ad;
        public static int untitled = 0x7f0a00b0;
        public static int week_view = 0x7f0a00b1;
        public static int whole_series = 0x7f0a00b2;
        public static int widget_line_desc = 0x7f0a00b3;
        public static int widget_line_name = 0x7f0a00b4;
        public static int widget_list_desc = 0x7f0a00b5;
        public static int widget_list_name = 0x7f0a00b6;
        public static int workdays_view = 0x7f0a00b7;

        private string() { }
    }

    public static final class style {
        public static int Theme_ReadersCalendar = 0x7f0b0008;

        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int widget_line_info = 0x7f0d0002;
        public static int widget_list_info = 0x7f0d0003;

        private xml() { }
    }
}
