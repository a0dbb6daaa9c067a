/*
 * Holds fixed integer identifiers for strings, one distinct value per name, rising as the names
 * sort alphabetically. Constants with a shared name stem sit next to each other in value, so
 * related titles, texts and links form short runs.
 */
package app.license;

public final class Strings {
  /**
   * The fifteen common_google_play_services constants form an unbroken run from 2131427357 to
   * 2131427371, each one more than the last, and common_open_on_phone and the two signin constants
   * follow directly at 2131427372 to 2131427374.
   */
  public static final int common_google_play_services_enable_button = 2131427357;

  public static final int common_google_play_services_enable_text = 2131427358;

  public static final int common_google_play_services_enable_title = 2131427359;

  public static final int common_google_play_services_install_button = 2131427360;

  public static final int common_google_play_services_install_text = 2131427361;

  public static final int common_google_play_services_install_title = 2131427362;

  public static final int common_google_play_services_notification_channel_name = 2131427363;

  public static final int common_google_play_services_notification_ticker = 2131427364;

  public static final int common_google_play_services_unknown_issue = 2131427365;

  public static final int common_google_play_services_unsupported_text = 2131427366;

  public static final int common_google_play_services_update_button = 2131427367;

  public static final int common_google_play_services_update_text = 2131427368;

  public static final int common_google_play_services_update_title = 2131427369;

  public static final int common_google_play_services_updating_text = 2131427370;

  public static final int common_google_play_services_wear_update_text = 2131427371;

  public static final int common_open_on_phone = 2131427372;

  public static final int common_signin_button_text = 2131427373;

  public static final int common_signin_button_text_long = 2131427374;

  public static final int dialog_accept_terms_of_services = 2131427383;

  /**
   * license_accept, license_refuse and license_title are consecutive, 2131427418 to 2131427420.
   */
  public static final int license_accept = 2131427418;

  public static final int license_refuse = 2131427419;

  public static final int license_title = 2131427420;

  public static final int pref_accept_analytics_and_tracking_summary = 2131427436;

  public static final int pref_display_firebase_instance_id_dialog_title = 2131427459;

  public static final int pref_display_firebase_instance_id_title = 2131427460;

  /**
   * Every title with a matching _url constant is followed directly by it: privacy policy
   * 2131427488 and 2131427489, reset advertising id 2131427490 and 2131427491, terms of service
   * 2131427496 and 2131427497.
   */
  public static final int pref_privacy_policy_title = 2131427488;

  public static final int pref_privacy_policy_url = 2131427489;

  public static final int pref_reset_advertising_id_title = 2131427490;

  public static final int pref_reset_advertising_id_url = 2131427491;

  public static final int pref_reset_instance_id_action_toast = 2131427492;

  public static final int pref_reset_instance_id_title = 2131427493;

  public static final int pref_terms_and_privacy_title = 2131427495;

  public static final int pref_terms_of_service_title = 2131427496;

  public static final int pref_terms_of_service_url = 2131427497;

  public static final int status_bar_notification_info_overflow = 2131427547;
}
