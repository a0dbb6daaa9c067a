/*
 * Checks the first start against the package manager rather than a fixed class: the launcher
 * activity is looked up from the manifest and started with the same intent a home screen would
 * send. Every dialog Robolectric saw shown is printed, whether its text is a plain message or the
 * licence view, along with the main screen's totals and buttons. The asserts then pin down the
 * dialog count, the licence dialog's place on top and the button states. Drawing into a bitmap
 * needs the NATIVE graphics mode set on the class, which renders real pixels.
 */
package sp.app.myWorkClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: the application, then the launcher activity of the manifest, on a fresh install.
 * Nothing is accepted for the user. It prints what the screen shows and writes
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Runs after each test so that the database of the test WorkManager, started in the
     * application's onCreate, does not stay open beyond the test.
     */
    @After
    public void closeWorkDatabase() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void startsWithVersionNotesAndLicenceDialog() throws Exception {
        // The cast holds only while the application Robolectric creates for this test is a
        // MyWorkClockApplication.
        MyWorkClockApplication app = (MyWorkClockApplication) RuntimeEnvironment.getApplication();
        // The launcher is found through the manifest's MAIN and LAUNCHER entries limited to this
        // package, so renaming the activity needs no change here.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // A second launcher entry in the manifest fails the test here.
        assertEquals(1, launchers.size());
        String launcher = launchers.get(0).activityInfo.name;
        // Makes the intent explicit, so the activity receives the same intent a home screen launch
        // would deliver.
        launch.setClassName(app, launcher);

        // asSubclass throws if the launcher is not a PunchClockActivity. setup() drives create,
        // start and resume, so the dialogs shown on start exist before they are read.
        PunchClockActivity activity = (PunchClockActivity) Robolectric
                .buildActivity(Class.forName(launcher).asSubclass(PunchClockActivity.class), launch)
                .setup().get();

        System.out.println("== " + app.getString(R.string.app_name) + " (" + launcher + ") started");
        // Holds every dialog shown since the test began, in the order shown.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            AlertDialog alert = (AlertDialog) dialog;
            TextView title = alert.findViewById(android.R.id.title);
            TextView message = alert.findViewById(android.R.id.message);
            TextView licence = alert.findViewById(R.id.textViewLicense);
            // Robolectric's AlertDialog may have no title view, so the title passed to the builder
            // is read from the shadow instead.
            System.out.println("-- dialog: " + (title != null ? title.getText() : shadowTitle(alert)));
            // The licence dialog shows its text in its own textViewLicense view rather than the
            // message view, so every dialog shown must have one of the two, or this line throws.
            System.out.println(message != null && message.getVisibility() == View.VISIBLE ? message.getText() : licence.getText());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("   [" + button.getText() + "]");
                }
            }
        }
        System.out.println("-- main screen: " + activity.statusText.getText());
        System.out.println("   today " + activity.todayText.getText() + ", " + activity.thisWeekLabel.getText() + " "
                + activity.thisWeekText.getText() + ", this month " + activity.thisMonthText.getText());
        for (Button button : new Button[] {activity.punchInButton, activity.punchOutButton, activity.addPunchInButton,
                activity.addPunchOutButton}) {
            System.out.println("   [" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
        }

        // The licence dialog is shown last, above the version notes.
        AlertDialog licenceDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(licenceDialog.findViewById(R.id.textViewLicense));
        assertEquals(app.getString(R.string.license_title), shadowTitle(licenceDialog));
        // Exactly two dialogs: the version notes and the licence.
        assertEquals(2, dialogs.size());
        // With no punches stored, only punching in is possible.
        assertTrue(activity.punchInButton.isEnabled());
        assertFalse(activity.punchOutButton.isEnabled());

        View screen = activity.getWindow().getDecorView();
        // A 480 by 800 canvas. The dialog is later drawn 432 wide at x 24, which centres it: 24 +
        // 432 + 24 = 480.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, 480, 800);
        View dialogView = licenceDialog.getWindow().getDecorView();
        canvas.translate(24, 200);
        draw(dialogView, canvas, 432, 400);
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- screen written to " + png.getPath());
    }

    /**
     * Robolectric's shadow keeps the title given to the dialog even when no title view can be
     * found.
     */
    private static CharSequence shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle();
    }

    /**
     * The width is forced and the height only capped, so the view takes its content's height up to
     * the limit. Layout then uses that measured height, because draw paints only within the
     * laid-out bounds.
     */
    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
        view.draw(canvas);
    }
}
