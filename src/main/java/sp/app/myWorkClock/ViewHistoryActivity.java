/*
 * Lists the recorded time entries for the job and date range picked in a
 * JobAndTimeFrameSelectionView, and offers editing, deleting, export and bulk actions on them.
 * Each change of selection, return from another screen or resume runs refreshList, which reads two
 * preferences into fields, loads entries from PunchDatabase, drops open ones and other jobs' ones,
 * and shows one SimpleAdapter row per entry built by buildListItem. Bulk menu items first ask for
 * a day range, then run a BulkTask subclass on a background thread that reloads the list when
 * done. Export applies the same filtering and hands a CSV or HTML string to
 * AndroidVersion.sendEmail.
 */
package sp.app.myWorkClock;

import common.ui.compat.AndroidVersion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.calendar.CalendarProvider;
import app.punch.data.DateFormats;
import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import app.punch.data.TimeEntry;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sp.app.myWorkClock.gui.JobAndTimeFrameSelectionView;

public class ViewHistoryActivity extends Activity {

	/**
	 * Source of the selected job, the date range and the full job list; every query and bulk
	 * action reads its state at the moment it runs.
	 */
	public JobAndTimeFrameSelectionView jobAndTimeFrameView;

	public SharedPreferences preferences;

	/**
	 * Copied from the preference on each refreshList; buildListItem reads it to pick the caption
	 * format, so it is only current after a refresh.
	 */
	public boolean multipleJobs;

