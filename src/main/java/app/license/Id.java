/*
 * Holds fixed integer identifiers for views and view tags, one constant per name, so code can
 * refer to them by name rather than by number. All values are distinct, and they rise in the same
 * order as the names sort alphabetically, with gaps between some neighbours.
 */
package app.license;

public final class Id {
  /**
   * Values one apart mark names that sit next to each other in this list, for example
   * action_container 2131165217 and action_divider 2131165218, while actions 2131165221 and
   * adjust_height 2131165224 are three apart.
   */
  public static final int action_container = 2131165217;

  public static final int action_divider = 2131165218;

  public static final int action_image = 2131165219;

  public static final int action_text = 2131165220;

  public static final int actions = 2131165221;

  public static final int adjust_height = 2131165224;

  public static final int adjust_width = 2131165225;

  public static final int async = 2131165227;

  public static final int auto = 2131165228;

  public static final int blocking = 2131165231;

  public static final int bottom = 2131165232;

  public static final int chronometer = 2131165266;

  public static final int dark = 2131165269;

  public static final int end = 2131165280;

  public static final int forever = 2131165285;

  public static final int icon = 2131165287;

  public static final int icon_group = 2131165288;

  public static final int icon_only = 2131165289;

  public static final int info = 2131165291;

  public static final int italic = 2131165292;

  public static final int left = 2131165299;

  public static final int light = 2131165300;

  public static final int line1 = 2131165301;

  public static final int line3 = 2131165302;

  public static final int none = 2131165307;

  public static final int normal = 2131165308;

  public static final int notification_background = 2131165309;

  public static final int notification_main_column = 2131165310;

  public static final int notification_main_column_container = 2131165311;

  public static final int right = 2131165317;

  public static final int right_icon = 2131165318;

  public static final int right_side = 2131165319;

  public static final int standard = 2131165334;

  public static final int start = 2131165335;

  public static final int tag_transition_group = 2131165344;

  public static final int tag_unhandled_key_event_manager = 2131165345;

  public static final int tag_unhandled_key_listeners = 2131165346;

  public static final int text = 2131165347;

  public static final int text2 = 2131165348;

  /**
   * textViewFirebaseInstanceId and textViewLicense are the only constants named with a textView
   * prefix; their values 2131165349 and 2131165354 lie five apart.
   */
  public static final int textViewFirebaseInstanceId = 2131165349;

  public static final int textViewLicense = 2131165354;

  public static final int time = 2131165362;

  public static final int title = 2131165367;

  public static final int top = 2131165369;

  public static final int wide = 2131165370;
}
