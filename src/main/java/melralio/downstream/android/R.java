package melralio.downstream.android;

/*
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  public static final class attr {
  }
  public static final class drawable {
    public static final int icon=0x7f020000;
  }
  public static final class layout {
    public static final int about=0x7f030000;
    public static final int notification=0x7f030001;
    public static final int server_list_item_widget=0x7f030002;
    public static final int server_preferences=0x7f030003;
  }
  public static final class id {
    public static final int about=0x7f060009;
    public static final int about_text=0x7f060003;
    public static final int copyright=0x7f060002;
    public static final int image=0x7f060000;
    public static final int manage_servers=0x7f060008;
    public static final int name=0x7f060001;
    public static final int progress=0x7f060005;
    public static final int progressbar=0x7f060006;
    public static final int switch_server=0x7f060007;
    public static final int title=0x7f060004;
  }
  public static final class menu {
    public static final int main=0x7f050000;
  }
  public static final class string {
    public static final int about=0x7f040006;
    public static final int about_text=0x7f040007;
    public static final int add_server=0x7f04000d;
    public static final int app_name=0x7f040004;
    public static final int app_name_and_version=0x7f040005;
    public static final int ask_cancel_message=0x7f040022;
    public static final int ask_cancel_title=0x7f040021;
    public static final int ask_password_message=0x7f04001d;
    public static final int ask_password_title=0x7f04001c;
    public static final int ask_remove_message=0x7f04000f;
    public static final int ask_remove_title=0x7f04000e;
    public static final int ask_start_streaming_message=0x7f04001a;
    public static final int ask_start_streaming_title=0x7f040019;
    public static final int audio_format=0x7f040011;
    public static final int audio_format_summary=0x7f040012;
    public static final int connecting=0x7f040013;
    public static final int connecting_failed=0x7f040014;
    public static final int copyright=0x7f040008;
    public static final int downloading=0x7f04001e;
    public static final int downloading_failed=0x7f040020;
    public static final int downloading_finished=0x7f04001f;
    public static final int edit_server=0x7f04000c;
    public static final int empty_list=0x7f040017;
    public static final int error=0x7f04001b;
    public static final int general=0x7f040010;
    public static final int loading=0x7f040016;
    public static final int manage_servers=0x7f04000b;
    public static final int must_authenticate=0x7f040015;
    public static final int no=0x7f040024;
    public static final int server_dir_path=0x7f040003;
    public static final int server_hostname=0x7f040001;
    public static final int server_name=0x7f040000;
    public static final int server_username=0x7f040002;
    public static final int server_switcher_title=0x7f04000a;
    public static final int starting_download=0x7f040018;
    public static final int switch_server=0x7f040009;
    public static final int yes=0x7f040023;
  }
}
