/*
 * Lets the user pick one day, from today up to 121 days ahead, and hands it back to the caller as
 * formatted text under the "mDate" extra. The result is set on every back press, whether it comes
 * from the toolbar, the system back key or a selection. A user who leaves without choosing
 * therefore returns today's date.
 */
package com.lannevan.indianrailapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.squareup.timessquare.CalendarPickerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerActivity extends AppCompatActivity {

    DateFormat formatDisplay;
    Toolbar mToolbar;
    String mDate;

    /**
     * setResult must come before super.onBackPressed, which finishes the activity and delivers
     * whatever result has been set by then.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("mDate", mDate);
        setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Date today = new Date();
        final Calendar nextYear = Calendar.getInstance();
        // The end bound for init is 121 days from now, despite the variable's name.
        nextYear.add(Calendar.DATE, 121);
        final CalendarPickerView calendarPickerView = findViewById(R.id.calendar);
        calendarPickerView.init(today, nextYear.getTime())
                .inMode(CalendarPickerView.SelectionMode.SINGLE)
                .withSelectedDate(today);

        formatDisplay = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault());

        Calendar cal = Calendar.getInstance();
        // The default result when nothing is picked is today in the same pattern: weekday name,
        // two-digit day, short month name and four-digit year.
        mDate = formatDisplay.format(cal.getTime());

        calendarPickerView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // The picked date is returned in the display pattern, whatever the device's locale.
                mDate = formatDisplay.format(date);
                onBackPressed();
            }

            @Override
            public void onDateUnselected(Date date) {

            }

        });

    }
}
