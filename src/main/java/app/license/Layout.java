/*
 * Holds fixed integer identifiers for layouts, one per name, rising in alphabetical order of the
 * names; the first two sit five apart, and the rest run one apart.
 */
package app.license;

public final class Layout {
  public static final int display_firebase_instance_id_dialog = 2131296261;

  public static final int license_dialog = 2131296266;

  public static final int notification_action = 2131296267;

  public static final int notification_action_tombstone = 2131296268;

  public static final int notification_template_custom_big = 2131296269;

  public static final int notification_template_icon_group = 2131296270;

  public static final int notification_template_part_chronometer = 2131296271;

  public static final int notification_template_part_time = 2131296272;
}
