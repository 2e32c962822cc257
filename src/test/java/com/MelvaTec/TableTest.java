/*
 * Robolectric tests of the first tab: the meter readout, and the table of saved points with its
 * database, sort headers, menu export and delete, and state kept across recreation. Before each
 * test, open() builds a fresh MainActivity. Levels go in through the activity's own sensor
 * listener via sendLevels, the UI is driven with click and list calls, and stored() reads the
 * savedata rows back so both views and database can be checked. Each step that posts work ends by
 * idling the main looper, so the assertions see its result.
 */
package com.MelvaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MelvaTec.db.SensorDbHelper;
import com.MelvaTec.sensor.UsbSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The meter and the table of saved points, on the first tab. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so the recreation test can drive pause, save, stop and destroy on the
     * same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Sends levels as the sensor's listener does, and hands them to the main looper. */
    static void sendLevels(MainActivity activity, float level, int count) {
        // The private listener is read by reflection so that levels take the same path into the
        // activity that live sensor readings do.
        UsbSensor.SensorListener listener = ReflectionHelpers.getField(activity, "sensorListener");
        for (int i = 0; i < count; i++) listener.onLevel(level);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.tableListView);
    }

    private View row(int position) {
        // This asks the adapter for a new row view, so it shows the adapter's current data rather
        // than whatever is on screen.
        return list().getAdapter().getView(position, null, list());
    }

    /**
     * Column 1 holds the name, 2 the value and 3 the time, as the tests below read them.
     */
    private String cell(View row, int column) {
        return ((TextView) ((android.widget.LinearLayout) row).getChildAt(column)).getText().toString();
    }

    private Cursor stored() {
        SQLiteDatabase database = new SensorDbHelper(context).getReadableDatabase();
        // Ordering by _id makes the first cursor row the first row that was added.
        return database.rawQuery("SELECT name, value, time FROM savedata ORDER BY _id", null);
    }

    /** Clicks a view as a user does, and hands what it posts to the main looper. */
    static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meterShowsLevels() {
        sendLevels(activity, 42.46f, 3);
        // After three levels the progress bar already reads 42 from 42.46, but the text stays
        // empty; only the fourth level fills it, rounded to one decimal place as 42.5.
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("", text(R.id.mainText));
        sendLevels(activity, 42.46f, 1);
        assertEquals("42.5", text(R.id.mainText));
        assertEquals("dB", text(R.id.dBtext));

        // Switching pref_output_mode to mV changes the unit label at once, with no new level
        // needed.
        MeasureTest.setPref("pref_output_mode", "mV");
        assertEquals("mV", text(R.id.dBtext));
        // Four more levels in mV mode show six decimal places, so 0.01234567 becomes 0.012346.
        sendLevels(activity, 0.01234567f, 4);
        assertEquals("0.012346", text(R.id.mainText));
    }

    @Test
    public void tableRowsAreAddedSelectedSavedRenamedAndDeleted() {
        click(activity, R.id.savePointButton);
        // Saving with no row selected only raises a toast.
        assertEquals("Select a point first", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.newRowButton);
        click(activity, R.id.newRowButton);
        assertEquals(2, list().getCount());
        // New rows are numbered in a zero-padded, three-digit form, so the second row is New row
        // 002.
        assertEquals("New row 002", cell(row(1), 1));

        View first = row(0);
        list().performItemClick(first, 0, 0);
        int highlight = context.getResources().getColor(R.color.colorRowHighlight);
        assertEquals(highlight, ((ColorDrawable) first.getBackground()).getColor());
        sendLevels(activity, 42.46f, 4);
        click(activity, R.id.savePointButton);
        assertEquals("42.5", cell(first, 2));
        // The value shows both in the row view that was clicked and in a newly built row, so the
        // selection and the saved value reach the adapter's data.
        assertEquals("42.5", cell(row(0), 2));
        Cursor cursor = stored();
        cursor.moveToFirst();
        assertEquals(42.5f, cursor.getFloat(1), 0.001f);
        assertEquals(cell(first, 3), cursor.getString(2));
        // Saving stamps a real time, shown and stored alike, in place of the " - " that an unsaved
        // row carries.
        assertNotEquals(" - ", cursor.getString(2));

        list().getOnItemLongClickListener().onItemLongClick(list(), first, 0, 0);
        // A long click opens a dialog titled with the row's name.
        assertEquals("New row 001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        list().getOnItemLongClickListener().onItemLongClick(list(), first, 0, 0);
        // The first item opens a rename dialog whose view is an EditText; confirming it writes the
        // new name to the database.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Well A");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cursor = stored();
        cursor.moveToFirst();
        assertEquals("Well A", cursor.getString(0));

        list().getOnItemLongClickListener().onItemLongClick(list(), row(1), 1, 1);
        // On the second row the middle item deletes it from both the list and savedata, leaving
        // one row in each.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, list().getCount());
        assertEquals(1, stored().getCount());
    }

    @Test
    public void headersSortTheTable() {
        for (int i = 0; i < 3; i++) click(activity, R.id.newRowButton);
        SQLiteDatabase database = new SensorDbHelper(context).getWritableDatabase();
        // The values 5, 9, 1 and times b, a, c are written straight to the database so each sort
        // key gives a different order.
        database.execSQL("UPDATE savedata SET value = ?, time = ? WHERE name = ?", new Object[] {5, "b", "New row 001"});
        database.execSQL("UPDATE savedata SET value = ?, time = ? WHERE name = ?", new Object[] {9, "a", "New row 002"});
        database.execSQL("UPDATE savedata SET value = ?, time = ? WHERE name = ?", new Object[] {1, "c", "New row 003"});
        click(activity, R.id.tableNameColumn);
        // The first click on Name sorts descending (▼), which puts 003 above 002 and 001.
        assertEquals("New row 003", cell(row(0), 1));
        assertEquals("▼", text(R.id.nameArrow));
        click(activity, R.id.tabledBColumn);
        assertEquals("New row 003", cell(row(0), 1));
        // Value sorts ascending (▲) first, so value 1 (row 003) leads, and the name arrow is
        // cleared.
        assertEquals("▲", text(R.id.valueArrow));
        assertEquals("", text(R.id.nameArrow));
        click(activity, R.id.tabledBColumn);
        // A second click on the same header flips to descending, so value 9 (row 002) leads.
        assertEquals("New row 002", cell(row(0), 1));
        assertEquals("▼", text(R.id.valueArrow));
        click(activity, R.id.tableTimeColumn);
        // Time sorts ascending, so time a (row 002) leads.
        assertEquals("New row 002", cell(row(0), 1));
        assertEquals("▲", text(R.id.timeArrow));
    }

    @Test
    public void menuExportsAndDeletesAll() {
        shadowOf(activity).clickMenuItem(R.id.action_export_data);
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
        // With no rows, export shows a toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.newRowButton);
        shadowOf(activity).clickMenuItem(R.id.action_export_data);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The export is a header line, then one line per row; an unsaved row exports as 0.0 with
        // the " - " time.
        assertEquals("Name, dB, Time\nNew row 001, 0.0,  - \n", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_delete_data);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The rows stay until the confirm dialog's positive button is pressed.
        assertEquals(1, stored().getCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored().getCount());
        // Once everything is deleted, the list is left with no adapter at all, not an empty one.
        assertNull(list().getAdapter());
    }

    @Test
    public void meterSurvivesRecreation() {
        sendLevels(activity, 42.46f, 4);
        Bundle state = new Bundle();
        // Recreation is driven by hand so the saved Bundle can be handed to a brand-new activity.
        controller.pause().saveInstanceState(state).stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // The restored activity shows the last reading without a new level arriving, so the
        // readout is rebuilt from the saved state.
        assertEquals("42.5", text(R.id.mainText));
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }
}
