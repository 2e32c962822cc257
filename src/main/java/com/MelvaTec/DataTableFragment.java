/*
 * Shows the rows of the "savedata" table from a SQLite database in a list and lets the user sort,
 * select, rename, delete, add and fill them with the current reading. onActivityCreated opens the
 * database, builds the first cursor and wires every listener. setSortMode then replaces the shared
 * cursor, adapter and list binding whenever the order or the data changes. A highlighted row view
 * is kept in selectedRow and is the target of the save, rename and delete actions. The static
 * valueText and progressBar belong to the activity and are written through setValueText and
 * setProgressValue, and the options menu exports the rows as shared text or wipes the database.
 */
package com.MelvaTec;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MelvaTec.db.SensorDbHelper;
import com.MelvaTec.sensor.UsbSensor;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

public class DataTableFragment extends Fragment {

    /**
     * Static so that the static setProgressValue can reach the bar. Both stay null until
     * onActivityCreated looks them up in the activity's layout, and the setters catch the
     * resulting exception.
     */
    private static TextView valueText;
    private static ProgressBar progressBar;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
     */
    private final String progressKey = "db_progress_key";
    private final String textKey = "db_text_key";

    /**
     * Cursor columns bound in order to the row's views. The row code reads children 0 to 3 as id,
     * name, value and time, so both arrays and the layout must keep that order.
     */
    private static final String[] columnNames = {"_id", "name", "value", "time"};
    private static final int[] columnIds = {R.id.tableItemZero, R.id.tableItemOne,
            R.id.tableItemTwo, R.id.tableItemThree};

    /**
     * Holds a UsbSensor.Weighting constant. It picks the fraction digits in setValueText and the
     * unit label in setUnit.
     */
    private int unit;

    /**
     * Row view currently highlighted, or null when nothing is selected.
     */
    LinearLayout selectedRow = null;
    Cursor cursor = null;
    SimpleCursorAdapter adapter;


    SQLiteDatabase database;
    /**
     * One of the SortMode constants. setSortMode(sortMode) re-applies it after an insert.
     */
    private int sortMode;
    private final String tag = DataTableFragment.class.getSimpleName();

    /**
     * Create a new instance of DataTableFragment
     */
    public static DataTableFragment newInstance() {
        DataTableFragment dataTableFragment = new DataTableFragment();
        return dataTableFragment;
    }

