package com.gartalin.peacock.music;

public final class R {
    public static final class array {
        public static final int options_list=0x7f060001;
        public static final int storage_device_list=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int btnfocused=0x7f020001;
        public static final int btnnofocus=0x7f020002;
        public static final int btnpressed=0x7f020003;
        public static final int checked=0x7f020004;
        public static final int filter_folder=0x7f020005;
        public static final int filter_small=0x7f020006;
        public static final int frame=0x7f020007;
        public static final int frame_hand=0x7f020008;
        public static final int hand=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int imagebtn=0x7f02000b;
        public static final int multi_select=0x7f02000c;
        public static final int multi_select_enable=0x7f02000d;
        public static final int music_item_bg=0x7f02000e;
        public static final int music_item_bg_576=0x7f02000f;
        public static final int music_item_bg_600=0x7f020010;
        public static final int music_item_bg_768=0x7f020011;
        public static final int music_item_default=0x7f020012;
        public static final int music_item_default_576=0x7f020013;
        public static final int music_item_default_600=0x7f020014;
        public static final int music_item_default_768=0x7f020015;
        public static final int music_item_null=0x7f020016;
        public static final int music_item_null_576=0x7f020017;
        public static final int music_item_null_600=0x7f020018;
        public static final int music_item_null_768=0x7f020019;
        public static final int music_item_null_s=0x7f02001a;
        public static final int notice=0x7f02001b;
        public static final int option=0x7f02001c;
        public static final int option_bar=0x7f02001d;
        public static final int refresh_db=0x7f02001e;
        public static final int storage_device=0x7f02001f;
        public static final int storage_device_internal=0x7f020020;
        public static final int storage_device_internal_light=0x7f020021;
        public static final int storage_device_light=0x7f020022;
        public static final int storage_device_sd=0x7f020023;
        public static final int storage_device_sd_light=0x7f020024;
        public static final int storage_device_udisk=0x7f020025;
        public static final int storage_device_udisk_light=0x7f020026;
        public static final int thumb_default=0x7f020027;
        public static final int thumb_error=0x7f020028;
        public static final int wmt=0x7f020029;
    }
    public static final class id {
        public static final int FileNotifyText=0x7f050004;
        public static final int ProgressBar01=0x7f050002;
        public static final int RelativeLayout01=0x7f050001;
        public static final int TextView01=0x7f050003;

        public static final int message=0x7f050000;
        public static final int optionBar=0x7f050005;
        public static final int btnOption=0x7f050006;
        public static final int btnMultiSelect=0x7f050007;
        public static final int btnStorage=0x7f050008;
    }
    public static final class layout {
        public static final int about_alert=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int about_content=0x7f040025;
        public static final int app_name=0x7f040000;
        public static final int cancel=0x7f040027;
        public static final int cancel_filter_small=0x7f04001b;
        public static final int delete_file=0x7f04001f;
        public static final int delete_file_confirm=0x7f040020;
        public static final int dialog_cancel=0x7f040015;
        public static final int dialog_ok=0x7f040014;
        public static final int exiting_wait=0x7f040022;
        public static final int file_delete=0x7f04001e;
        public static final int film_strip=0x7f04000c;
        public static final int filter_folder=0x7f04001c;
        public static final int filter_small=0x7f04001a;
        public static final int generating=0x7f040023;
        public static final int media_bad_removal=0x7f040008;
        public static final int media_checking=0x7f04000b;
        public static final int media_mounted=0x7f04000a;
        public static final int media_removed=0x7f040009;
        public static final int no_files=0x7f040017;
        public static final int ok=0x7f040024;
        public static final int options=0x7f040021;
        public static final int refresh_db=0x7f040019;
        public static final int searching_files=0x7f040018;
        public static final int select_clear_all=0x7f040016;
        public static final int selecting=0x7f040028;
        public static final int slide_show=0x7f04000d;
        public static final int slideshow_duration=0x7f04001d;
        public static final int sort=0x7f04000e;
        public static final int sort_color=0x7f040011;
        public static final int sort_date=0x7f040010;
        public static final int sort_name=0x7f04000f;
        public static final int sort_path=0x7f040012;
        public static final int storage_device=0x7f040013;
        public static final int sure=0x7f040026;
        public static final int unknown=0x7f040002;
        public static final int version=0x7f040001;
        public static final int wmt_db_connect=0x7f040005;
        public static final int wmt_db_fill_end=0x7f040007;
        public static final int wmt_db_fill_start=0x7f040003;
        public static final int wmt_db_sync_end=0x7f040006;
        public static final int wmt_db_sync_start=0x7f040004;
    }
    public static final class style {
        public static final int Theme_NoBackground=0x7f070000;
    }
}
