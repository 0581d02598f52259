package com.fenrotia;

public final class R {
    public static final class array {
        public static final int long_click_file_array=0x7f070002;
        public static final int long_click_file_array_no_pdf=0x7f070003;
        public static final int long_click_file_array_with_shares=0x7f070004;
        public static final int long_click_file_array_with_shares_no_pdf=0x7f070005;
        public static final int long_click_folder_array=0x7f070000;
        public static final int long_click_folder_array_with_share=0x7f070001;
        public static final int nav_drawer_items=0x7f070006;
        public static final int sort_by_options=0x7f070007;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int list_background=0x7f040001;
        public static final int list_background_pressed=0x7f040002;
        public static final int list_divider=0x7f040003;
        public static final int list_item_title=0x7f040000;
        public static final int more_option_color=0x7f040004;
        public static final int usage=0x7f040005;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int folder_empty=0x7f050003;
        public static final int list_view_size=0x7f050002;
        public static final int more_option=0x7f050004;
    }
    public static final class drawable {
        public static final int connexionlost=0x7f020000;
        public static final int document=0x7f020001;
        public static final int empty=0x7f020002;
        public static final int file=0x7f020003;
        public static final int file_shared=0x7f020004;
        public static final int folder=0x7f020005;
        public static final int folder_shared=0x7f020006;
        public static final int ic_drawer=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int ic_media_stop=0x7f020009;
        public static final int ic_menu_archive=0x7f02000a;
        public static final int ic_menu_refresh=0x7f02000b;
        public static final int ic_menu_search=0x7f02000c;
        public static final int ic_menu_stop=0x7f02000d;
        public static final int list_item_bg_normal=0x7f02000e;
        public static final int list_item_bg_pressed=0x7f02000f;
        public static final int list_selector=0x7f020010;
        public static final int text_border_login=0x7f020011;
    }
    public static final class id {
        public static final int SeekBarMusic=0x7f0a0023;
        public static final int action_settings=0x7f0a0034;
        public static final int action_sort=0x7f0a0033;
        public static final int blockBtn=0x7f0a001f;
        public static final int blockMusic=0x7f0a0021;
        public static final int btChoiceGallery=0x7f0a000a;
        public static final int btMusicNext=0x7f0a0026;
        public static final int btMusicPause=0x7f0a0022;
        public static final int btMusicPrevious=0x7f0a0025;
        public static final int btMusicStop=0x7f0a0024;
        public static final int btRemoteFolder=0x7f0a000b;
        public static final int chBoxWifiOnly=0x7f0a000c;
        public static final int connexionlost=0x7f0a002a;
        public static final int detailDate=0x7f0a0018;
        public static final int detailName=0x7f0a0015;
        public static final int detailShareNumber=0x7f0a001a;
        public static final int detailSize=0x7f0a0016;
        public static final int drawer_layout=0x7f0a000e;
        public static final int email=0x7f0a0006;
        public static final int emptyView=0x7f0a0029;
        public static final int folder_rename=0x7f0a001d;
        public static final int frame_container=0x7f0a000f;
        public static final int guideMorOption=0x7f0a0020;
        public static final int icon=0x7f0a0030;
        public static final int iconContent=0x7f0a002b;
        public static final int image=0x7f0a002e;
        public static final int left_drawer=0x7f0a0010;
        public static final int listViewContent=0x7f0a0028;
        public static final int list_slidermenu=0x7f0a0011;
        public static final int loading=0x7f0a002f;
        public static final int loadingVideo=0x7f0a0014;
        public static final int login=0x7f0a0008;
        public static final int login_form=0x7f0a0003;
        public static final int login_status=0x7f0a0001;
        public static final int login_status_message=0x7f0a0002;
        public static final int nameContent=0x7f0a002c;
        public static final int new_folder_name=0x7f0a001b;
        public static final int pager=0x7f0a0000;
        public static final int password=0x7f0a0007;
        public static final int remote_folder_name=0x7f0a001c;
        public static final int search_view=0x7f0a0032;
        public static final int share_email=0x7f0a001e;
        public static final int sign_in_button=0x7f0a000d;
        public static final int sizeContent=0x7f0a002d;
        public static final int swipe_container=0x7f0a0027;
        public static final int textUsage=0x7f0a0012;
        public static final int textView1=0x7f0a0004;
        public static final int textView2=0x7f0a0009;
        public static final int textView3=0x7f0a0017;
        public static final int textView4=0x7f0a0019;
        public static final int title=0x7f0a0031;
        public static final int url=0x7f0a0005;
        public static final int videoView=0x7f0a0013;
    }
    public static final class layout {
        public static final int activity_gallery=0x7f030000;
        public static final int activity_login=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_video=0x7f030003;
        public static final int dialog_details=0x7f030004;
        public static final int dialog_new_folder=0x7f030005;
        public static final int dialog_remote_folder=0x7f030006;
        public static final int dialog_rename=0x7f030007;
        public static final int dialog_share=0x7f030008;
        public static final int fragment_home=0x7f030009;
        public static final int fragment_home_list_item=0x7f03000a;
        public static final int gallery_image_item=0x7f03000b;
        public static final int menu_list_item=0x7f03000c;
    }
    public static final class menu {
        public static final int main=0x7f090000;
        public static final int video=0x7f090001;
    }
    public static final class string {
        public static final int action_exit=0x7f060009;
        public static final int action_settings=0x7f060008;
        public static final int actions_long_click=0x7f060047;
        public static final int app_name=0x7f060000;
        public static final int bad_name=0x7f06002e;
        public static final int cancel=0x7f060015;
        public static final int clean_file=0x7f06003e;
        public static final int clean_file_ok=0x7f06003f;
        public static final int close=0x7f060003;
        public static final int confirm_delete=0x7f060016;
        public static final int connexion=0x7f060052;
        public static final int connexion_lost=0x7f060044;
        public static final int created_cancel=0x7f060017;
        public static final int delete_sharings=0x7f060025;
        public static final int detail=0x7f060058;
        public static final int detail_date=0x7f06005b;
        public static final int detail_name=0x7f060059;
        public static final int detail_share_number=0x7f06005c;
        public static final int detail_size=0x7f06005a;
        public static final int diaporama=0x7f060010;
        public static final int download_finished=0x7f060035;
        public static final int download_in_progress=0x7f060036;
        public static final int download_of=0x7f060031;
        public static final int email=0x7f060018;
        public static final int email_opt=0x7f060019;
        public static final int empty_folder_name=0x7f06001e;
        public static final int error_field_required=0x7f06004c;
        public static final int error_incorrect_password=0x7f06004b;
        public static final int error_invalid_email=0x7f060049;
        public static final int error_invalid_password=0x7f06004a;
        public static final int file_already_existing=0x7f060041;
        public static final int file_created=0x7f06002a;
        public static final int file_deleted=0x7f06002b;
        public static final int file_opening=0x7f060037;
        public static final int file_renamed=0x7f06002c;
        public static final int file_sent=0x7f06003d;
        public static final int file_upload_error=0x7f060040;
        public static final int folder_created=0x7f060027;
        public static final int folder_deleted=0x7f060028;
        public static final int folder_no_content=0x7f06000d;
        public static final int folder_renamed=0x7f060029;
        public static final int incorrect_user=0x7f060038;
        public static final int internal_error=0x7f06003b;
        public static final int invalid_email=0x7f06001a;
        public static final int invalid_new_content_name=0x7f06001d;
        public static final int loading_in_progress=0x7f06003c;
        public static final int login_progress_signing_in=0x7f060048;
        public static final int more_option=0x7f060057;
        public static final int name_duplicated=0x7f06002d;
        public static final int network_error=0x7f06003a;
        public static final int new_folder=0x7f06000e;
        public static final int new_folder_name=0x7f060014;
        public static final int new_name=0x7f06001c;
        public static final int no_description=0x7f06004d;
        public static final int no_file_application=0x7f060039;
        public static final int no_music=0x7f060012;
        public static final int no_picture=0x7f060013;
        public static final int no_sharings_deleted=0x7f060026;
        public static final int playing=0x7f060011;
        public static final int preview_of=0x7f060032;
        public static final int prompt_email=0x7f060045;
        public static final int prompt_password=0x7f060046;
        public static final int prompt_url=0x7f06000a;
        public static final int random_music=0x7f06000f;
        public static final int refresh=0x7f060030;
        public static final int remote_path=0x7f060056;
        public static final int retry=0x7f06002f;
        public static final int save=0x7f06004e;
        public static final int save_parameter=0x7f06004f;
        public static final int search=0x7f06000b;
        public static final int select_galleries=0x7f060055;
        public static final int select_gallery=0x7f060054;
        public static final int select_remote_folder=0x7f060051;
        public static final int share_sent_to_you=0x7f060024;
        public static final int sharing_created=0x7f060021;
        public static final int sharing_deleted=0x7f060022;
        public static final int sharing_existing=0x7f060023;
        public static final int sharing_not_created=0x7f06001f;
        public static final int sharing_not_deleted=0x7f060020;
        public static final int sort_by=0x7f060002;
        public static final int sync_finish=0x7f060006;
        public static final int sync_finish_with_error=0x7f060007;
        public static final int sync_progress=0x7f060005;
        public static final int sync_title=0x7f060004;
        public static final int synchronization=0x7f060053;
        public static final int title_activity_login=0x7f060043;
        public static final int title_activity_video=0x7f060042;
        public static final int upload_description=0x7f06000c;
        public static final int upload_finish=0x7f060034;
        public static final int upload_in_progress=0x7f060033;
        public static final int usage=0x7f060001;
        public static final int validate=0x7f06001b;
        public static final int wifi_only=0x7f060050;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int LoginFormContainer=0x7f080002;
    }
}
