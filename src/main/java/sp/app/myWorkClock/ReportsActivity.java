/*
 * Builds time reports from recorded punches. Entries are loaded from the database between the
 * selection view's adjusted dates, grouped into windows of the time frame chosen in the spinner,
 * then either shown as a table with totals and statistics or exported as CSV or HTML and passed to
 * an email sender. Both refreshReport and exportReport call buildPeriods and then format the
 * Period list it returns. The selection view and the spinner call refreshReport whenever they
 * change, and the spinner position is saved in preferences so onCreate can restore it.
 */
package sp.app.myWorkClock;

import common.ui.compat.AndroidVersion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.punch.data.DateFormats;
import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import app.punch.data.TimeEntry;
import app.util.FileUtils;
import app.util.TimeFrameUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import sp.app.myWorkClock.gui.JobAndTimeFrameSelectionView;

public class ReportsActivity extends Activity
{
	public SharedPreferences preferences;
	public DateFormats dateFormats;

	/**
	 * Totals for one time-frame window from start to end: summed duration in milliseconds, summed
	 * pay, earliest entry start, latest entry end, and per-job durations keyed by job id.
	 */
	public class Period
	{
		public Date start;
		public Date end;
		public long durationMillis;
		public double income;
		public Date firstCheckin;
		public Date lastCheckout;
		public SparseArray<Long> jobDurations;

		/**
		 * Adds the entry's length (end minus start, in ms) and its pay. For example, entries
		 * 9:00-12:00 and 13:00-17:00 give 25,200,000 ms (7 hours), firstCheckin 9:00 and
		 * lastCheckout 17:00. Per-job durations are kept only when multipleJobs is true; otherwise
		 * getJobDuration returns 0 for every job.
		 */
		public void addRecord(TimeEntry record, boolean multipleJobs)
		{
			long recordDuration = record.end.getTime() - record.start.getTime();
			this.durationMillis += recordDuration;
			this.income += record.pay;

			if (this.firstCheckin == null || this.firstCheckin.getTime() >= record.start.getTime())
				this.firstCheckin = record.start;

			if (this.lastCheckout == null || this.lastCheckout.getTime() <= record.end.getTime())
				this.lastCheckout = record.end;

			if (multipleJobs)
				this.jobDurations.put(record.jobId, this.getJobDuration(record.jobId) + recordDuration);
		}

		public Period(Date start, Date end)
		{
			this.start = start;
			this.end = end;
			this.durationMillis = 0;
			this.income = 0.0;

			this.firstCheckin = null;
			this.lastCheckout = null;
			this.jobDurations = new SparseArray<>();
		}

		/**
		 * Returns 0 for a job with no entries in this period, so callers can ask for every job
		 * column without checking first.
		 */
		public long getJobDuration(int jobId)
		{
			Long duration = this.jobDurations.get(jobId);
			if (duration == null)
				return 0;

			return duration.longValue();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.send_csv:
				exportReport(true, ".csv");
				return true;
			case R.id.send_html:
				exportReport(false, ".html");
				return true;
			default:
				return false;
		}
	}

	public TextView numberOfRecordsView;
	public TextView totalHoursView;
	public TextView totalIncomeView;
	public TextView hoursAvgView;
	public TextView hoursStdDevView;
	public TextView hoursMinView;
	public TextView hoursMaxView;

	public JobAndTimeFrameSelectionView jobSelection;

