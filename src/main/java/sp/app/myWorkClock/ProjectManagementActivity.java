/*
 * Lets the user view, create or edit one project and store it. onCreate loads the project named by
 * the intent's project id, or a default project when no id is given, then copies its values into
 * the spinners, checkboxes and amount fields. Both OK buttons call saveProject, which reads every
 * widget back into the shared project field, inserts or updates it in PunchDatabase, and then the
 * activity finishes. The calendar spinner needs both calendar permissions: loadCalendars requests
 * them with code 101, and onRequestPermissionsResult reloads the list and reselects the project's
 * calendar. The project field must be set in onCreate before selectCalendar or saveProject read
 * it.
 */
package sp.app.myWorkClock;

import common.ui.compat.AndroidVersion;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import app.calendar.CalendarInfo;
import app.calendar.CalendarProvider;
import app.util.TimeFrameUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * This activity is used to view or create a project.
 */
public class ProjectManagementActivity extends Activity
{
	/**
	 * These widget fields are public so the static saveProject can read them through the activity
	 * it is given.
	 */
	public EditText nameEdit;
	public CheckBox enabledCheck;
	public Spinner firstHourSpinner;
	public Spinner firstDaySpinner;
	public Spinner firstMonthDaySpinner;
	public Spinner shiftWeekSpinner;
	public CheckBox biWeekShiftCheck;

	public EditText hourlyCompensationEdit;
	public Spinner overTimePeriodSpinner;
	public EditText timeBeforeOvertime1Edit;
	public EditText overtimeCompensation1Edit;
	public EditText timeBeforeOvertime2Edit;
	public EditText overtimeCompensation2Edit;
	public Spinner roundingMinutesSpinner;
	public Spinner roundingTypesSpinner;
	public Spinner calendarSpinner;

