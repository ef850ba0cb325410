package net.brareren.everdone;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f020002;
        public static int everdone_gold = 0x7f020005;
        public static int everdone_icon_background = 0x7f020006;
        public static int purple_200 = 0x7f020009;
        public static int purple_500 = 0x7f02000a;
        public static int purple_700 = 0x7f02000b;
        public static int teal_200 = 0x7f02000c;
        public static int teal_700 = 0x7f02000d;
        public static int white = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int everdone_mountain_hero = 0x7f040001;
        public static int ic_everdone_mark = 0x7f040008;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_notification_memory = 0x7f04000b;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class font {
        private font() {
        }

        public static int material_icons_regular = 0x7f050000;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int profile_achievement_count = 0x7f0a0000;
        public static int profile_skill_count = 0x7f0a0001;
        public static int timeline_year_count = 0x7f0a0002;
    }

    public static final class raw {
        private raw() {
        }

        public static int material_icons_codepoints = 0x7f0b0000;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Everdone = 0x7f0d0009;
    }

    public static final class string {
        private string() {
        }

        public static int about_you_optional = 0x7f0c0000;
        public static int achievement_date = 0x7f0c0001;
        public static int achievement_details = 0x7f0c0002;
        public static int achievement_field = 0x7f0c0003;
        public static int achievement_photo = 0x7f0c0004;
        public static int achievement_story = 0x7f0c0005;
        public static int achievements_count = 0x7f0c0006;
        public static int add_achievement = 0x7f0c0007;
        public static int add_first_achievement = 0x7f0c0008;
        public static int add_photo = 0x7f0c0009;
        public static int add_subcategory = 0x7f0c000a;
        public static int ai_analyzing_record = 0x7f0c000b;
        public static int ai_api_key = 0x7f0c000c;
        public static int ai_base_url = 0x7f0c000d;
        public static int ai_bulk_add_skill = 0x7f0c000e;
        public static int ai_bulk_collapse = 0x7f0c000f;
        public static int ai_bulk_confirm_new_category = 0x7f0c0010;
        public static int ai_bulk_edit = 0x7f0c0011;
        public static int ai_bulk_limit = 0x7f0c0012;
        public static int ai_bulk_long_wait = 0x7f0c0013;
        public static int ai_bulk_mode_ai = 0x7f0c0014;
        public static int ai_bulk_mode_ai_hint = 0x7f0c0015;
        public static int ai_bulk_mode_local = 0x7f0c0016;
        public static int ai_bulk_mode_local_hint = 0x7f0c0017;
        public static int ai_bulk_new_category_unconfirmed = 0x7f0c0018;
        public static int ai_bulk_new_skill = 0x7f0c0019;
        public static int ai_bulk_no_events = 0x7f0c001a;
        public static int ai_bulk_privacy_message = 0x7f0c001b;
        public static int ai_bulk_privacy_title = 0x7f0c001c;
        public static int ai_bulk_review_taxonomy = 0x7f0c001d;
        public static int ai_bulk_summary = 0x7f0c001e;
        public static int ai_bulk_too_long = 0x7f0c001f;
        public static int ai_checking_response = 0x7f0c0020;
        public static int ai_choose_model = 0x7f0c0021;
        public static int ai_close = 0x7f0c0022;
        public static int ai_connection_no_list = 0x7f0c0023;
        public static int ai_connection_success = 0x7f0c0024;
        public static int ai_continue = 0x7f0c0025;
        public static int ai_delete_key = 0x7f0c0026;
        public static int ai_draft_changed = 0x7f0c0027;
        public static int ai_enabled = 0x7f0c0028;
        public static int ai_error_auth = 0x7f0c0029;
        public static int ai_error_cancelled = 0x7f0c002a;
        public static int ai_error_empty = 0x7f0c002b;
        public static int ai_error_model = 0x7f0c002c;
        public static int ai_error_network = 0x7f0c002d;
        public static int ai_error_protocol = 0x7f0c002e;
        public static int ai_error_provider = 0x7f0c002f;
        public static int ai_error_rate = 0x7f0c0030;
        public static int ai_error_response = 0x7f0c0031;
        public static int ai_error_timeout = 0x7f0c0032;
        public static int ai_error_truncated = 0x7f0c0033;
        public static int ai_key_error = 0x7f0c0034;
        public static int ai_key_missing = 0x7f0c0035;
        public static int ai_key_saved = 0x7f0c0036;
        public static int ai_last_request_duration = 0x7f0c0037;
        public static int ai_model_id = 0x7f0c0038;
        public static int ai_model_list_unavailable = 0x7f0c0039;
        public static int ai_model_picker_title = 0x7f0c003a;
        public static int ai_model_search = 0x7f0c003b;
        public static int ai_new_api_key = 0x7f0c003c;
        public static int ai_no_changes = 0x7f0c003d;
        public static int ai_preview_after = 0x7f0c003e;
        public static int ai_preview_apply = 0x7f0c003f;
        public static int ai_preview_before = 0x7f0c0040;
        public static int ai_preview_category = 0x7f0c0041;
        public static int ai_preview_date = 0x7f0c0042;
        public static int ai_preview_intro = 0x7f0c0043;
        public static int ai_preview_name = 0x7f0c0044;
        public static int ai_preview_new_category = 0x7f0c0045;
        public static int ai_preview_new_skill = 0x7f0c0046;
        public static int ai_preview_skills = 0x7f0c0047;
        public static int ai_preview_story = 0x7f0c0048;
        public static int ai_preview_title = 0x7f0c0049;
        public static int ai_privacy_message = 0x7f0c004a;
        public static int ai_privacy_title = 0x7f0c004b;
        public static int ai_provider = 0x7f0c004c;
        public static int ai_retry = 0x7f0c004d;
        public static int ai_save_key = 0x7f0c004e;
        public static int ai_select_model = 0x7f0c004f;
        public static int ai_settings_description = 0x7f0c0050;
        public static int ai_settings_intro = 0x7f0c0051;
        public static int ai_settings_title = 0x7f0c0052;
        public static int ai_suggest = 0x7f0c0053;
        public static int ai_test_connection = 0x7f0c0054;
        public static int ai_url_hint = 0x7f0c0055;
        public static int ai_without = 0x7f0c0056;
        public static int app_name = 0x7f0c005a;
        public static int back = 0x7f0c005b;
        public static int backup_description = 0x7f0c005c;
        public static int backup_export = 0x7f0c005d;
        public static int backup_export_failed = 0x7f0c005e;
        public static int backup_exported = 0x7f0c005f;
        public static int backup_restore = 0x7f0c0060;
        public static int backup_restore_failed = 0x7f0c0061;
        public static int backup_restore_title = 0x7f0c0062;
        public static int backup_restore_warning = 0x7f0c0063;
        public static int backup_restored = 0x7f0c0064;
        public static int backup_title = 0x7f0c0065;
        public static int backup_working = 0x7f0c0066;
        public static int begin_story = 0x7f0c0067;
        public static int branch = 0x7f0c0068;
        public static int branch_path_hint = 0x7f0c0069;
        public static int branches = 0x7f0c006a;
        public static int brand_uppercase = 0x7f0c006b;
        public static int cancel = 0x7f0c0073;
        public static int category_level = 0x7f0c0074;
        public static int category_no_slash = 0x7f0c0075;
        public static int category_personal = 0x7f0c0076;
        public static int change_photo = 0x7f0c0077;
        public static int choose_color = 0x7f0c0078;
        public static int choose_direction = 0x7f0c0079;
        public static int choose_icon = 0x7f0c007a;
        public static int clear_search_filters = 0x7f0c007b;
        public static int close = 0x7f0c007c;
        public static int continue_editing = 0x7f0c007f;
        public static int customize_nodes = 0x7f0c0080;
        public static int date_clear = 0x7f0c0081;
        public static int date_precision_day = 0x7f0c0082;
        public static int date_precision_month = 0x7f0c0083;
        public static int date_precision_prompt = 0x7f0c0084;
        public static int date_precision_year = 0x7f0c0085;
        public static int date_question = 0x7f0c0086;
        public static int date_unknown = 0x7f0c0087;
        public static int date_year_field = 0x7f0c0088;
        public static int debug_a1 = 0x7f0c0089;
        public static int debug_a10 = 0x7f0c008a;
        public static int debug_a11 = 0x7f0c008b;
        public static int debug_a12 = 0x7f0c008c;
        public static int debug_a13 = 0x7f0c008d;
        public static int debug_a14 = 0x7f0c008e;
        public static int debug_a15 = 0x7f0c008f;
        public static int debug_a16 = 0x7f0c0090;
        public static int debug_a17 = 0x7f0c0091;
        public static int debug_a18 = 0x7f0c0092;
        public static int debug_a19 = 0x7f0c0093;
        public static int debug_a2 = 0x7f0c0094;
        public static int debug_a20 = 0x7f0c0095;
        public static int debug_a3 = 0x7f0c0096;
        public static int debug_a4 = 0x7f0c0097;
        public static int debug_a5 = 0x7f0c0098;
        public static int debug_a6 = 0x7f0c0099;
        public static int debug_a7 = 0x7f0c009a;
        public static int debug_a8 = 0x7f0c009b;
        public static int debug_a9 = 0x7f0c009c;
        public static int debug_data_added = 0x7f0c009d;
        public static int debug_fill_sample_data = 0x7f0c009e;
        public static int debug_profile_description = 0x7f0c009f;
        public static int debug_profile_name = 0x7f0c00a0;
        public static int debug_seed_description = 0x7f0c00a1;
        public static int debug_tools = 0x7f0c00a2;
        public static int delete = 0x7f0c00a5;
        public static int delete_achievement = 0x7f0c00a6;
        public static int delete_achievement_question = 0x7f0c00a7;
        public static int delete_achievement_warning = 0x7f0c00a8;
        public static int discard_changes = 0x7f0c00a9;
        public static int edit = 0x7f0c00ab;
        public static int edit_achievement_title = 0x7f0c00ac;
        public static int edit_profile = 0x7f0c00ad;
        public static int edit_profile_description = 0x7f0c00ae;
        public static int editor_operation_failed = 0x7f0c00af;
        public static int editor_working = 0x7f0c00b0;
        public static int empty_collection_description = 0x7f0c00b1;
        public static int empty_collection_title = 0x7f0c00b2;
        public static int empty_favorite_search_description = 0x7f0c00b3;
        public static int empty_favorites_description = 0x7f0c00b4;
        public static int empty_favorites_title = 0x7f0c00b5;
        public static int empty_memory = 0x7f0c00b6;
        public static int empty_search_description = 0x7f0c00b7;
        public static int empty_search_title = 0x7f0c00b8;
        public static int empty_timeline_description = 0x7f0c00b9;
        public static int empty_timeline_title = 0x7f0c00ba;
        public static int favorite = 0x7f0c00bb;
        public static int favorites = 0x7f0c00bc;
        public static int import_achievements = 0x7f0c00bd;
        public static int import_ai_privacy_copy = 0x7f0c00be;
        public static int import_duplicate_exact = 0x7f0c00bf;
        public static int import_duplicate_possible = 0x7f0c00c0;
        public static int import_edit_source = 0x7f0c00c1;
        public static int import_example = 0x7f0c00c2;
        public static int import_input_hint = 0x7f0c00c3;
        public static int import_local_privacy_copy = 0x7f0c00c4;
        public static int import_preview = 0x7f0c00c5;
        public static int import_preview_empty = 0x7f0c00c6;
        public static int import_preview_hint = 0x7f0c00c7;
        public static int import_previous_preview = 0x7f0c00c8;
        public static int import_privacy_description = 0x7f0c00c9;
        public static int import_rebuild_message = 0x7f0c00ca;
        public static int import_rebuild_title = 0x7f0c00cb;
        public static int import_remove_row = 0x7f0c00cc;
        public static int import_save_count = 0x7f0c00cd;
        public static int import_save_failed = 0x7f0c00ce;
        public static int import_story_title = 0x7f0c00cf;
        public static int import_text = 0x7f0c00d0;
        public static int in_progress = 0x7f0c00d1;
        public static int keep_favorite = 0x7f0c00d3;
        public static int main_branches = 0x7f0c0116;
        public static int nav_everdone = 0x7f0c0117;
        public static int nav_profile = 0x7f0c0118;
        public static int nav_skills = 0x7f0c0119;
        public static int nav_timeline = 0x7f0c011a;
        public static int new_achievement_title = 0x7f0c011c;
        public static int new_direction_name = 0x7f0c011d;
        public static int node_appearance_title = 0x7f0c011e;
        public static int nothing_here = 0x7f0c0120;
        public static int notifications_blocked = 0x7f0c0121;
        public static int notifications_daily = 0x7f0c0122;
        public static int notifications_description = 0x7f0c0123;
        public static int notifications_frequency = 0x7f0c0124;
        public static int notifications_memories = 0x7f0c0125;
        public static int notifications_system_settings = 0x7f0c0126;
        public static int notifications_time = 0x7f0c0127;
        public static int notifications_timing_hint = 0x7f0c0128;
        public static int notifications_title = 0x7f0c0129;
        public static int notifications_weekly = 0x7f0c012a;
        public static int onboarding_subtitle = 0x7f0c012b;
        public static int onboarding_title = 0x7f0c012c;
        public static int photo_camera = 0x7f0c012d;
        public static int photo_choose_gallery = 0x7f0c012e;
        public static int photo_copy_failed = 0x7f0c012f;
        public static int photo_copying = 0x7f0c0130;
        public static int photo_gallery = 0x7f0c0131;
        public static int photo_position_done = 0x7f0c0132;
        public static int photo_position_down = 0x7f0c0133;
        public static int photo_position_edit = 0x7f0c0134;
        public static int photo_position_instruction = 0x7f0c0135;
        public static int photo_position_left = 0x7f0c0136;
        public static int photo_position_reset = 0x7f0c0137;
        public static int photo_position_right = 0x7f0c0138;
        public static int photo_position_title = 0x7f0c0139;
        public static int photo_position_up = 0x7f0c013a;
        public static int photo_position_zoom_in = 0x7f0c013b;
        public static int photo_position_zoom_out = 0x7f0c013c;
        public static int photo_source_title = 0x7f0c013d;
        public static int photo_take_new = 0x7f0c013e;
        public static int profile_directions = 0x7f0c013f;
        public static int profile_earliest_year = 0x7f0c0140;
        public static int profile_empty_story = 0x7f0c0141;
        public static int profile_full_history = 0x7f0c0142;
        public static int profile_greeting = 0x7f0c0143;
        public static int profile_highlights = 0x7f0c0144;
        public static int profile_import_story = 0x7f0c0145;
        public static int profile_more_children = 0x7f0c0146;
        public static int profile_name_required = 0x7f0c0147;
        public static int profile_next_memory = 0x7f0c0148;
        public static int profile_photo = 0x7f0c0149;
        public static int profile_photo_save_failed = 0x7f0c014a;
        public static int profile_remember = 0x7f0c014b;
        public static int profile_subtitle = 0x7f0c014c;
        public static int recent = 0x7f0c014f;
        public static int remember_title = 0x7f0c0150;
        public static int remove_category_level = 0x7f0c0151;
        public static int remove_photo = 0x7f0c0152;
        public static int remove_skill = 0x7f0c0153;
        public static int save = 0x7f0c0154;
        public static int save_to_everdone = 0x7f0c0155;
        public static int search_icons = 0x7f0c0156;
        public static int search_story = 0x7f0c0157;
        public static int settings_backup_description = 0x7f0c0159;
        public static int settings_title = 0x7f0c015a;
        public static int show_all_achievements = 0x7f0c015b;
        public static int skill_input_hint = 0x7f0c015c;
        public static int skill_list_tab = 0x7f0c015d;
        public static int skills_back = 0x7f0c015e;
        public static int skills_category_counts = 0x7f0c015f;
        public static int skills_category_details = 0x7f0c0160;
        public static int skills_character = 0x7f0c0161;
        public static int skills_child_directions = 0x7f0c0162;
        public static int skills_count = 0x7f0c0163;
        public static int skills_customize = 0x7f0c0164;
        public static int skills_directions = 0x7f0c0165;
        public static int skills_empty = 0x7f0c0166;
        public static int skills_evidence_count = 0x7f0c0167;
        public static int skills_evidence_section = 0x7f0c0168;
        public static int skills_first_evidence = 0x7f0c0169;
        public static int skills_highlights = 0x7f0c016a;
        public static int skills_hint = 0x7f0c016b;
        public static int skills_map_tab = 0x7f0c016c;
        public static int skills_more_directions = 0x7f0c016d;
        public static int skills_more_skills = 0x7f0c016e;
        public static int skills_no_children = 0x7f0c016f;
        public static int skills_no_matches = 0x7f0c0170;
        public static int skills_related_directions = 0x7f0c0171;
        public static int skills_relevant = 0x7f0c0172;
        public static int skills_search = 0x7f0c0173;
        public static int skills_show_less = 0x7f0c0174;
        public static int skills_story_since = 0x7f0c0175;
        public static int skills_total_count = 0x7f0c0176;
        public static int splash_tagline = 0x7f0c0178;
        public static int story_optional = 0x7f0c017d;
        public static int taxonomy_cancel = 0x7f0c0180;
        public static int taxonomy_categories = 0x7f0c0181;
        public static int taxonomy_category_backlog = 0x7f0c0182;
        public static int taxonomy_category_conflict = 0x7f0c0183;
        public static int taxonomy_category_restricted = 0x7f0c0184;
        public static int taxonomy_clear_search = 0x7f0c0185;
        public static int taxonomy_count = 0x7f0c0186;
        public static int taxonomy_delete = 0x7f0c0187;
        public static int taxonomy_delete_confirmation = 0x7f0c0188;
        public static int taxonomy_delete_title = 0x7f0c0189;
        public static int taxonomy_error = 0x7f0c018a;
        public static int taxonomy_merge = 0x7f0c018b;
        public static int taxonomy_merge_confirmation = 0x7f0c018c;
        public static int taxonomy_merge_title = 0x7f0c018d;
        public static int taxonomy_merge_with = 0x7f0c018e;
        public static int taxonomy_missing = 0x7f0c018f;
        public static int taxonomy_rename = 0x7f0c0190;
        public static int taxonomy_save = 0x7f0c0191;
        public static int taxonomy_search = 0x7f0c0192;
        public static int taxonomy_skill_conflict = 0x7f0c0193;
        public static int taxonomy_skills = 0x7f0c0194;
        public static int taxonomy_title = 0x7f0c0195;
        public static int timeline_choose_year = 0x7f0c0197;
        public static int timeline_collapse = 0x7f0c0198;
        public static int timeline_collapsed = 0x7f0c0199;
        public static int timeline_expand = 0x7f0c019a;
        public static int timeline_expanded = 0x7f0c019b;
        public static int timeline_throughout_year = 0x7f0c019c;
        public static int timeline_undated_hint = 0x7f0c019d;
        public static int unsaved_changes_message = 0x7f0c01a0;
        public static int unsaved_changes_title = 0x7f0c01a1;
        public static int use_direction = 0x7f0c01a2;
        public static int your_name = 0x7f0c01a3;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0f0000;
        public static int camera_file_paths = 0x7f0f0001;
        public static int data_extraction_rules = 0x7f0f0002;
    }
}
