package com.MelvaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainScreenStarts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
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
}
