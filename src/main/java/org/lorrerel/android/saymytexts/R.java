package org.lorrerel.android.saymytexts;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int preferences_reading_profile_entries=0x7f040001;
        public static final int preferences_reading_profile_values=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int logo=0x7f020000;
        public static final int logo_small=0x7f020001;
    }
    public static final class string {
        public static final int answer_action=0x7f05002a;
        public static final int app_description=0x7f05000a;
        public static final int app_name=0x7f050009;
        public static final int ask_next_action=0x7f050026;
        public static final int call_action=0x7f050029;
        public static final int cancel_action=0x7f05002e;
        public static final int confirm_action=0x7f05002c;
        public static final int crash_dialog_comment_prompt=0x7f050024;
        public static final int crash_dialog_ok_toast=0x7f050025;
        public static final int crash_dialog_text=0x7f050023;
        public static final int crash_dialog_title=0x7f050022;
        public static final int crash_toast_text=0x7f050021;
        public static final int dictate_sms=0x7f050027;
        public static final int fs_song_url=0x7f050020;
        public static final int konami_code=0x7f05001f;
        public static final int modifiy_action=0x7f05002d;
        public static final int preference_ask_phone_number_message=0x7f05001c;
        public static final int preference_ask_phone_number_title=0x7f05001b;
        public static final int preference_block_equals_sms_key=0x7f050004;
        public static final int preference_block_equals_sms_label=0x7f050012;
        public static final int preference_documentation_key=0x7f050007;
        public static final int preference_documentation_label=0x7f050017;
        public static final int preference_documentation_url=0x7f050018;
        public static final int preference_enable_heisendroid_mode_key=0x7f050002;
        public static final int preference_enable_heisendroid_mode_label=0x7f050011;
        public static final int preference_enable_interaction_key=0x7f050001;
        public static final int preference_enable_interaction_label=0x7f05000e;
        public static final int preference_enable_interaction_sublabel=0x7f05000f;
        public static final int preference_issue_tracker_key=0x7f050008;
        public static final int preference_issue_tracker_label=0x7f050019;
        public static final int preference_issue_tracker_url=0x7f05001a;
        public static final int preference_reading_profile_key=0x7f050000;
        public static final int preference_reading_profile_label=0x7f05000d;
        public static final int preference_test_sms_key=0x7f050005;
        public static final int preference_test_sms_label=0x7f050013;
        public static final int preference_version_key=0x7f050006;
        public static final int preference_version_label=0x7f050016;
        public static final int preference_voice_recognizer_max_attempt_number_key=0x7f050003;
        public static final int preference_voice_recognizer_max_attempt_number_label=0x7f050010;
        public static final int preferences_about_label=0x7f050015;
        public static final int preferences_settings_label=0x7f05000c;
        public static final int quit_action=0x7f05002b;
        public static final int send_sms_confirmation=0x7f050028;
        public static final int sms_received=0x7f05000b;
        public static final int test_sms_content=0x7f050014;
        public static final int texttospeech_init_error=0x7f05001d;
        public static final int texttospeech_not_installed=0x7f05001e;
        public static final int voice_not_recognized=0x7f05002f;
    }
    public static final class xml {
        public static final int preferences=0x7f030000;
    }
}