    /**
     * A header click gives descending only when that same column is already ascending, and
     * ascending in every other case. For example NAME_ASC becomes NAME_DESC and back again, while
     * VALUE_DESC followed by a name click becomes NAME_ASC.
     */
    View.OnClickListener columnClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {

                case R.id.tableNameColumn:
                    if (sortMode == SortMode.NAME_ASC)
                        setSortMode(SortMode.NAME_DESC);
                    else
                        setSortMode(SortMode.NAME_ASC);
                    break;

                case R.id.tabledBColumn:
                    if (sortMode == SortMode.VALUE_ASC)
                        setSortMode(SortMode.VALUE_DESC);
                    else
                        setSortMode(SortMode.VALUE_ASC);
                    break;

                case R.id.tableTimeColumn:
                    if (sortMode == SortMode.TIME_ASC)
                        setSortMode(SortMode.TIME_DESC);
                    else
                        setSortMode(SortMode.TIME_ASC);
                    break;

                default:

            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Retaining the instance keeps the database, cursor and selection fields across
        // configuration changes, so onCreate runs once and the reset here happens only then.
        setRetainInstance(true);

        selectedRow = null;
        cursor = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data,
                container, false);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up in the activity rather than the fragment's own view, because these widgets
        // live in the activity layout.
        valueText = (TextView) getActivity().findViewById(R.id.mainText);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);

        // Restore the progress text
        if (savedInstanceState != null) {
            String text = savedInstanceState.getString(textKey);
            valueText.setText(text);
            int progress = savedInstanceState.getInt(progressKey);
            progressBar.setProgress(progress);
        }

        // Create the database helper object
        SensorDbHelper dbHelper = new SensorDbHelper(getContext());
        // Every query, insert, update and delete below uses this handle, so setSortMode must not
        // run before this line.
        database = dbHelper.getWritableDatabase();

        // Builds the first cursor and adapter, with the list sorted by name ascending.
        setSortMode(SortMode.NAME_ASC);

        ListView listView = (ListView) getView().findViewById(R.id.tableListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectRow(view);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting first makes selectedRow point at the pressed row before the dialog
                // title reads its name from child 1.
                selectRow(view);
                final DataTableFragment fragment = DataTableFragment.this;

                final TextView rowNameText = (TextView) fragment.selectedRow.getChildAt(1);
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(rowNameText.getText())
                        .setItems(R.array.rowLongPressOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into R.array.rowLongPressOptions, so the
                                // array order must stay rename, delete, cancel.
                                switch (which) {
                                    // Rename
                                    case 0:
                                        AlertDialog.Builder renameDialog = new AlertDialog.Builder(fragment.getContext());
                                        renameDialog.setTitle(fragment.getString(R.string.title_enter_name));
                                        final EditText text = new EditText(fragment.getContext());
                                        text.setText(((TextView) fragment.selectedRow.getChildAt(1)).getText());
                                        text.setInputType(InputType.TYPE_CLASS_TEXT);
                                        renameDialog.setView(text);
                                        renameDialog.setPositiveButton(fragment.getString(R.string.text_ok), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String name = text.getText().toString();
                                                // The selection can be cleared while the dialog is
                                                // open, for example by onSaveInstanceState calling
                                                // selectRow(null).
                                                if (fragment.selectedRow == null)
                                                    return;

                                                TextView idText = (TextView) fragment.selectedRow.getChildAt(0);
                                                TextView nameText = (TextView) fragment.selectedRow.getChildAt(1);

                                                // The row key is parsed from the id cell. If it is
                                                // not an integer, the dialog ends without touching
                                                // the view or the database.
                                                int id;
                                                try {
                                                    id = Integer.parseInt(idText.getText().toString());
                                                } catch (Exception e) {
                                                    return;
                                                }

                                                // Updates the visible cell at once, then requery
                                                // reloads the same cursor with its current order so
                                                // the adapter shows the stored name.
                                                nameText.setText(name);
                                                String where = "_id=" + id;

                                                ContentValues values = new ContentValues();
                                                values.put("name", name);

                                                fragment.database.update("savedata", values, where, null);
                                                fragment.cursor.requery();
                                                fragment.adapter.notifyDataSetChanged();

                                            }
                                        });
                                        renameDialog.setNegativeButton(fragment.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                        renameDialog.show();
                                        break;

                                    // Delete
                                    case 1:

                                        // The index of the row in the database - not necessarily the same as the list position
                                        int id;

                                        // Clears any background on the id cell before the row
                                        // disappears.
                                        TextView idText = (TextView) fragment.selectedRow.getChildAt(0);
                                        if (idText != null)
                                            idText.setBackgroundColor(Color.TRANSPARENT);

                                        try {
                                            id = Integer.parseInt(idText.getText().toString());
                                        } catch (Exception e) {
                                            return;
                                        }

                                        String where = "_id=" + id;
                                        fragment.database.delete("savedata", where, null);
                                        fragment.cursor.requery();
                                        fragment.adapter.notifyDataSetChanged();

                                        // The deleted row's view no longer stands for a record, so
                                        // the selection is dropped.
                                        fragment.selectedRow = null;
                                        break;

                                    // Cancel
                                    case 2:
                                        dialog.cancel();
                                        break;

                                    default:
                                        dialog.cancel();
                                        break;
                                }
                            }
                        });

                builder.show();
                // Returning false leaves the long press unconsumed, so the list may also deliver
                // an item click, which just selects the same row again.
                return false;
            }
        });

        // All three header layouts share one listener, which tells them apart by view id.
        LinearLayout columnButton;
        columnButton = (LinearLayout) getActivity().findViewById(R.id.tableNameColumn);
        columnButton.setOnClickListener(columnClickListener);
        columnButton = (LinearLayout) getActivity().findViewById(R.id.tabledBColumn);
        columnButton.setOnClickListener(columnClickListener);
        columnButton = (LinearLayout) getActivity().findViewById(R.id.tableTimeColumn);
        columnButton.setOnClickListener(columnClickListener);


        // Add a new empty row to the table when the button is pressed
        Button newRowButton = (Button) getActivity().findViewById(R.id.newRowButton);
        newRowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // Names the row after the row count plus one, padded to three digits. With 4 rows
                // it gets suffix "005"; with 1000 rows it gets "1001", because padding never
                // truncates.
                values.put("name",
                        getString(R.string.button_new_row) + " " +
                                String.format("%03d", (DatabaseUtils.queryNumEntries(database,
                                        "savedata") + 1)));
                values.put("value", 0);
                // " - " stands in the time column until a reading is saved into the row.
                values.put("time", " - ");

                database.insert("savedata", null, values);
                // Re-runs the query with the current order so the new row appears in its sorted
                // place.
                setSortMode(sortMode);
            }
        });

        // Save the text view value to the selected row
        Button savePointButton = (Button) getActivity().findViewById(R.id.savePointButton);
        savePointButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // updateSelectedRow fails both with no selected row and with an unparsable
                // reading. Both cases show the same prompt.
                if (!updateSelectedRow())
                    Toast.makeText(getContext(),
                            getString(R.string.toast_select_point), Toast.LENGTH_SHORT).show();
            }
        });


        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only the exact value "ASL" selects DECIBELS; any other stored value selects WEIGHTED.
        String pref_measure = preferences.getString(getString(R.string.pref_output_mode_key),
                getString(R.string.pref_output_mode_default));
        if (pref_measure.equals("ASL"))
            unit = UsbSensor.Weighting.DECIBELS;
        else {
            unit = UsbSensor.Weighting.WEIGHTED;
        }
        setUnit(unit);

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the decibel text and progress bar position
        if (valueText != null)
            outState.putString(textKey, valueText.getText().toString());

        // Restored into the bar by onActivityCreated when the view is rebuilt.
        if (progressBar != null) {
            outState.putInt(progressKey, progressBar.getProgress());
        }

        // The highlighted view does not survive recreation, so the selection is cleared rather
        // than saved.
        selectRow(null);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_data, menu);
    }



    /**
     * Copies the displayed reading into the selected row's views and its database record, stamped
     * with the current time. Returns false and changes nothing when no row is selected or the
     * reading or id does not parse.
     */
    private boolean updateSelectedRow() {
        if (selectedRow == null)
            return false;

        float value;
        int id;

        TextView idText = (TextView) selectedRow.getChildAt(0);
        TextView v = (TextView) selectedRow.getChildAt(2);
        TextView t = (TextView) selectedRow.getChildAt(3);

        try {
            // Commas become dots so a locale-formatted reading parses, e.g. "63,5" becomes 63.5f.
            value = Float.parseFloat(valueText.getText().toString().replace(',', '.'));
            id = Integer.parseInt(idText.getText().toString());
        } catch (Exception e) {
            return false;
        }

        Calendar c = Calendar.getInstance();
        DateFormat dateFormat = DateFormat.getDateTimeInstance
                (DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        // A medium date-time in the default locale, stored as text in the time column.
        String timeString = dateFormat.format(c.getTime());

        // The cell shows the text exactly as displayed, while the database receives the parsed
        // float.
        v.setText(valueText.getText());
        t.setText(timeString);

        String where = "_id=" + id;
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("time", timeString);

        database.update("savedata", values, where, null);
        cursor.requery();
        adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Removes the highlight from the previous row and highlights the given view, or clears the
     * selection when view is null. setSortMode passes selectedRow itself to re-apply the
     * highlight.
     */
    public final void selectRow(View view) {
        if (selectedRow != null)
            selectedRow.setBackgroundColor(Color.TRANSPARENT);

        if (view == null) {
            selectedRow = null;
        } else {
            selectedRow = (LinearLayout) view;
            selectedRow.setBackgroundColor(getResources().getColor(R.color.colorRowHighlight));
        }
    }

    /**
     * Builds a CSV-like text of every row, ordered by name, and hands it to an ACTION_SEND chooser
     * as text/plain. An empty table only shows a toast. The cursor is closed on both paths.
     */
    private void exportData() {
        Cursor exportCursor = database.query("savedata", null, null, null, null, null, "name ASC");
        if (exportCursor.getCount() <= 0)
            Toast.makeText(getContext(), getString(R.string.toast_no_data), Toast.LENGTH_SHORT).show();
        else {
            StringBuilder data = new StringBuilder("");

            // Header line made of the localized column labels, separated by ", ".
            data.append(getString(R.string.text_name)); data.append(", ");
            data.append(getString(R.string.text_dB)); data.append(", ");
            data.append(getString(R.string.text_time));
            data.append("\n");

            while (exportCursor.moveToNext()) {
                // Columns 1 to 3 are read by position, which relies on the full-row query
                // returning _id, name, value and time in that order.
                data.append(exportCursor.getString(1)); data.append(", ");
                // Appends the float in Java's default form, so a new row's 0 exports as "0.0".
                data.append(exportCursor.getFloat(2)); data.append(", ");
                data.append(exportCursor.getString(3));
                data.append("\n");
            }

            Intent dataIntent = new Intent();
            dataIntent.setAction(Intent.ACTION_SEND);
            dataIntent.putExtra(Intent.EXTRA_TEXT, data.toString());

            dataIntent.setType("text/plain");

            startActivity(dataIntent);
        }
        exportCursor.close();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        switch (item.getItemId()) {
            case R.id.action_export_data:
                exportData();
                returnVal = true;
                break;

            // Asks for confirmation before wiping every stored row.
            case R.id.action_delete_data:
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getContext());
                deleteDialog.setTitle(getString(R.string.title_delete_rows));

                // Delete the database, reopen it, and set the list adapter to null
                // Confirmation
                deleteDialog.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the old cursor and database, removes the whole database file
                        // and opens a fresh one through the helper. The list is emptied by dropping
                        // its adapter; it is filled again the next time setSortMode runs.
                        cursor.close();
                        database.close();
                        getContext().deleteDatabase("smartsensor.db");
                        SensorDbHelper dbHelper = new SensorDbHelper(getContext());
                        database = dbHelper.getWritableDatabase();

                        ((ListView) getView().findViewById(R.id.tableListView)).setAdapter(null);

                        // The list is empty now, so no row can remain selected.
                        selectedRow = null;
                    }
                });

                //Negation
                deleteDialog.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });
                deleteDialog.show();
                returnVal = true;
                break;

            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }


    /**
     * Truncates the float toward zero, e.g. 57.9 becomes 57. Returns false when the bar has not
     * been looked up yet or the call throws.
     */
    public static boolean setProgressValue(float progress) {
        try {
            progressBar.setProgress((int) progress);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Formats the reading with at least one fraction digit, using at most one in decibel mode and
     * at most six otherwise. For example 0.25 shows "0.2" in decibels (half-even rounding) and
     * "0.25" otherwise, and 5 shows "5.0". Returns false if valueText is still null.
     */
    public final boolean setValueText(float value) {
        boolean updated;

        try {
            DecimalFormat dec = new DecimalFormat("0.0");
            if (unit == UsbSensor.Weighting.DECIBELS)
                dec.setMaximumFractionDigits(1);
            else
                dec.setMaximumFractionDigits(6);

            valueText.setText(dec.format(value));
            updated = true;
        } catch (Exception e) {
            updated = false;
        }

        return updated;
    }

    // Sort orders of the table columns
    public static final class SortMode {
        public static final int NAME_ASC = 1;
        public static final int NAME_DESC = 2;
        public static final int VALUE_ASC = 3;
        public static final int VALUE_DESC = 4;
        public static final int TIME_ASC = 5;
        public static final int TIME_DESC = 6;

        private static final int[] ALL_MODES =
                {NAME_ASC, NAME_DESC, VALUE_ASC, VALUE_DESC, TIME_ASC, TIME_DESC};

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] getAllModes() {
            return ALL_MODES.clone();
        }
    }

    /**
     * Stores the mode, clears all three header arrows and sets the one for this mode. It then
     * closes the old cursor, queries with the matching ORDER BY, and binds a new adapter to the
     * list. An unknown mode leaves sortString null, which gives unordered rows and no arrow.
     */
    public final void setSortMode(int mode) {
        sortMode = mode;

        TextView nameArrow = (TextView) getView().findViewById(R.id.nameArrow);
        TextView valueArrow = (TextView) getView().findViewById(R.id.valueArrow);
        TextView timeArrow = (TextView) getView().findViewById(R.id.timeArrow);

        nameArrow.setText("");
        valueArrow.setText("");
        timeArrow.setText("");

        // Passing null as the orderBy argument gives an unordered query.
        String sortString = null;

        switch (sortMode) {

            case SortMode.VALUE_ASC:
                sortString = "value ASC";
                valueArrow.setText(R.string.symbol_up_arrow);
                break;

            case SortMode.VALUE_DESC:
                sortString = "value DESC";
                valueArrow.setText(R.string.symbol_down_arrow);
                break;

            case SortMode.TIME_ASC:
                sortString = "time ASC";
                timeArrow.setText(R.string.symbol_up_arrow);
                break;

            case SortMode.TIME_DESC:
                sortString = "time DESC";
                timeArrow.setText(R.string.symbol_down_arrow);
                break;

            case SortMode.NAME_ASC:
                sortString = "name ASC";
                nameArrow.setText(R.string.symbol_up_arrow);
                break;

            case SortMode.NAME_DESC:
                sortString = "name DESC";
                nameArrow.setText(R.string.symbol_down_arrow);
                break;

        }

        // The previous cursor is closed before a new one replaces it.
        if (cursor != null)
            cursor.close();
        cursor = database.query("savedata", null, null, null, null, null, sortString);

        // SimpleCursorAdapter needs the "_id" column, which the full-row query provides.
        adapter = new SimpleCursorAdapter(getContext(), R.layout.table_row, cursor, columnNames, columnIds, 0);

        ListView listView = (ListView) getView().findViewById(R.id.tableListView);
        listView.setAdapter(adapter);

        // Re-applies the highlight to the same view object that was selected before the adapter
        // was replaced.
        if (selectedRow != null)
            selectRow(selectedRow);

    }

    /**
     * Sets the unit label beside the reading, dB for decibel mode and mV for anything else.
     */
    public final void setUnit(int newUnit) {
        unit = newUnit;

        TextView dBtext = (TextView) getActivity().findViewById(R.id.dBtext);

        if (unit == UsbSensor.Weighting.DECIBELS)
            dBtext.setText(getString(R.string.text_dB));
        else
            dBtext.setText(getString(R.string.text_mV));
    }

    /**
     * Because the instance is retained, this runs only when the fragment is really destroyed. That
     * is where the selection is cleared and the cursor and database are closed.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        selectRow(null);

        if (cursor != null)
            cursor.close();

        if (database != null)
            database.close();
    }

}
