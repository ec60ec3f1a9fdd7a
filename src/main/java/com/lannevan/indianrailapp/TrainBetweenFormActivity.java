/*
 * Collects a source station, a destination and a travel date for the trains-between search and
 * hands them on. Station picks go through TrainNameActivity under request 1, with the same
 * store-and-reload cycle as the station-live form but under this form's own preference keys. The
 * date button starts at today and can be changed through DatePickerActivity under request 4.
 * showTrain first converts the shown date into the address and title formats, then checks both
 * station codes; sendData then either opens TrainBetweenStationActivity or returns the address and
 * title, as the 'actOpen' extra decides.
 */
package com.lannevan.indianrailapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TrainBetweenFormActivity extends Activity {

    String mMainUrl;
    /**
     * Station codes, the part after '#'; they stay null until loadData meets a real pick.
     */
    String mStartST;
    String mEndST;
    String mStartEnd;

    Button mDate;
    /**
     * The date in dd-MM-yyyy for the address, and its short form for the title; only dateChange
     * sets them.
     */
    String mDateST;
    String mDateTitle;
    DateFormat formatDate;
    DateFormat formatDisplay;
    DateFormat formatTitle;

    /**
     * Candidate values for the same-station check, compared as whole 'name#code' strings.
     */
    String mStartSTSame;
    String mEndSTSame;

    String ActOpen;

    String mSwapStart;
    String mSwapEnd;

    String mTitleSend;

    Button mStart;
    Button mEnd;

    private String getFormStart;
    private String getFormEnd;

    /**
     * The station-live form uses the same file name with other keys, so the two forms keep
     * separate picks.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String FORMSTART = "formstart";
    public static final String FORMEND = "formend";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_between_form);

        // The window fills the display, is anchored at the top over a transparent background, and
        // dims the screen behind by 0.33.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        getWindow().setLayout(width, height);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams windowParam = getWindow().getAttributes();
        windowParam.dimAmount = 0.33f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(windowParam);

        mStart = findViewById(R.id.start);
        mEnd = findViewById(R.id.end);
        mDate = findViewById(R.id.date);

        ActOpen = getIntent().getStringExtra("actOpen");
        // Which button opened the station picker, also when this screen was made again meanwhile.
        if (savedInstanceState != null) {
            mStartEnd = savedInstanceState.getString("mStartEnd");
        }

        // Three patterns for one date: address, button text and title. Only the button text is
        // kept between steps; the other two forms are derived from it.
        formatDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        formatDisplay = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault());
        formatTitle = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());

        final Calendar c = Calendar.getInstance();
        // Starts at the current day, in the display pattern.
        mDate.setText(formatDisplay.format(c.getTime()));

        final Intent intent = new Intent(this, TrainNameActivity.class);

        mStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStartEnd = "start";
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_up, R.anim.stay);
            }
        });

        mEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStartEnd = "end";
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_up, R.anim.stay);
            }
        });

        loadData();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mStartEnd", mStartEnd);
    }

    public void showCalender(View view) {

        Intent intent = new Intent(this, DatePickerActivity.class);
        startActivityForResult(intent, 4);
        overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }

    public void showTrain(View view) {

        // Runs before the checks so the address and title use the date shown on the button right
        // now.
        dateChange();

        if (mStartST == null) {
            Toast.makeText(getApplicationContext(), "Please Select Source Station", Toast.LENGTH_SHORT).show();
        } else if (mEndST == null) {
            Toast.makeText(getApplicationContext(), "Please Select Destination Station", Toast.LENGTH_SHORT).show();
        } else {
            sendData();
        }

    }

    public void sendData() {

        // The address joins the two station codes and the converted date.
        mMainUrl = "https://runningstatus.in/trains/" + mStartST + "-to-" + mEndST + "-on-" + mDateST + "-quota-GN";
        // The title adds the short date in brackets after 'name ➔ name'.
        mTitleSend = getFormStart.split("#")[0] + " ➔ " + getFormEnd.split("#")[0] +" ["+ mDateTitle +"]";
        // 'yes' starts a new list screen; other values return RESULT_OK with the same extras and
        // close this form.
        if (ActOpen.equals("yes")) {
            Intent intent = new Intent(this, TrainBetweenStationActivity.class);
            intent.putExtra("mMainUrl", mMainUrl);
            intent.putExtra("mTitleSend", mTitleSend);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up, R.anim.stay);
        } else {
            Intent intent = new Intent();
            intent.putExtra("mMainUrl", mMainUrl);
            intent.putExtra("mTitleSend", mTitleSend);
            setResult(RESULT_OK, intent);
            onBackPressed();
        }

    }

    public void dateChange() {
        try {
            // The button text is parsed with the display pattern, so text from the date picker
            // must use that pattern too. When parsing fails, mDateST and mDateTitle keep their
            // earlier values.
            Date newDate = formatDisplay.parse(mDate.getText().toString());
            mDateST = formatDate.format(newDate);
            mDateTitle = formatTitle.format(newDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void swapTrain(View view) {
        // Swaps only when both sides hold a real pick; saveData then reloads so the codes and
        // buttons follow.
        if(getFormStart.contains("#")&&getFormEnd.contains("#")){
            getFormStart = mSwapEnd;
            getFormEnd = mSwapStart;
            saveData();
        }
    }

    public void saveData() {

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(FORMSTART, getFormStart);
        editor.putString(FORMEND, getFormEnd);

        // apply writes to disk later, but the in-memory preferences change at once, so loadData
        // already reads the new values.
        editor.apply();

        loadData();

    }

    @SuppressLint("SetTextI18n")
    public void loadData() {

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        getFormStart = sharedPreferences.getString(FORMSTART, "Source Station");
        getFormEnd = sharedPreferences.getString(FORMEND, "Destination");

        // A stored 'Foo#ABC' shows as 'Foo (ABC)' and gives the code 'ABC'.
        if(getFormStart.contains("#")){
            mStart.setText(getFormStart.replace("#"," (")+")");
            mStartST = getFormStart.split("#")[1];
        }else mStart.setText(getFormStart);

        if(getFormEnd.contains("#")){
            mEnd.setText(getFormEnd.replace("#"," (")+")");
            mEndST = getFormEnd.split("#")[1];
        }else mEnd.setText(getFormEnd);

        mSwapStart = getFormStart;
        mSwapEnd = getFormEnd;

        // Resets both candidates to the stored values, so each new pick is compared with what is
        // actually saved.
        mStartSTSame = getFormStart;
        mEndSTSame = getFormEnd;

    }

    public void finishActivity(View view) {
        onBackPressed();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // mStartEnd, set by a button or restored from the saved state, decides which
                    // side the pick fills.
                    if (mStartEnd.equals("start")) {

                        // Keeps the picked value for the duplicate check; a rejected choice gives
                        // way to the kept source again, so later picks are compared with that.
                        mStartSTSame = data.getStringExtra("startEndText");


                        if (mStartSTSame.equals(mEndSTSame)) {
                            Toast.makeText(getApplicationContext(), "Same Source and Destination", Toast.LENGTH_SHORT).show();
                            mStartSTSame = getFormStart;
                        } else {

                            getFormStart = data.getStringExtra("startEndText");

                            saveData();
                        }

                    } else if (mStartEnd.equals("end")) {

                        mEndSTSame = data.getStringExtra("startEndText");


                        // Compared with the source candidate, which equals the saved source again
                        // after any rejected source pick.
                        if (mStartSTSame.equals(mEndSTSame)) {
                            Toast.makeText(getApplicationContext(), "Same Source and Destination", Toast.LENGTH_SHORT).show();
                            mEndSTSame = getFormEnd;
                        } else {

                            // Only an accepted pick is saved; saveData then reloads the buttons
                            // and the comparison fields.
                            getFormEnd = data.getStringExtra("startEndText");

                            saveData();
                        }
                    }
                }
                break;
            case 4:
                // No data when the date picker is closed without a choice
                if (data != null) {
                    // The picked text replaces the button text; it is converted only when
                    // showTrain calls dateChange.
                    mDate.setText(data.getStringExtra("mDate"));
                }
                break;
        }

    }
}
