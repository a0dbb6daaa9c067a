/*
 * Settings screen built from R.xml.preferences that keeps each tracked preference's summary
 * showing its current value. onCreate fills the default-job list from the enabled projects in
 * PunchDatabase, then calls onSharedPreferenceChanged once per tracked key to set the first
 * summaries. After that, the registered listener updates a summary whenever its value changes,
 * until onDestroy unregisters it. The notification setting also enables or disables the interval
 * setting.
 */
package sp.app.myWorkClock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.punch.data.PunchDatabase;
import app.punch.data.Project;

import java.util.ArrayList;
import java.util.List;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public EditTextPreference recipientPreference;
	public ListPreference jobPreference;
	public ArrayList<ListPreference> dependentPreferences;
	public ListPreference intervalPreference;
	public ListPreference notificationPreference;
	/**
	 * List preferences whose summary simply shows the label of the chosen entry.
	 */
	public String[] dependentKeys = new String[]
	{
		"pref_backup_by_email_reminder_key",
		"pref_display_date_format_key",
		"pref_export_date_format_key",
		"pref_daily_worktime_notification_interval_key",
	};
	public static double defaultWage = 10.0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.preferences);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);

		recipientPreference = (EditTextPreference)this.getPreferenceScreen().findPreference(
			getString(R.string.pref_default_email_recipient_key));

		jobPreference = (ListPreference)this.getPreferenceScreen().findPreference(
			getString(R.string.pref_default_job_key));

		notificationPreference = (ListPreference)this.getPreferenceScreen().findPreference(
			getString(R.string.pref_daily_worktime_notification_key));
		intervalPreference = (ListPreference)this.getPreferenceScreen().findPreference(
			getString(R.string.pref_daily_worktime_notification_interval_key));

		PunchDatabase punchDb = new PunchDatabase(this);
		List<Project> jobs;

		try
		{
			jobs = punchDb.getAllProjects();
		}
		finally
		{
			punchDb.database.close();
		}

		final List<String> entries = new ArrayList<>();
		final List<String> entryValues = new ArrayList<>();

		// Add the special choice for "last used" job
		entries.add(this.getString(R.string.pref_default_job_last_selected));
		// The "last used" choice has value -1 and always sits at index 0, which
		// onSharedPreferenceChanged falls back to for unknown ids.
		entryValues.add("-1");

		// Add the enabled jobs
		for (Project j : jobs)
		{
			// Disabled jobs are not offered as a default.
			if (j.enabled)
			{
				entryValues.add(Integer.toString(j.projectId));
				entries.add(j.name);
			}
		}

		jobPreference.setEntries(entries.toArray(new String[0]));
		jobPreference.setEntryValues(entryValues.toArray(new String[0]));

		dependentPreferences = new ArrayList<ListPreference>();
		for (String key : dependentKeys)
		{
			ListPreference listViewPreference = (ListPreference)getPreferenceManager().findPreference(key);
			this.dependentPreferences.add(listViewPreference);

			// Called directly so each summary is filled when the screen opens, not only after the
			// first change.
			this.onSharedPreferenceChanged(sp, key);
		}
		this.onSharedPreferenceChanged(sp, recipientPreference.getKey());
		this.onSharedPreferenceChanged(sp, jobPreference.getKey());
		this.onSharedPreferenceChanged(sp, notificationPreference.getKey());
	}

	@Override
	protected void onDestroy()
	{
		// The listener was registered in onCreate, so it is removed here to stop callbacks after
		// the screen is gone.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key)
	{
		for (ListPreference listViewPreference : this.dependentPreferences)
			if (listViewPreference.getKey().equals(key))
				listViewPreference.setSummary(listViewPreference.getEntry());

		if (recipientPreference.getKey().equals(key))
		{
			String value = sp.getString(recipientPreference.getKey(), "");
			recipientPreference.setSummary(value);
		}

		if (jobPreference.getKey().equals(key))
		{
			String value = sp.getString(jobPreference.getKey(), "-1");
			int selectedIndex = jobPreference.findIndexOfValue(value);
			// A stored id no longer in the list, such as a removed or disabled job, shows the
			// "last used" entry.
			if (selectedIndex < 0)
				selectedIndex = 0;

			jobPreference.setSummary(jobPreference.getEntries()[selectedIndex]);
		}

		if (notificationPreference.getKey().equals(key))
		{
			// The first entry value in the notification list is treated as off and disables the
			// interval setting; any other value enables it.
			if (notificationPreference.getValue().equals(notificationPreference.getEntryValues()[0]))
				intervalPreference.setEnabled(false);
			else
				intervalPreference.setEnabled(true);

			// The summary is the chosen entry's label followed, on a new line, by the fixed
			// description text.
			notificationPreference.setSummary(notificationPreference.getEntry() + "\n" +
				this.getString(R.string.pref_daily_worktime_notification_description));
		}
	}
}