	/**
	 * A new Period starts only when a punch's start falls outside the current window. Grouping
	 * therefore assumes the entries arrive in start order. An entry that falls back into an
	 * earlier window opens a second Period for that window. Windows without punches produce no
	 * Period, so gaps do not appear as zero rows.
	 */
	public final ArrayList<Period> buildPeriods(boolean multipleJobs, Project selectedJob)
	{
		Spinner spinnerReportType = this.findViewById(R.id.spinnerSelectTimeFrame);
		TimeFrameUtils.TimeFrame timeFrame = TimeFrameUtils.getTimeFrame(spinnerReportType);

		ArrayList<TimeEntry> punches;
		PunchDatabase clockDatabase = new PunchDatabase(this);
		try
		{
			punches = clockDatabase.getPunchesBetween(this.jobSelection.getStartDateAdjustedWithJob(), this.jobSelection.getEndDateAdjustedWithJob());
		}
		finally
		{
			// The close sits in finally so the database is closed even when the query throws.
			clockDatabase.database.close();
		}

		// A projectId of -1 means all jobs, so entries are filtered only when multiple jobs are
		// enabled and one job is chosen. The loop runs backwards so each removal does not shift
		// entries that are still to be checked.
		if (multipleJobs && selectedJob.projectId != -1)
		{
			for (int i = punches.size() - 1; i >= 0; i--)
			{
				boolean isSelected = punches.get(i).jobId == selectedJob.projectId;
				if (!isSelected)
					punches.remove(i);
			}
		}

		ArrayList<Period> groups = new ArrayList<>();
		Period curGroup = null;
		if (punches.size() > 0)
		{
			// The window around the first punch's start comes from the job's day, week and month
			// start settings and its bi-week and four-week shifts; limits[0] is its start and
			// limits[1] its end.
			Date[] limits = TimeFrameUtils.getRange(timeFrame, punches.get(0).start, selectedJob.firstHourOfDay, selectedJob.firstDayOfWeek, selectedJob.firstDayOfMonth, selectedJob.biWeekShift, selectedJob.fourWeekShift);
			curGroup = new Period(limits[0], limits[1]);
			curGroup.addRecord(punches.get(0), multipleJobs);
			groups.add(curGroup);
		}
		for (int i = 1; i < punches.size(); i++)
		{
			TimeEntry punch = punches.get(i);

			// Both bounds are inclusive, so a punch starting exactly at the window's start or end
			// stays in the current group.
			if (punch.start.getTime() < curGroup.start.getTime() || punch.start.getTime() > curGroup.end.getTime())
			{
				Date[] limits = TimeFrameUtils.getRange(timeFrame, punch.start, selectedJob.firstHourOfDay, selectedJob.firstDayOfWeek, selectedJob.firstDayOfMonth, selectedJob.biWeekShift, selectedJob.fourWeekShift);
				curGroup = new Period(limits[0], limits[1]);
				groups.add(curGroup);
			}

			curGroup.addRecord(punch, multipleJobs);
		}

		return groups;
	}

	public final void refreshReport()
	{
		boolean isLandscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		Project selectedJob = this.jobSelection.getSelectedJob();
		boolean multipleJobs = this.preferences.getBoolean(this.getString(R.string.pref_multiple_jobs_key), false);
		ArrayList<Project> allJobs;

		// On screen, per-job hour columns appear only with multiple jobs enabled, all jobs
		// selected and landscape orientation. Otherwise the empty list adds no columns.
		if (multipleJobs && selectedJob.projectId == -1 && isLandscape)
			allJobs = this.jobSelection.getAllJobs();
		else
			allJobs = new ArrayList<>();

		ArrayList<Period> periods = this.buildPeriods(multipleJobs, selectedJob);

		ArrayList<ArrayList<String>> cells = new ArrayList<>();
		TableLayout tableLayout = this.findViewById(R.id.tableOutput);

		Context context = tableLayout.getContext();
		ArrayList<String> headerCells = new ArrayList<>();

		headerCells.add(context.getString(R.string.start_time));
		headerCells.add(context.getString(R.string.end_time));
		headerCells.add(context.getString(R.string.hours));
		headerCells.add(context.getString(R.string.income));

		for (Project project : allJobs)
			headerCells.add(project.name + "\n(" + context.getString(R.string.hours) + ")");

		SimpleDateFormat dateFormat = this.dateFormats.displayDateFormatter;
		// Grouping is off and there are always exactly two decimals, in the default locale, so the
		// decimal separator may be a comma on screen.
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);

