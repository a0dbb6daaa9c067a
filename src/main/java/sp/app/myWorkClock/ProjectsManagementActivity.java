/*
 * Lists every project from PunchDatabase and reloads the list on each onResume and after the
 * project editor returns. Tapping a row opens a dialog that either edits the project in
 * ProjectManagementActivity, passing its id, or deletes it after a confirmation. The options menu
 * starts a new project or opens a dialog that applies one hourly rate through RateApplyListener.
 * deleteProject refuses to remove the last project or the only enabled one.
 */
package sp.app.myWorkClock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.punch.data.DatabaseBackup;
import app.punch.data.Project;
import app.punch.data.ProjectsDismissListener;
import app.punch.data.PunchDatabase;
import app.punch.data.RateApplyListener;
import app.util.DialogDismissListener;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Allows viewing, creating, modifying and deleting projects.
 */
public class ProjectsManagementActivity extends Activity
{
	/**
	 * Its adapter is built by loadProjects; each row is a map holding the title and the Project
	 * itself.
	 */
	public ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projects);

		this.listView = (ListView) this.findViewById(R.id.listViewProjects);
		this.listView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Guards clicks made before loadProjects has set an adapter.
				if (parent.getAdapter() == null)
				{
					return;
				}

				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
				// Stored under this key by loadProjects so the click can reach the full Project,
				// not just its title.
				Project selectedProject = (Project) item.get("ITEM_PROJECT");
				showOptionsDialog(selectedProject);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.projects_management, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// respond to click on the create new project button
		switch (item.getItemId())
		{
			case R.id.new_project:
				Intent projectCreate = new Intent(this, ProjectManagementActivity.class);
				// Request code 1; onActivityResult reloads the list whatever code or result comes
				// back.
				this.startActivityForResult(projectCreate, 1);
				return true;

			case R.id.bulk_wage_update:

				final EditText rateEdit = new EditText(this);
				rateEdit.setHint(R.string.hourly_compensation);
				rateEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
				// Only digits and one decimal point are accepted, with no sign.
				rateEdit.setKeyListener(new DigitsKeyListener(false, true));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.bulk_wage_update);
				builder.setView(rateEdit);
				builder.setNegativeButton(R.string.cancel, new ProjectsDismissListener(this));
				builder.setPositiveButton(R.string.ok, new RateApplyListener(this, rateEdit));
				builder.show();

				return true;

			default: // in case of any unknown menu item
				return false;
		}
	}

	@Override
	public void onActivityResult(int request, int response, Intent data)
	{
		// Request and response are ignored; the list is always rebuilt from the database.
		this.loadProjects();
	}

	public final void loadProjects()
	{
		// get all projects from the database
		ArrayList<Project> projects;
		PunchDatabase database = new PunchDatabase(this);
		try
		{
			projects = database.getAllProjects();
		}
		finally
		{
			// Closed in finally; the project list is built only after the connection is released.
			database.database.close();
		}
		
		// prepare the report list for display
		List<Map<String, Object>> timeList = new LinkedList<Map<String, Object>>();
		for (Project project : projects)
		{
			Map<String, Object> item = new HashMap<String, Object>();

			item.put("ITEM_TITLE", project.name);
			item.put("ITEM_PROJECT", project);

			timeList.add(item);
		}

		// Only ITEM_TITLE is shown in the row; ITEM_PROJECT is carried along for the click
		// handler.
		SimpleAdapter adapter = new SimpleAdapter(this, timeList, R.layout.projects_list_item,
				new String[] { "ITEM_TITLE" }, new int[] { R.id.project_title });

		this.listView.setAdapter(adapter);
	}

	/**
	 * Opens options with "Edit" and "Delete" buttons to either change a
	 * project's name and settings, or delete the selected project.
	 * 
	 * @param project the selected project
	 */
	public final void showOptionsDialog(final Project project)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayList<String> options = new ArrayList<String>();

		options.add(this.getString(R.string.edit));

		ListAdapter ad = this.listView.getAdapter();
		// Delete is offered only when more than one row is listed; deleteProject checks the count
		// again against the database.
		if (ad.getCount() > 1)
		{
			options.add(this.getString(R.string.delete));
		}

		builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, options),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The chosen option is identified by its label, not its position, because
						// the list has one or two entries.
						if (options.get(which).equals(ProjectsManagementActivity.this.getString(R.string.delete)))
						{
							confirmDelete(project);
						}
						else if (options.get(which).equals(ProjectsManagementActivity.this.getString(R.string.edit)))
						{
							Intent projectCreate = new Intent(ProjectsManagementActivity.this,
									ProjectManagementActivity.class);
							projectCreate.putExtra("EXTRA_PROJECT_ID", project.projectId);
							ProjectsManagementActivity.this.startActivityForResult(projectCreate, 1);
						}

						dialog.dismiss();
					}

				});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	public final void confirmDelete(final Project project)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(this.getString(R.string.delete));
		builder.setMessage(this.getString(R.string.are_you_sure_you_want_to_delete_item));

		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				deleteProject(project);
			}
		});
		builder.show();
	}

	public final void deleteProject(Project project)
	{
		// A backup is taken before any checks, so it also happens when the deletion is then
		// refused.
		if (FileUtils.hasStoragePermission(this))
		{
			DatabaseBackup.backupDatabase(this, true);
		}
		
		PunchDatabase database = new PunchDatabase(this);
		try
		{
			ArrayList<Project> allProjects = database.getAllProjects();
			// Returning here still closes the database through finally, but skips the list reload.
			if (allProjects.size() <= 1)
			{
				// don't do anything if there's one project left
				return;
			}
			// True once another project is enabled; deleting the last enabled project is
			// refused.
			boolean anotherEnabled = false;

			// check if at least one other project is enabled
			for (Project p : allProjects)
			{
				if (p.projectId != project.projectId && p.enabled)
				{
					anotherEnabled = true;
				}
			}
			if (!anotherEnabled)
			{
				// alert the user that they can't delete the only enabled
				// project
				AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
				builderDialog.setMessage(R.string.at_least_one_project_should_be_enabled_after_deletion);
				builderDialog.setTitle(R.string.error);
				builderDialog.setCancelable(true);
				builderDialog.setPositiveButton(R.string.ok, new DialogDismissListener());
				builderDialog.show();
				return;
			}
			int projId = project.projectId;
			// The project's work time rows are removed first, then the project row itself.
			database.database.execSQL("DELETE FROM WorkTimes WHERE projectId = ?", new Object[] { projId });
			database.database.execSQL("DELETE FROM Projects WHERE projectId = ?", new Object[] { projId });
			database.notifyWidgets();
		}
		finally
		{
			database.database.close();
		}

		// Refreshes the list so the deleted project disappears.
		this.loadProjects();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading here keeps the list current each time the activity comes back to the front.
		this.loadProjects();
	}
}
