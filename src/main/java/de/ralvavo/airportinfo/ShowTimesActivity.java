/*
 * Shows sunrise and sunset, plus a second pair of times from a twilight calculation, for one
 * aerodrome on a date the user picks, formatted as HH:mm in UTC. onCreate reads the aerodrome's
 * coordinates once, then calls displaySRSS for today. The date picker's listener calls it again
 * whenever the date changes. Each call also recolours the picker's day, month and year wheels
 * through reflection before computing the times.
 */
package de.ralvavo.airportinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.ralvavo.airportinfo.util.Logger;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import net.osmand.SunriseSunset;

public class ShowTimesActivity extends Activity {

    /**
     * Coordinates are copied out of the database row in onCreate, so the cursor can be closed
     * before any calculation.
     */
    private double latitude;
    private double longitude;
    private Cursor aerodrome;
    private DatePicker date;
    private TextView sr;
    private TextView ss;
    private TextView day;
    private TextView night;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Calendar cl = Calendar.getInstance();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_showtimes);

        date = (DatePicker) findViewById(R.id.dateToCalculate);
        sr = (TextView) findViewById(R.id.srContent);
        ss = (TextView) findViewById(R.id.ssContent);
        day = (TextView) findViewById(R.id.dayContent);
        night = (TextView) findViewById(R.id.nightContent);

        Intent it = getIntent();

        // The aerodrome is named by the DESTINATION extra; its latitude and longitude are read
        // from the returned row and the cursor is closed right away.
        aerodrome = MainActivity.dbHelper.getAerodrome(it.getStringExtra("DESTINATION"));
        latitude = aerodrome.getDouble(aerodrome.getColumnIndex("latitude"));
        longitude = aerodrome.getDouble(aerodrome.getColumnIndex("longitude"));
        aerodrome.close();

        // Starts the picker on today's date in the device's default time zone. Each later change
        // recalculates with the new year, zero-based month and day.
        date.init(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH),
            cl.get(Calendar.DAY_OF_MONTH),
            new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    displaySRSS(year, monthOfYear, dayOfMonth);
                }
            });

        displaySRSS(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH),
                cl.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Computes and shows the times for one date. y, m and d come straight from the DatePicker, and
     * m is zero-based as Calendar expects, so 0 is January.
     */
    private void displaySRSS(int y, int m, int d) {

        // Both the formatter and the calendar use UTC, so the shown times are UTC clock times
        // whatever the device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SunriseSunset sunriseSunset;
        SunriseSunset twilight;
        sdf.setTimeZone(tz);

        // The picked day is set in UTC, the time zone the times are computed and shown in
        Calendar now = Calendar.getInstance(tz);

        // The internal day, month and year wheels are found by their framework id names. This runs
        // only on API level Honeycomb and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
            NumberPicker dayPicker = (NumberPicker) date.findViewById(dayId);
            setNumberPickerTextColor(dayPicker, getResources().getColor(R.color.fgColor));
            int monthId = Resources.getSystem().getIdentifier("month", "id", "android");
            NumberPicker monthPicker = (NumberPicker) date.findViewById(monthId);
            setNumberPickerTextColor(monthPicker, getResources().getColor(R.color.fgColor));
            int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
            NumberPicker yearPicker = (NumberPicker) date.findViewById(yearId);
            setNumberPickerTextColor(yearPicker, getResources().getColor(R.color.fgColor));
        }

        // Only the date fields change; the hour and minute stay at the current UTC time of day.
        now.set(Calendar.YEAR, y);
        now.set(Calendar.MONTH, m);
        now.set(Calendar.DAY_OF_MONTH, d);

        sunriseSunset = new SunriseSunset(latitude, longitude,
            now.getTime(), tz);

        sr.setText(String.format(getString(R.string.timeFormat), sdf.format(sunriseSunset.getSunrise())));
        ss.setText(String.format(getString(R.string.timeFormat), sdf.format(sunriseSunset.getSunset())));
        sr.setTypeface(null, Typeface.BOLD);
        ss.setTypeface(null, Typeface.BOLD);

        // A second calculation with the extra 96.0 argument gives another rise and set, which fill
        // the day and night fields.
        twilight = new SunriseSunset(latitude, longitude,
            now.getTime(), tz, 96.0);

        day.setText(String.format(getString(R.string.timeFormat), sdf.format(twilight.getSunrise())));
        day.setTypeface(null, Typeface.BOLD);
        night.setText(String.format(getString(R.string.timeFormat), sdf.format(twilight.getSunset())));
        night.setTypeface(null, Typeface.BOLD);

    }

    /**
     * Recolours one NumberPicker. At the first EditText child it sets the private
     * mSelectorWheelPaint colour through reflection and sets the text colour of the edit field
     * itself, then redraws and returns true. If reflection fails, the error is logged and the
     * search goes on with the next child. False means no child was recoloured.
     */
    private boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint mSelectorWheelPaint = (Paint) selectorWheelPaintField.get(numberPicker);
                    mSelectorWheelPaint.setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    Logger.notice(e);
                } catch (IllegalAccessException e) {
                    Logger.notice(e);
                } catch (IllegalArgumentException e) {
                    Logger.notice(e);
                }
            }
        }
        return false;
    }

}