		double totalHours = 0;
		double totalIncome = 0;
		double sumHoursSquared = 0;
		double minHours = Double.MAX_VALUE;
		double maxHours = Double.MIN_VALUE;
		for (int i = 0; i < periods.size(); i++)
		{
			Period period = periods.get(i);

			// There are 3,600,000 ms in an hour. For example, 27,000,000 ms gives 7.5 and is shown
			// as "7.50".
			double hours = period.durationMillis / 3600000.0;
			totalHours += hours;
			totalIncome += period.income;

			minHours = Math.min(minHours, hours);
			maxHours = Math.max(maxHours, hours);
			sumHoursSquared += hours * hours;

			ArrayList<String> row = new ArrayList<>();
			row.add(dateFormat.format(period.start));
			row.add(dateFormat.format(period.end));
			row.add(format.format(hours));
			row.add(format.format(period.income));
			for (Project project : allJobs)
			{
				long duration = period.getJobDuration(project.projectId);
				hours = duration / 3600000.0;
				row.add(format.format(hours));
			}

			cells.add(row);
		}

		this.numberOfRecordsView.setText(String.valueOf(periods.size()));
		this.totalHoursView.setText(format.format(totalHours));
		this.totalIncomeView.setText(format.format(totalIncome));
		// With no periods, the average would divide by zero and min/max would still hold their
		// start values, so these fields are blanked instead.
		if (periods.size() == 0)
		{
			this.hoursAvgView.setText("");
			this.hoursStdDevView.setText("");
			this.hoursMaxView.setText("");
			this.hoursMinView.setText("");
		}
		else
		{
			double hoursAvg = totalHours / periods.size();
			// Population standard deviation, computed as the mean of squares minus the squared
			// mean. For hours 2 and 4: 20 / 2 - 3 * 3 = 1, so 1.00. Rounding can leave equal hours
			// a little below 0, which counts as 0.
			double hoursStdDev = Math.sqrt(Math.max(0, sumHoursSquared / periods.size() - hoursAvg * hoursAvg));

			this.hoursAvgView.setText(format.format(hoursAvg));
			this.hoursStdDevView.setText(format.format(hoursStdDev));
			this.hoursMaxView.setText(format.format(maxHours));
			this.hoursMinView.setText(format.format(minHours));
		}

		context = tableLayout.getContext();
		// Existing rows are cleared first, so each refresh replaces the table instead of appending
		// to it.
		tableLayout.removeAllViews();