	/**
	 * Holds the loaded or default project once onCreate has run; saveProject writes the widget
	 * values into this same object before storing it.
	 */
	public Project project;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_manage);

		// determine which projcet we need to display
		int projectId = getIntent().getIntExtra("EXTRA_PROJECT_ID", -1);
		this.project = null;
		// The extra defaults to -1, which means a new project; any id of 0 or more is looked up in
		// the database.
		if (projectId >= 0)
		{
			PunchDatabase database = new PunchDatabase(this);
			try
			{
				this.project = database.getProject(projectId);
			}
			finally
			{
				// Closed in finally so the connection is released even if getProject throws.
				database.database.close();
			}
		}

		// name field
		this.nameEdit = (EditText) findViewById(R.id.editTextName);

		// enabled checkbox
		this.enabledCheck = (CheckBox) findViewById(R.id.checkBoxEnableProject);

		// Set up the first hour spinner
		this.firstHourSpinner = (Spinner) findViewById(R.id.spinnerFirstHourOfDay);
		this.firstHourSpinner.setAdapter(createSpinnerAdapter(R.array.hour_number_display));
		// These first selections are defaults; for an existing project they are replaced further
		// down.
		this.firstHourSpinner.setSelection(0);

		// First day spinner
		this.firstDaySpinner = (Spinner) findViewById(R.id.spinnerFirstDayOfWeek);
		this.firstDaySpinner.setAdapter(createSpinnerAdapter(R.array.weekdays));
		// Index 1 of the weekdays array, which saveProject stores as day 2 because it adds 1 to
		// the position.
		this.firstDaySpinner.setSelection(1);

		// First month day spinner
		this.firstMonthDaySpinner = (Spinner) findViewById(R.id.spinnerFirstDayOfMonth);
		this.firstMonthDaySpinner.setAdapter(createSpinnerAdapter(R.array.monthdays_number));
		this.firstMonthDaySpinner.setSelection(0); // start with the first month day

		// Shift four weeks UI controls
		this.biWeekShiftCheck = (CheckBox) findViewById(R.id.checkBoxBiWeekShift);
		this.shiftWeekSpinner = (Spinner) findViewById(R.id.spinnerShiftFourWeeksReportWeek);
		this.shiftWeekSpinner.setAdapter(createSpinnerAdapter(R.array.four_weeks_shift_values));
		this.shiftWeekSpinner.setSelection(0);

		// set the key listener for the amounts
		DigitsKeyListener keyListener = new DigitsKeyListener(false, true);

		// hourly compensation
		this.hourlyCompensationEdit = (EditText) findViewById(R.id.editTextHourlyCompensation);
		this.hourlyCompensationEdit.setKeyListener(keyListener);

		// overtime period spinner
		this.overTimePeriodSpinner = (Spinner) findViewById(R.id.spinnerOverTimePeriod);
		this.overTimePeriodSpinner.setAdapter(createSpinnerAdapter(R.array.timeFrames));
		this.overTimePeriodSpinner.setSelection(0);

		// overtime tier 1
		this.timeBeforeOvertime1Edit = (EditText) findViewById(R.id.editTextTimeBeforeOvertime1);
		this.timeBeforeOvertime1Edit.setKeyListener(keyListener);
		this.overtimeCompensation1Edit = (EditText) findViewById(R.id.editTextOvertimeHourlyCompensation1);
		this.overtimeCompensation1Edit.setKeyListener(keyListener);

		// overtime tier 2
		this.timeBeforeOvertime2Edit = (EditText) findViewById(R.id.editTextTimeBeforeOvertime2);
		this.timeBeforeOvertime2Edit.setKeyListener(keyListener);
		this.overtimeCompensation2Edit = (EditText) findViewById(R.id.editTextOvertimeHourlyCompensation2);
		this.overtimeCompensation2Edit.setKeyListener(keyListener);

		// rounding minutes
		this.roundingMinutesSpinner = (Spinner) findViewById(R.id.spinnerTimeRoundingMinutes);
		this.roundingMinutesSpinner.setAdapter(createSpinnerAdapter(R.array.time_rounding_values));

		// rounding types
		this.roundingTypesSpinner = (Spinner) findViewById(R.id.spinnerTimeRoundingTypes);
		this.roundingTypesSpinner.setAdapter(createSpinnerAdapter(R.array.time_rounding_types));

		// sync and calendars
		this.calendarSpinner = (Spinner) findViewById(R.id.spinnerSyncCalendar);
		// Must run before selectCalendar, because it builds the adapter that selectCalendar
		// searches; without permission it only holds the disabled entry.
		this.loadCalendars();

		if (project != null)
		{
			this.nameEdit.setText(project.name);

			this.firstHourSpinner.setSelection(project.firstHourOfDay);
			// First days of week and month are stored 1-based, spinners are 0-based; saveProject
			// adds the 1 back.
			this.firstDaySpinner.setSelection(project.firstDayOfWeek - 1);
			this.firstMonthDaySpinner.setSelection(project.firstDayOfMonth - 1);
			this.biWeekShiftCheck.setChecked(project.biWeekShift);
			// The stored four-week shift value is used directly as the spinner position, as
			// saveProject stores the position.
			this.shiftWeekSpinner.setSelection(project.fourWeekShift);

			// overtime period
			TimeFrameUtils.setTimeFrameSelection(project.payPeriod, this.overTimePeriodSpinner);

			// Becomes true only if some other project is enabled; otherwise the checkbox is
			// disabled so the only enabled project cannot be unticked here.
			boolean anotherEnabled = false;

			// check if other projects are enabled
			PunchDatabase database = new PunchDatabase(this);
			try
			{
				ArrayList<Project> allProjects = database.getAllProjects();
				// The loop variable hides the project field, so the comparison below uses
				// this.project to mean the edited project.
				for (Project project : allProjects)
				{
					if (project.projectId != this.project.projectId && project.enabled)
					{
						anotherEnabled = true;
					}
				}

				// If no other project is enabled, the checkbox is disabled so this project cannot
				// be switched off.
				this.enabledCheck.setEnabled(anotherEnabled);
			}
			finally
			{
				database.database.close();
			}
		}
		else
		{
			// set some default values
			Project defaultP = Project.createDefault();
			// The default project becomes the shared field so the remaining code reads from
			// project the same way in both cases.
			this.project = defaultP;

			this.enabledCheck.setEnabled(true);
		}

		// rounding minutes selection
		if (project.roundingMinutes != 0)
		{
			Spinner spinner = roundingMinutesSpinner;
			String item = Integer.toString(project.roundingMinutes);
			// Finds the entry whose text equals the minutes, e.g. 15 becomes "15" and is compared
			// with each item's toString. If nothing matches, the spinner keeps its adapter's
			// initial selection.
			for (int j = 0; j < spinner.getCount(); j++)
			{
				Object itemAtPosition = spinner.getItemAtPosition(j);
				if ((item == null) && (itemAtPosition == null)
						|| ((itemAtPosition != null) && (item != null) && (item.equals(itemAtPosition.toString()))))
				{
					spinner.setSelection(j);
					break;
				}
			}
		}
		else
		{
			// setting default value
			roundingMinutesSpinner.setSelection(0);
		}

		// The rounding code is used directly as the spinner position, and saveProject stores the
		// position through setRounding.
		roundingTypesSpinner.setSelection(project.getRoundingCode());

		// select the calendar
		this.selectCalendar();

		// enabled checkbox
		this.enabledCheck.setChecked(project.enabled);

		// hourly rate
		setAmountText(this.hourlyCompensationEdit, this.project.rate);
		// Overtime thresholds are stored in minutes but edited in hours, e.g. 2400 minutes shows
		// as 40.00; saveProject multiplies by 60 again.
		setAmountText(this.timeBeforeOvertime1Edit, this.project.minutesBeforeOvertime1 / 60d);
		setAmountText(this.overtimeCompensation1Edit, this.project.overtimeRate1);
		setAmountText(this.timeBeforeOvertime2Edit, this.project.minutesBeforeOvertime2 / 60d);
		setAmountText(this.overtimeCompensation2Edit, this.project.overtimeRate2);

		// button that saves the project
		Button ok = (Button) this.findViewById(R.id.buttonOK1);
		// Both OK/Cancel button pairs in the layout behave the same; the return value of
		// saveProject is ignored.
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveProject(ProjectManagementActivity.this);
				ProjectManagementActivity.this.finish();
			}
		});

		Button cancel = (Button) this.findViewById(R.id.buttonCancel1);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProjectManagementActivity.this.finish();
			}
		});

		// save button
		ok = (Button) this.findViewById(R.id.buttonOK);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveProject(ProjectManagementActivity.this);
				ProjectManagementActivity.this.finish();

			}
		});

		cancel = (Button) this.findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProjectManagementActivity.this.finish();
			}
		});


		// the keyboard only appears once the name field is touched
		this.nameEdit.setInputType(InputType.TYPE_NULL);
		// Switches the field to text input on first touch and forwards the event so the touch
		// still acts on the field; returning true marks the touch as handled.
		this.nameEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				nameEdit.onTouchEvent(event);
				return true;
			}
		});
	}
	
	/**
	 * Selects the first spinner entry whose calendarId equals the project's, treating two nulls as
	 * equal, so a project with no calendar selects the disabled entry. If nothing matches, the
	 * current selection is kept.
	 */
	public final void selectCalendar()
	{
		for (int j = 0; j < this.calendarSpinner.getCount(); j++)
		{
			CalendarInfo calInfo = (CalendarInfo) this.calendarSpinner.getItemAtPosition(j);
			String calId = calInfo.calendarId;
			// Skips entries unless both ids are null or both are non-null and equal.
			if ((calId != null || this.project.calendarId != null) && (calId == null || this.project.calendarId == null || !calId.equals(this.project.calendarId)))
				continue;

			this.calendarSpinner.setSelection(j);
			break;
		}
	}

	/**
	 * Saves a project this activity is handling. New projects are given an id and saved to the database.
	 * Updated projects are exclusively updated in the database.
	 * @param activity the activity where this operation takes place
	 * @return true once the project has been stored
	 */
	public static boolean saveProject(ProjectManagementActivity activity)
	{
		int projectId = activity.getIntent().getIntExtra("EXTRA_PROJECT_ID", -1);
		// New versus existing is decided from the intent extra, not from the project object.
		boolean createNew = (projectId == -1);
		
		// update project object
		activity.project.name = activity.nameEdit.getText().toString();
		activity.project.enabled = activity.enabledCheck.isChecked();
		activity.project.setFirstHourOfDay(activity.firstHourSpinner.getSelectedItemPosition());
		// Spinner positions are 0-based while days of week and month are stored 1-based, so
		// position 0 is saved as 1.
		activity.project.setFirstDayOfWeek(activity.firstDaySpinner.getSelectedItemPosition() + 1);
		activity.project.setFirstDayOfMonth(activity.firstMonthDaySpinner.getSelectedItemPosition() + 1);
		activity.project.setBiWeekShift(activity.biWeekShiftCheck.isChecked());
		activity.project.setFourWeekShift(activity.shiftWeekSpinner.getSelectedItemPosition());
		activity.project.setRate(AndroidVersion.readDouble(activity.hourlyCompensationEdit));
		activity.project.payPeriod = TimeFrameUtils.getTimeFrame(activity.overTimePeriodSpinner);
		// Hours typed by the user are turned into minutes, e.g. 7.5 becomes 450.
		activity.project.minutesBeforeOvertime1 = AndroidVersion.readDouble(activity.timeBeforeOvertime1Edit) * 60d;
		activity.project.overtimeRate1 = AndroidVersion.readDouble(activity.overtimeCompensation1Edit);
		activity.project.minutesBeforeOvertime2 = AndroidVersion.readDouble(activity.timeBeforeOvertime2Edit) * 60d;
		activity.project.overtimeRate2 = AndroidVersion.readDouble(activity.overtimeCompensation2Edit);
		
		// Position 0 means no rounding; any other position's label is parsed as a number of
		// minutes.
		if (activity.roundingMinutesSpinner.getSelectedItemPosition() == 0)
		{
			activity.project.setRoundingMinutes(0);
		}
		else
		{
			activity.project.setRoundingMinutes(Integer.parseInt(activity.roundingMinutesSpinner.getSelectedItem().toString()));
		}
		activity.project.setRounding(activity.roundingTypesSpinner.getSelectedItemPosition());
		
		// loadCalendars always inserts the disabled entry, so an item is selected here; that
		// entry's null id is stored as no calendar.
		String calid = ((CalendarInfo) activity.calendarSpinner.getSelectedItem()).getCalendarId();
		activity.project.calendarId = calid;

		PunchDatabase db = new PunchDatabase(activity);
		try
		{
			if (createNew)
			{
				Project project = activity.project;
				// A new id is one more than the largest existing id: ids 0, 3, 1 move id_max to 1,
				// then 4, then stay 4. With no projects it stays 0.
				int id_max = 0;
				ArrayList<Project> allProjects = db.getAllProjects();
				for (Project pr : allProjects)
				{
					id_max = id_max <= pr.projectId ? pr.projectId + 1 : id_max;
				}
				
				project.setProjectId(id_max);
				PunchDatabase.insertProject(db.database, project);
				// In this code widgets are notified only after an insert.
				db.notifyWidgets();
			}
			else
			{
				db.updateProject(activity.project);
			}
		}
		finally
		{
			// Closed in finally so a failed insert or update still releases the database.
			db.database.close();
		}
		
		return true;
	}

	/**
	 * A zero amount leaves the field empty. Any other amount is formatted in the default locale
	 * with exactly two decimals and no grouping, e.g. 1234.5 becomes "1234.50" where the decimal
	 * mark is a point.
	 */
	public static void setAmountText(EditText editView, double amount)
	{
		String result = "";
		if (amount != 0)
		{
			NumberFormat numberFormat = NumberFormat.getInstance();

			numberFormat.setMaximumFractionDigits(2);
			numberFormat.setMinimumFractionDigits(2);
			numberFormat.setGroupingUsed(false);

			result = numberFormat.format(amount);
		}

		editView.setText(result);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Matches the request code used in loadCalendars. Both permissions, in the order they
			// were requested, must be granted.
			case 101:
			{
				if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED)
				{
					// The list is rebuilt with a new adapter, so the project's calendar must be
					// selected again.
					this.loadCalendars();
					this.selectCalendar();
				}
			}
		}
	}

	// Creates a spinner adapter from a string array resource
	public final ArrayAdapter<CharSequence> createSpinnerAdapter(int arrayId)
	{
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, arrayId,
				android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return spinnerAdapter;
	}

	/**
	 * Replaces the calendar spinner's adapter each time it is called. Without both permissions it
	 * requests them and shows only the disabled entry; if listing fails it shows a toast and also
	 * falls back to that entry.
	 */
	public final void loadCalendars()
	{
		ArrayList<CalendarInfo> calendars = new ArrayList<CalendarInfo>();
		if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED))
		{
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, 101);
		}
		else
		{
			try
			{
				calendars = CalendarProvider.listCalendars(this);
			}
			catch (Exception e)
			{
				Toast.makeText(this, R.string.failed_to_load_calendars_list, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		// The disabled entry always sits at index 0 with a null id; selectCalendar and saveProject
		// rely on that null.
		calendars.add(0, new CalendarInfo(null, this.getString(R.string.disabled)));
		ArrayAdapter<CalendarInfo> adapter = new ArrayAdapter<CalendarInfo>(this,
				android.R.layout.simple_spinner_item, calendars.toArray(new CalendarInfo[0]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.calendarSpinner.setAdapter(adapter);
	}
}
