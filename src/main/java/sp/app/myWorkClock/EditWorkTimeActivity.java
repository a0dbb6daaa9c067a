/*
 * Edits one punch (time entry) or creates a new one. onCreate loads the entry named by the
 * EXTRA_PUNCH_ID extra, or starts from the current time, and stores the start and end timestamps
 * as tags on the two date buttons. The date and time pickers rewrite those tags, and
 * updateTimeButtons redraws the labels from them. readForm turns the tags and fields into a
 * TimeEntry; recalculate passes it to TimeEntry.computePay, and validateAndSave writes it to
 * PunchDatabase. When the auto-recalculate preference is set, each date, time or job change
 * recomputes the income field.
 */
package sp.app.myWorkClock;

import common.ui.compat.AndroidVersion;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import app.punch.data.PunchDatabase;
import app.punch.data.DateFormats;
import app.punch.data.Project;
import app.punch.data.TimeEntry;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class EditWorkTimeActivity extends Activity
{
	/**
	 * Each date button's tag holds a full Date, with both day and time of day; the matching time
	 * button has no tag of its own and shows the time part of that same Date.
	 */
	public Button startDateButton;
	public Button startTimeButton;
	public Button endDateButton;
	public Button endTimeButton;
	public EditText incomeField;

	public View descriptionLayout;
	public EditText descriptionField;
	public Button descriptionBrowseButton;
	public View jobsLayout;
	public Spinner jobSpinner;
	public SharedPreferences preferences;
	public DateFormats formatter;
	/**
	 * Read once in onCreate; when true, every date, time or job change rewrites the income field
	 * from computePay, replacing any value the user typed.
	 */
	public boolean autoRecalculate;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.edit_work_time);

		final Context context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		formatter = new DateFormats(context);
		autoRecalculate = preferences.getBoolean(getString(R.string.pref_auto_recalculate_income_on_edit_key), false);

		final Intent intent = getIntent();

		final TimeEntry e;
		// A missing extra gives -1, which means a new entry; readForm reads the same extra again,
		// so both agree on which punch is being edited.
		final int punchId = intent.getIntExtra("EXTRA_PUNCH_ID", -1);
		if (punchId >= 0)
		{
			PunchDatabase punchDb = new PunchDatabase(context);
			try
			{
				e = punchDb.getPunch(punchId);
			}
			finally
			{
				// The database is opened only for this read and is closed even if getPunch throws.
				punchDb.database.close();
			}
		}
		else
			e = null;

		final Button okButton = ((Button)findViewById(R.id.buttonOK));
		okButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View view)
			{
				if (validateAndSave(EditWorkTimeActivity.this))
					finish();
			}
		});

		final Button cancelButton = ((Button)findViewById(R.id.buttonCancel));
		cancelButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});

		final Button recalcButton = ((Button)findViewById(R.id.buttonRecalc));
		recalcButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View view)
			{
				recalculate(EditWorkTimeActivity.this);
			}
		});
		// The manual button is hidden with INVISIBLE rather than GONE, so it still keeps its space
		// in the layout.
		if (autoRecalculate)
			findViewById(R.id.buttonRecalc).setVisibility(View.INVISIBLE);

		incomeField = (EditText)findViewById(R.id.income);
		// Accepts digits and a decimal separator but no sign, so the income cannot be typed as
		// negative.
		incomeField.setKeyListener(new DigitsKeyListener(false, true));

		final OnClickListener showDatePickerDialogListener = new OnClickListener()
		{
			public void onClick(final View view)
			{
				final Date dt = (Date)view.getTag();

				final Calendar cal = Calendar.getInstance();
				cal.setTime(dt);

				final DatePickerDialog dialog = new DatePickerDialog(
					EditWorkTimeActivity.this,
					new OnDateSetListener()
					{
						public void onDateSet(DatePicker _dp, int year, int month, int day)
						{
							// The tag is read again here instead of reusing the Date captured when
							// the dialog opened, so the time of day now on the tag is kept and
							// only year, month and day change.
							final Date dt = (Date)view.getTag();

							final Calendar cal = Calendar.getInstance();
							cal.setTime(dt);

							cal.set(Calendar.YEAR, year);
							// Calendar and DatePicker both count months from 0, so the picker
							// value is stored unchanged.
							cal.set(Calendar.MONTH, month);
							cal.set(Calendar.DAY_OF_MONTH, day);
							final Date newDate = cal.getTime();
							view.setTag(newDate);

							refreshTimes(EditWorkTimeActivity.this);
							if (autoRecalculate)
								recalculate(EditWorkTimeActivity.this);
						}
					},
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));

				dialog.show();
			}
		};
		final OnClickListener showTimePickerDialogListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				// The date buttons hold the full start and end timestamps
				final View view;
				// Both time buttons share this listener; the id of the clicked button picks which
				// date button's timestamp is edited.
				if (v.getId() == startTimeButton.getId())
					view = startDateButton;
				else
					view = endDateButton;

				final Date dt = (Date)view.getTag();

				final Calendar cal = Calendar.getInstance();
				cal.setTime(dt);

				final boolean use24hrFormat = preferences.getBoolean(getString(R.string.pref_use_24hour_format_key), true);

				final TimePickerDialog dialog = new TimePickerDialog(
					EditWorkTimeActivity.this,
					new TimePickerDialog.OnTimeSetListener()
					{
						public void onTimeSet(TimePicker view1, int hourOfDay, int minute)
						{
							final Date dt = (Date)view.getTag();

							final Calendar cal = Calendar.getInstance();
							cal.setTime(dt);

							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							// Seconds and milliseconds stay as they were on the tag; only hour and
							// minute are replaced.
							cal.set(Calendar.MINUTE, minute);
							final Date newDate = cal.getTime();
							view.setTag(newDate);

							refreshTimes(EditWorkTimeActivity.this);
							if (autoRecalculate)
								recalculate(EditWorkTimeActivity.this);
						}
					},
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					use24hrFormat);
				dialog.show();
			}
		};

		startDateButton = ((Button)findViewById(R.id.buttonStartTimeDate));
		startDateButton.setOnClickListener(showDatePickerDialogListener);
		startTimeButton = ((Button)findViewById(R.id.buttonStartTimeTime));
		startTimeButton.setOnClickListener(showTimePickerDialogListener);

		endDateButton = (Button)findViewById(R.id.buttonEndTimeDate);
		endDateButton.setOnClickListener(showDatePickerDialogListener);
		endTimeButton = (Button)findViewById(R.id.buttonEndTimeTime);
		endTimeButton.setOnClickListener(showTimePickerDialogListener);

		descriptionLayout = findViewById(R.id.descriptionLayout);
		descriptionField = (EditText)findViewById(R.id.description);
		descriptionBrowseButton = (Button)findViewById(R.id.buttonDescriptionBrowse);
		descriptionBrowseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AndroidVersion.browseDescriptions(EditWorkTimeActivity.this, descriptionField);
			}
		});

		jobsLayout = findViewById(R.id.jobsLayout);
		jobSpinner = (Spinner)findViewById(R.id.spinnerJob);
		AndroidVersion.loadJobSpinner(preferences, jobSpinner, false, false);

		if (e != null)
		{
			// Populate controls from saved value
			startDateButton.setTag(e.start);
			endDateButton.setTag(e.end);

			setIncome(e.pay);
			descriptionField.setText(e.note);
			AndroidVersion.selectJob(jobSpinner, e.jobId);
		}
		else
		{
			final Date now = new Date();
			// Start and end get the same instant, so a new entry begins with zero length;
			// validateAndSave accepts it because it rejects only a start after the end.
			startDateButton.setTag(now);
			endDateButton.setTag(now);

			setIncome(0);
		}

		jobSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				if (autoRecalculate)
					recalculate(EditWorkTimeActivity.this);

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});


		final boolean enableDescription = preferences.getBoolean(getString(R.string.pref_enable_task_description_key), false);
		final boolean enableMultipleJobs = preferences.getBoolean(getString(R.string.pref_multiple_jobs_key), false);

		if (enableDescription)
		{
			descriptionLayout.setVisibility(View.VISIBLE);
			final boolean enableDescriptionSelection = preferences.getBoolean(
				getString(R.string.pref_enable_task_description_selection_key),
				true);

			if (enableDescriptionSelection)
				descriptionBrowseButton.setVisibility(View.VISIBLE);
			else
				descriptionBrowseButton.setVisibility(View.GONE);
		}
		else
		{
			descriptionLayout.setVisibility(View.GONE);
		}

		jobsLayout.setVisibility(enableMultipleJobs ? View.VISIBLE : View.GONE);

		// Must run after the tags are set above, since it casts and formats each tag.
		updateTimeButtons();
	}

	public final void updateTimeButtons()
	{
		final Date startDate = (Date)startDateButton.getTag();
		startDateButton.setText(formatter.displayDateFormatter.format(startDate));
		startTimeButton.setText(formatter.timeFormatter.format(startDate));
		final Date endDate = (Date)endDateButton.getTag();
		endDateButton.setText(formatter.displayDateFormatter.format(endDate));
		endTimeButton.setText(formatter.timeFormatter.format(endDate));
	}

	/**
	 * Builds the entry to save from the form. For an existing punch it reloads the punch from the
	 * database, so fields the form does not show are carried over; otherwise it starts from a
	 * fresh TimeEntry, and validateAndSave uses entryId == -1 to tell such an entry apart. Start
	 * and end come from the date buttons' tags, pay from the income field, the note from the
	 * description field and the job from the spinner's selected Project.
	 */
	public final TimeEntry readForm()
	{
		final Intent intent = getIntent();

		TimeEntry e;
		final int punchId = intent.getIntExtra("EXTRA_PUNCH_ID", -1);

		PunchDatabase punchDb = new PunchDatabase(this);
		try
		{
			e = punchId >= 0 ? punchDb.getPunch(punchId) : null;
			if (e == null)
				e = new TimeEntry(-1, new Date(), new Date(), "", 0, 0, false);

			e.start = (Date)startDateButton.getTag();
			e.end = (Date)endDateButton.getTag();

			e.pay = AndroidVersion.readDouble(incomeField);

			e.note = descriptionField.getText().toString();

			// Expects the spinner to have a selected Project; the job id is read even when the
			// jobs layout is hidden.
			e.jobId = ((Project)jobSpinner.getSelectedItem()).projectId;
		}
		finally
		{
			punchDb.database.close();
		}

		return e;
	}

	/**
	 * Uses the default locale with exactly two decimals and no grouping: 12.5 becomes "12.50" and
	 * 1234 becomes "1234.00", with a comma instead of a point in locales that use one.
	 */
	public final void setIncome(double pay)
	{
		NumberFormat fmt = NumberFormat.getInstance();
		fmt.setMaximumFractionDigits(2);
		fmt.setMinimumFractionDigits(2);
		fmt.setGroupingUsed(false);
		incomeField.setText(fmt.format(pay));
	}

	/**
	 * Reads the whole form into a TimeEntry, lets TimeEntry.computePay work on it, then writes
	 * that entry's pay back into the income field; nothing is saved to the database.
	 */
	public static void recalculate(EditWorkTimeActivity activity)
	{
		final TimeEntry currentTimeEntry = activity.readForm();
		TimeEntry.computePay(activity, currentTimeEntry);
		activity.setIncome(currentTimeEntry.pay);
	}

	public static boolean validateAndSave(EditWorkTimeActivity activity)
	{
		// Returns false only when start is after end. For example, start 10:00 and end 09:00 on
		// the same day shows a toast and leaves the screen open; equal times are saved.
		final TimeEntry e = activity.readForm();
		boolean saved = true;

		if (e.start.after(e.end))
		{
			final Toast toast = Toast.makeText(
				activity,
				activity.getString(R.string.start_time_greater_than_end_time),
				Toast.LENGTH_LONG);
			toast.show();
			saved = false;
		}
		else
		{
			final PunchDatabase punchDb = new PunchDatabase(activity);
			try
			{
				// Only a newly inserted entry is passed to syncCalendarEventAt with the selected
				// project; updating an existing punch touches only the database.
				if (e.entryId == -1)
				{
					punchDb.insertPunch(e);
					Project project = (Project) activity.jobSpinner.getSelectedItem();
					TimeEntry.syncCalendarEventAt(activity, e, project);
				}
				else
					punchDb.updatePunch(e);
			}
			finally
			{
				punchDb.database.close();
			}
		}

		return saved;
	}

	/**
	 * Called from the picker callbacks after a tag changes, so the button labels match the new
	 * timestamp.
	 */
	public static void refreshTimes(EditWorkTimeActivity activity)
	{
		activity.updateTimeButtons();
	}
}