		// The header row uses a light background and the data rows use white.
		TableRow row = AndroidVersion.createRow(context, android.R.color.background_light, headerCells);
		tableLayout.addView(row);
		for (int i = 0; i < cells.size(); i++)
		{
			row = AndroidVersion.createRow(context, android.R.color.white, cells.get(i));
			tableLayout.addView(row);
		}
	}

	/**
	 * Entry point for the selection view's listener; it only redraws the report.
	 */
	public static void onJobSelectionChanged(ReportsActivity activity)
	{
		activity.refreshReport();
	}

	/**
	 * Returns without exporting when storage permission is not yet granted (request code 0).
	 * Unlike the screen table, per-job columns here depend only on the multiple-jobs setting and
	 * the all-jobs selection, not on orientation. The recipients come from the default-recipient
	 * preference, split into a list.
	 */
	public final void exportReport(boolean asCsv, String fileExtension)
	{
		if (!FileUtils.requestStoragePermission(this, 0))
			return;

		Project selectedJob = this.jobSelection.getSelectedJob();
		boolean multipleJobs = this.preferences.getBoolean(this.getString(R.string.pref_multiple_jobs_key), false);
		ArrayList<Project> allJobs;

		if (multipleJobs && selectedJob.projectId == -1)
			allJobs = this.jobSelection.getAllJobs();
		else
			allJobs = new ArrayList<>();

		ArrayList<Period> periods = this.buildPeriods(multipleJobs, selectedJob);

		String reportText = "";
		String to = this.preferences.getString(this.getString(R.string.pref_default_email_recipient_key), "");
		String toList[] = AndroidVersion.splitAddresses(to);

		if (asCsv)
		{
			NumberFormat format = NumberFormat.getInstance();
			format.setGroupingUsed(false);
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(2);

			StringBuilder table = new StringBuilder();
			StringBuilder headers = new StringBuilder();
			// Header fields are quoted. Job names have any double quote doubled so the name stays
			// one CSV field. Data fields that follow are written unquoted.
			headers.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"", this.getString(R.string.start_time), this.getString(R.string.end_time), this.getString(R.string.hours), this.getString(R.string.income), this.getString(R.string.first_checkin_time), this.getString(R.string.last_checkout_time)));
			for (Project project : allJobs)
				headers.append(",\"").append(String.valueOf(project.name).replace("\"", "\"\"")).append(" (").append(this.getString(R.string.hours)).append(")\"");

			table.append(headers.toString());
			table.append('\n');

			for (Period period : periods)
			{
				SimpleDateFormat dateFormat = this.dateFormats.getExportDateFormatter();
				SimpleDateFormat datetimeFormat = this.dateFormats.exportDateTimeFormatter;
				NumberFormat secondaryFormat = NumberFormat.getInstance();
				secondaryFormat.setGroupingUsed(false);
				secondaryFormat.setMaximumFractionDigits(2);
				secondaryFormat.setMinimumFractionDigits(2);

				StringBuilder line = new StringBuilder();

				line.append(dateFormat.format(period.start));
				line.append(',');
				line.append(dateFormat.format(period.end));
				line.append(',');
				double durationHours = period.durationMillis / 3600000.0;
				// Hours, income and the per-job hours have a decimal comma turned into a dot, so the
				// number cannot split the CSV field.
				line.append(secondaryFormat.format(durationHours).replace(',', '.'));
				line.append(',');
				line.append(secondaryFormat.format(period.income).replace(',', '.'));
				line.append(',');
				// A missing first check-in or last check-out leaves an empty field but keeps the
				// comma, so the columns stay aligned.
				if (period.firstCheckin != null)
					line.append(datetimeFormat.format(period.firstCheckin));
				line.append(',');
				if (period.lastCheckout != null)
					line.append(datetimeFormat.format(period.lastCheckout));

				table.append(line.toString());
				// The per-job hours are appended after the line, in the same order as the job
				// headers.
				for (Project project : allJobs)
				{
					long duration = period.getJobDuration(project.projectId);
					durationHours = duration / 3600000.0;

					table.append(',');
					table.append(format.format(durationHours).replace(',', '.'));
				}
				table.append('\n');
			}

			reportText = table.toString();
		}
		else
		{
			NumberFormat format = NumberFormat.getInstance();
			format.setGroupingUsed(false);
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(2);

			StringBuilder html = new StringBuilder();
			// XHTML document holding a single table: one header row, then one row per period.
			html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
			html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">");
			html.append("<table>");

			StringBuilder headers = new StringBuilder("<tr>");
			headers.append(String.format("<th>%s</th><th>%s</th><th>%s</th><th>%s</th><th>%s</th><th>%s</th>", this.getString(R.string.start_time), this.getString(R.string.end_time), this.getString(R.string.hours), this.getString(R.string.income), this.getString(R.string.first_checkin_time), this.getString(R.string.last_checkout_time)));
			for (Project project : allJobs)
			{
				// Job names are HTML-encoded so markup characters display as text; String.valueOf
				// turns a null name into "null".
				headers.append("<th>").append(TextUtils.htmlEncode(String.valueOf(project.name))).append(" (").append(this.getString(R.string.hours)).append(")</th>");
			}
			headers.append("</tr>");

			html.append(headers.toString());
			html.append('\n');

			for (Period period : periods)
			{
				html.append("<tr>");
				SimpleDateFormat dateFormat = this.dateFormats.getExportDateFormatter();
				SimpleDateFormat datetimeFormat = this.dateFormats.exportDateTimeFormatter;
				NumberFormat secondaryFormat = NumberFormat.getInstance();
				secondaryFormat.setGroupingUsed(false);
				secondaryFormat.setMaximumFractionDigits(2);
				secondaryFormat.setMinimumFractionDigits(2);

				StringBuilder line = new StringBuilder("<td>");

				line.append(dateFormat.format(period.start));
				line.append("</td><td>");
				line.append(dateFormat.format(period.end));
				line.append("</td><td>");
				double durationHours = period.durationMillis / 3600000.0;
				line.append(secondaryFormat.format(durationHours).replace(',', '.'));
				line.append("</td><td>");
				line.append(secondaryFormat.format(period.income).replace(',', '.'));
				line.append("</td><td>");
				if (period.firstCheckin != null)
					line.append(datetimeFormat.format(period.firstCheckin));
				line.append("</td><td>");
				if (period.lastCheckout != null)
					line.append(datetimeFormat.format(period.lastCheckout));

				html.append(line.append("</td>").toString());
				for (Project project : allJobs)
				{
					long duration = period.getJobDuration(project.projectId);
					durationHours = duration / 3600000.0;

					html.append("<td>");
					// These per-job cells keep the locale's decimal separator, unlike the hours
					// and income cells above, which swap a comma for a dot.
					html.append(format.format(durationHours));
					html.append("</td>");
				}
				html.append("</tr>\n");
			}

			html.append("</table>");
			html.append("</html>");
			reportText = html.toString();
		}

		// The report text, the recipients and the file extension (".csv" or ".html") are passed
		// together to the email helper.
		AndroidVersion.sendEmail(this, toList, reportText, fileExtension);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.reports, menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The report is redrawn after any returning activity, whatever the request or result code.
		this.refreshReport();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_reports);

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.dateFormats = new DateFormats(this);
		this.numberOfRecordsView = this.findViewById(R.id.textViewNumberOfRecords);
		this.totalHoursView = this.findViewById(R.id.textViewTotalHours);
		this.totalIncomeView = this.findViewById(R.id.textViewTotalIncome);

		this.hoursAvgView = this.findViewById(R.id.textViewHoursAvg);
		this.hoursStdDevView = this.findViewById(R.id.textViewHoursStdDev);
		this.hoursMinView = this.findViewById(R.id.textViewHoursMin);
		this.hoursMaxView = this.findViewById(R.id.textViewHoursMax);

		this.jobSelection = this.findViewById(R.id.jobAndTimeFrameSelectionView);
		// Both a date-range change and a job change rebuild the report the same way.
		this.jobSelection.setOnUpdateListener(new JobAndTimeFrameSelectionView.UpdateListener()
		{
			@Override
			public void onDateRangeChanged()
			{
				ReportsActivity.onJobSelectionChanged(ReportsActivity.this);
			}

			@Override
			public void onJobSelected()
			{
				ReportsActivity.onJobSelectionChanged(ReportsActivity.this);
			}
		});

		Spinner spinnerReportType = this.findViewById(R.id.spinnerSelectTimeFrame);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timeFrames, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerReportType.setAdapter(adapter);
		spinnerReportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The chosen position is committed before the redraw, so the next launch starts on
				// this time frame.
				preferences.edit().putInt(ReportsActivity.this.getString(R.string.pref_last_selected_report_time_frame), position).commit();
				ReportsActivity.this.refreshReport();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}

		});

		// A saved position outside the adapter's range is ignored, and the spinner keeps its
		// default first item.
		int lastTimeFrame = this.preferences.getInt(this.getString(R.string.pref_last_selected_report_time_frame), 0);
		if (lastTimeFrame >= 0 && lastTimeFrame < spinnerReportType.getCount())
		{
			spinnerReportType.setSelection(lastTimeFrame);
		}
	}
}