	/**
	 * Set from the preference on each refreshList and used there to pick the row layout with or
	 * without a description line.
	 */
	public boolean showDescriptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_history);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		jobAndTimeFrameView = (JobAndTimeFrameSelectionView) findViewById(R.id.jobAndTimeFrameSelectionView);
		// Both kinds of selection change lead to a full reload of the list.
		jobAndTimeFrameView.setOnUpdateListener(new JobAndTimeFrameSelectionView.UpdateListener() {
			@Override
			public void onDateRangeChanged() {
				reloadFrom(ViewHistoryActivity.this);
			}

			@Override
			public void onJobSelected() {
				reloadFrom(ViewHistoryActivity.this);
			}
		});

		final ListView listView = (ListView) findViewById(R.id.recentRecords);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Clicks are ignored while no adapter is attached.
				if (l.getAdapter() == null) {
					return;
				}
				//noinspection unchecked
				Map<String, ?> listItem = (Map<String, ?>) ((SimpleAdapter) l.getAdapter()).getItem(position);
				TimeEntry timeEntry = (TimeEntry) listItem.get("ITEM_DATA");

				showRecordOptions(timeEntry);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.view_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Request codes 1 and 2 are not checked on return; onActivityResult refreshes for any of
		// them.
		switch (item.getItemId()) {
			case R.id.add_record:
				Intent intent = new Intent(this, EditWorkTimeActivity.class);
				startActivityForResult(intent, 1);
				return true;
			case R.id.send_csv:
				exportHistory(true, ".csv");
				return true;
			case R.id.send_html:
				exportHistory(false, ".html");
				return true;
			case R.id.bulk_income_recalc: {
				// The job id is taken when the menu item is chosen; the tasks treat -1 as no job
				// filter.
				int selectedJobId = jobAndTimeFrameView.getSelectedJob().projectId;
				BulkIncomeRecalcTask task = new BulkIncomeRecalcTask(this, selectedJobId);
				runBulkAction(R.string.bulk_income_recalc, task);
				return true;
			}
			case R.id.bulk_calendar_sync: {
				int selectedJobId = jobAndTimeFrameView.getSelectedJob().projectId;
				BulkCalendarSyncTask task = new BulkCalendarSyncTask(this, selectedJobId);
				runBulkAction(R.string.bulk_calendar_sync, task);
				return true;
			}
			case R.id.bulk_delete: {
				int selectedJobId = jobAndTimeFrameView.getSelectedJob().projectId;
				BulkDeleteTask task = new BulkDeleteTask(this, selectedJobId);
				// Only delete passes a message, so only it gets the second confirmation dialog in
				// runBulkAction.
				runBulkAction(R.string.bulk_delete, task, getString(R.string.are_you_sure_you_want_to_delete_items));
				return true;
			}
			case R.id.open_calendar:
				CalendarProvider.openCalendarView(this);
				return true;
			case R.id.settings:
				intent = new Intent(this, PreferencesActivity.class);
				startActivityForResult(intent, 2);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Refreshes whatever the request or result code, so a cancelled edit also reloads the list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshList();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

	/**
	 * Static entry point used by the selection listener, the bulk tasks and the delete dialog to
	 * reload this activity's list.
	 */
	public static void reloadFrom(ViewHistoryActivity activity) {
		activity.refreshList();
	}

	/**
	 * Variant with no confirmation step: the task starts as soon as the range dialog's OK is
	 * pressed.
	 */
	public final void runBulkAction(int title, AsyncTask<Calendar, Void, Void> task) {
		runBulkAction(title, task, null);
	}

	/**
	 * Shows a dialog with start and end DatePickers; OK turns the picked days into calendars at
	 * local midnight and then either executes the task at once (null confirmMessage) or only after
	 * a second OK, so cancelling either dialog leaves the task unexecuted.
	 */
	public final void runBulkAction(int title, final AsyncTask<Calendar, Void, Void> task, final String confirmMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dialogView = inflater.inflate(R.layout.time_range_view, null);

		builder.setView(dialogView);
		builder.setCancelable(true);
		builder.setTitle(title);

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				DatePicker startDate = (DatePicker) dialogView.findViewById(R.id.start_date);
				DatePicker endDate = (DatePicker) dialogView.findViewById(R.id.end_date);

				// Clearing focus commits any value still being typed into a picker before its
				// year, month and day are read.
				startDate.clearFocus();
				endDate.clearFocus();

				// DatePicker months are zero-based like GregorianCalendar's, so they pass through
				// unchanged; the time of day is 00:00.
				final GregorianCalendar gregorianCalendarStart = new GregorianCalendar(startDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth());
				final GregorianCalendar gregorianCalendarEnd = new GregorianCalendar(endDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth());

				dialog.dismiss();
				if (confirmMessage == null) {
					// The calendars arrive as params[0] and params[1] in doInBackground. A fresh
					// task is created per menu click, which matters because an AsyncTask instance
					// can be executed only once.
					task.execute(gregorianCalendarStart, gregorianCalendarEnd);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(ViewHistoryActivity.this);
				builder.setCancelable(true);
				builder.setTitle(R.string.bulk_delete);
				builder.setMessage(R.string.are_you_sure_you_want_to_delete_items);

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						task.execute(gregorianCalendarStart, gregorianCalendarEnd);
					}
				});

				builder.show();
			}
		});
		builder.show();
	}

	/**
	 * Shared frame of the bulk actions: a progress dialog that cannot be cancelled is shown on the
	 * UI thread before the work and dismissed after it, followed by a list reload. Subclasses only
	 * supply doInBackground, which receives the start day and the end day.
	 */
	public abstract class BulkTask extends AsyncTask<Calendar, Void, Void> {

		public ViewHistoryActivity activity;

		/**
		 * Job to restrict the work to; -1 processes entries of every job.
		 */
		public int jobId;

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		public ProgressDialog progressDialog;

		public BulkTask(ViewHistoryActivity activity, int jobId) {
			this.activity = activity;
			this.jobId = jobId;
		}

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.please_wait);
			progressDialog.setMessage(activity.getString(R.string.working));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void aVoid) {
			progressDialog.dismiss();
			reloadFrom(activity);
		}
	}

	public class BulkIncomeRecalcTask extends BulkTask {
		public BulkIncomeRecalcTask(ViewHistoryActivity activity, int jobId) {
			super(activity, jobId);
		}

		@Override
		public Void doInBackground(Calendar... params) {
			// The end day is stretched to its last millisecond so it is inclusive: a picked end of
			// 10 March at 00:00 plus 86,400,000 − 1 ms gives 23:59:59.999 that day.
			Date start = params[0].getTime();
			Date end = params[1].getTime();
			end.setTime(end.getTime() + 86_400_000 - 1);

			// Stays null if the constructor throws, which is why the finally block checks it
			// before closing.
			PunchDatabase database = null;
			try {
				database = new PunchDatabase(activity);
				List<TimeEntry> punches = database.getPunchesBetween(start, end);
				for (TimeEntry punch : punches) {
					if (jobId != -1 && punch.jobId != jobId) {
						continue;
					}
					// Pay is recomputed for every matching entry, but the entry is only written
					// back when the new amount differs from the stored one.
					double oldPay = punch.pay;
					TimeEntry.computePay(activity, punch);
					if (oldPay != punch.pay) {
						database.updatePunch(punch);
					}
				}
			} finally {
				if (database != null) {
					database.database.close();
				}
			}
			return null;
		}

	}

	public class BulkCalendarSyncTask extends BulkTask {
		public BulkCalendarSyncTask(ViewHistoryActivity activity, int jobId) {
			super(activity, jobId);
		}

		@Override
		public Void doInBackground(Calendar... params) {
			Date start = params[0].getTime();
			Date end = params[1].getTime();
			end.setTime(end.getTime() + 86_400_000 - 1);

			PunchDatabase database = null;
			List<TimeEntry> punches;
			SparseArray<Project> jobsById;
			// Entries and projects are read first and the database is closed before calendar
			// syncing starts, so the sync loop runs without holding it open.
			try {
				database = new PunchDatabase(activity);
				punches = database.getPunchesBetween(start, end);
				jobsById = database.getProjectsById();
			} finally {
				if (database != null) {
					database.database.close();
				}
			}
			for (TimeEntry punch : punches) {
				if (jobId != -1 && punch.jobId != jobId) {
					continue;
				}
				// Entries whose job id has no project in the database are skipped, since syncing
				// needs the Project.
				Project job = jobsById.get(punch.jobId);
				if (job == null) {
					continue;
				}
				TimeEntry.syncCalendarEventAt(activity, punch, job);
			}
			return null;
		}

	}

	public class BulkDeleteTask extends BulkTask {
		public BulkDeleteTask(ViewHistoryActivity activity, int jobId) {
			super(activity, jobId);
		}

		@Override
		public Void doInBackground(Calendar... params) {
			Date start = params[0].getTime();
			Date end = params[1].getTime();
			end.setTime(end.getTime() + 86_400_000 - 1);

			PunchDatabase database = null;
			try {
				database = new PunchDatabase(activity);
				List<TimeEntry> punches = database.getPunchesBetween(start, end);
				// The list is fully loaded before deleting, so removing rows by entryId does not
				// disturb the iteration.
				for (TimeEntry punch : punches) {
					if (jobId != -1 && punch.jobId != jobId) {
						continue;
					}
					database.deletePunch(punch.entryId);
				}
			} finally {
				if (database != null) {
					database.database.close();
				}
			}
			return null;
		}
	}

	/**
	 * Builds one row map whose ITEM_TITLE, ITEM_CAPTION and ITEM_DESCRIPTION keys match the
	 * columns used in refreshList, plus the entry itself under ITEM_DATA for the click handler.
	 * The title shows start date and time, then end time only.
	 */
	public Map<String, ?> buildListItem(DateFormats formatters, TimeEntry timeEntry) {
		Map<String, Object> map = new HashMap<>();
		String title;
		String caption;
		title = String.format("%s - %s", formatters.dateTimeFormatter.format(timeEntry.start), formatters.timeFormatter.format(timeEntry.end));
		if (!multipleJobs) {
			caption = String.format(getString(R.string.list_item_caption_format), PunchClockActivity.formatWorkTime(this, timeEntry.start, timeEntry.end), PunchClockActivity.decimalFormat
					.format(timeEntry.pay));
		} else {
			// The id lookup is rebuilt from getAllJobs for every row; if two jobs share an id, the
			// first one in the list wins.
			SparseArray<Project> jobsById = new SparseArray<>();
			ArrayList<Project> jobs = jobAndTimeFrameView.getAllJobs();
			for (int j = 0; j < jobs.size(); j++) {
				Project job = jobs.get(j);
				if (jobsById.get(job.projectId) == null) {
					jobsById.put(job.projectId, job);
				}
			}
			Project job = jobsById.get(timeEntry.jobId);
			// Entries whose job is not in the selection view's list are labelled "?" instead of
			// failing.
			String jobName = job != null ? job.name : "?";
			caption = String.format(getString(R.string.list_item_caption_format_with_job), jobName, PunchClockActivity.formatWorkTime(this, timeEntry.start, timeEntry.end), PunchClockActivity
					.decimalFormat.format(timeEntry.pay));
		}

		// The description is always built, even when the chosen layout does not show it.
		String description = String.format("%s: %s", getString(R.string.description), timeEntry.note);

		map.put("ITEM_TITLE", title);
		map.put("ITEM_CAPTION", caption);
		map.put("ITEM_DESCRIPTION", description);
		map.put("ITEM_DATA", timeEntry);

		return map;
	}

	public final void refreshList() {
		// One set of formatters is created per refresh and shared by every row.
		DateFormats formatters = new DateFormats(this);

		// show description
		showDescriptions = preferences.getBoolean(getString(R.string.pref_enable_task_description_key), false);

		// multiple jobs
		multipleJobs = preferences.getBoolean(getString(R.string.pref_multiple_jobs_key), false);

		Project selectedJob = jobAndTimeFrameView.getSelectedJob();

		PunchDatabase database = new PunchDatabase(this);
		ArrayList<TimeEntry> punches;
		try {
			// The range comes from the selection view's job-adjusted start and end dates, not from
			// the raw pickers.
			punches = database.getPunchesBetween(jobAndTimeFrameView.getStartDateAdjustedWithJob(), jobAndTimeFrameView.getEndDateAdjustedWithJob());
		} finally {
			database.database.close();
		}

		int selectedJobId = selectedJob.projectId;

		// Walking backwards keeps the remaining indices valid after each removal: removing index 3
		// of 5 leaves indices 0 to 2 untouched for the next steps.
		for (int i = punches.size() - 1; i >= 0; i--) {
			// Open punches are always hidden; the job filter applies only when multiple jobs are
			// enabled and a specific job (not -1) is selected.
			if (punches.get(i).open || (multipleJobs && punches.get(i).jobId != selectedJobId && selectedJobId != -1)) {
				punches.remove(i);
			}
		}

		List<Map<String, ?>> list = new LinkedList<>();
		for (int i = 0; i < punches.size(); i++) {
			list.add(buildListItem(formatters, punches.get(i)));
		}
		// Columns and view ids pair up by position: ITEM_TITLE to item_title, ITEM_CAPTION to
		// item_caption, ITEM_DESCRIPTION to item_description.
		String[] columns = new String[]{"ITEM_TITLE", "ITEM_CAPTION", "ITEM_DESCRIPTION",};
		int[] resources = new int[]{R.id.item_title, R.id.item_caption, R.id.item_description};

		int layout;
		if (!showDescriptions) {
			layout = R.layout.history_list_item;
		} else {
			layout = R.layout.history_list_item_description;
		}

		// A new adapter replaces the old one on every refresh instead of updating it in place.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, layout, columns, resources);

		ListView listView = (ListView) findViewById(R.id.recentRecords);
		listView.setAdapter(simpleAdapter);
	}

	public final void confirmDelete(final TimeEntry timeEntry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete));
		builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_item));
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The reload runs inside the try, before this connection closes; refreshList opens
				// its own database connection.
				PunchDatabase database = new PunchDatabase(ViewHistoryActivity.this);
				try {
					database.deletePunch(timeEntry.entryId);
					reloadFrom(ViewHistoryActivity.this);
				} finally {
					database.database.close();
				}
			}
		});
		builder.show();
	}

	/**
	 * Exports the entries currently selected as one CSV or HTML string and passes it with the
	 * given file extension to the e-mail helper. Without storage permission it returns without
	 * exporting; the request uses code 0 and nothing here retries afterwards.
	 */
	public final void exportHistory(final boolean csv, final String extension) {
		boolean permission = FileUtils.requestStoragePermission(this, 0);
		if (!permission) {
			return; // storage permission not granted
		}

		// The default recipient preference is split into separate addresses; an unset preference
		// is read as an empty string.
		String[] recipients = AndroidVersion.splitAddresses(preferences.getString(getString(R.string.pref_default_email_recipient_key), ""));

		ArrayList<TimeEntry> punches;
		PunchDatabase database = new PunchDatabase(this);
		Project selectedJob = jobAndTimeFrameView.getSelectedJob();
		SparseArray<Project> jobsById;
		try {
			punches = database.getPunchesBetween(jobAndTimeFrameView.getStartDateAdjustedWithJob(), jobAndTimeFrameView.getEndDateAdjustedWithJob());
			jobsById = database.getProjectsById();
		} finally {
			database.database.close();
		}
		// A local copy that shadows the field, so exporting does not change the state read by
		// buildListItem; the filter below matches the one in refreshList.
		boolean multipleJobs = preferences.getBoolean(getString(R.string.pref_multiple_jobs_key), false);
		int selectedJobId = selectedJob.projectId;
		for (int i = punches.size() - 1; i >= 0; i--) {
			if (punches.get(i).open || (multipleJobs && punches.get(i).jobId != selectedJobId && selectedJobId != -1)) {
				punches.remove(i);
			}
		}

		String data;
		if (csv) {
			DateFormats formatters = new DateFormats(this);
			StringBuilder output = new StringBuilder();
			// Header of seven quoted column titles; each entry then adds one line produced by
			// toCsvRow with the project lookup.
			output.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"", getString(R.string.start_time), getString(R.string.end_time), getString(R.string.time_seconds),
					getString(R.string.time_hours), getString(R.string.income), getString(R.string.description), getString(R.string.job)));
			output.append('\n');
			for (TimeEntry punch : punches) {
				output.append(punch.toCsvRow(formatters, jobsById));
				output.append('\n');
			}
			data = output.toString();
		} else {
			DateFormats formatters = new DateFormats(this);
			StringBuilder output = new StringBuilder();
			// A minimal XHTML document holding one table: a header row with the same seven titles
			// as the CSV, then one row per entry from toHtmlRow.
			output.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
			output.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">");
			output.append("<table>");
			output.append(String.format("<tr><th>%s</th><th>%s</th><th>%s</th><th>%s</th><th>%s</th><th>%s</th><th>%s</th></tr>", getString(R.string.start_time), getString(R.string.end_time),
					getString(R.string.time_seconds), getString(R.string.time_hours), getString(R.string.income), getString(R.string.description), getString(R.string.job)));
			output.append('\n');
			for (TimeEntry punch : punches) {
				output.append(punch.toHtmlRow(formatters, jobsById));
				output.append('\n');
			}
			output.append("</table>");
			output.append("</html>");
			data = output.toString();
		}
		AndroidVersion.sendEmail(this, recipients, data, extension);
	}

	/**
	 * The punch id extra tells EditWorkTimeActivity which entry to edit; the add menu item starts
	 * the same activity without it.
	 */
	public final void editRecord(TimeEntry timeEntry) {
		Intent intent = new Intent(this, EditWorkTimeActivity.class);
		intent.putExtra("EXTRA_PUNCH_ID", timeEntry.entryId);
		startActivityForResult(intent, 1);
	}

	/**
	 * Shows an Edit/Delete chooser for one entry. The choice is matched by comparing the picked
	 * text with the string resources rather than by position.
	 */
	public void showRecordOptions(final TimeEntry timeEntry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayList<String> options = new ArrayList<>();
		options.add(getString(R.string.edit));
		options.add(getString(R.string.delete));
		builder.setAdapter(new ArrayAdapter<>(this, android.R.layout.select_dialog_item, options), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (options.get(which).equals(getString(R.string.delete))) {
					deleteRecord(ViewHistoryActivity.this, timeEntry);
				} else if (options.get(which).equals(getString(R.string.edit))) {
					editRecord(ViewHistoryActivity.this, timeEntry);
				}
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Static wrapper so the chooser's listener can reach confirmDelete; deletion only happens
	 * after that dialog's confirmation.
	 */
	public static void deleteRecord(ViewHistoryActivity activity, TimeEntry timeEntry) {
		activity.confirmDelete(timeEntry);
	}

	/**
	 * Static wrapper the chooser's listener calls to open the editor for the entry.
	 */
	public static void editRecord(ViewHistoryActivity activity, TimeEntry timeEntry) {
		activity.editRecord(timeEntry);
	}
}
