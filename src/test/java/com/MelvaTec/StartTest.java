/*
 * Robolectric tests that start the main and settings screens and check their first layout, and
 * that run the database helper's create and upgrade paths. Each test builds its own activity or
 * helper, so the tests share no state.
 */
package com.MelvaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MelvaTec.db.SensorDbHelper;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainScreenStarts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling the main looper lets the work the activity posted during setup finish before any
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Meter", tabs.getTabAt(0).getText().toString());
        assertEquals("Graph", tabs.getTabAt(1).getText().toString());
        assertEquals("dB", ((TextView) activity.findViewById(R.id.dBtext)).getText().toString());
        assertNotNull(activity.findViewById(R.id.tableListView));
        assertTrue(activity.findViewById(R.id.dataGraph) instanceof LineChart);
        assertNotNull((ImageButton) activity.findViewById(R.id.startStopButton));
    }

    @Test
    public void settingsScreenStarts() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The preference list sits three parents below a root LinearLayout whose first child must
        // be the toolbar, so any change to that nesting breaks this cast.
        LinearLayout root = (LinearLayout) activity.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);
        assertNotNull(activity.findViewById(R.id.settingsPlayButton));
        // No preference has been stored in the fresh test environment, so these summaries are the
        // ones shown before the user picks anything.
        assertEquals("Auto", activity.findPreference("pref_gain").getSummary());
        assertEquals("100ms", activity.findPreference("pref_audio_time_constant").getSummary());
        assertEquals("ASL", activity.findPreference("pref_output_mode").getSummary());
    }

    @Test
    public void databaseCreatesAndUpgradesTheTable() {
        SQLiteDatabase database = new SensorDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        database.execSQL("INSERT INTO savedata (name, value, time) VALUES (?, ?, ?)", new Object[] {"a", 1.5, "t"});
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "savedata"));
        // A second helper upgrades the already open database from version 1 to 2; the count then
        // reads 0 instead of failing, so savedata still exists after the upgrade but its rows are
        // gone.
        new SensorDbHelper(RuntimeEnvironment.getApplication()).onUpgrade(database, 1, 2);
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "savedata"));
        database.close();
    }
}
