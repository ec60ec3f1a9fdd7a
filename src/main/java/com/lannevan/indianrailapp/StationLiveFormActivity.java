/*
 * Lets the user pick a source and a destination station for the station-live search and hands the
 * choice on. Each button opens TrainNameActivity under request 1. onActivityResult rejects a pick
 * that equals the other side; otherwise saveData writes it to SharedPreferences, and loadData
 * reads both sides back to refresh the buttons, codes and comparison fields. Picks are stored as
 * 'name#code', and the placeholders have no '#', which is how a side counts as unset. showTrain
 * checks both codes, and sendData either opens StationLiveActivity or returns the choice,
 * depending on the 'actOpen' extra.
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

public class StationLiveFormActivity extends Activity {

    String mMainUrl;
    /**
     * Station codes, the part after '#'; they stay null until loadData meets a real pick.
     */
    String mStartST;
    String mEndST;
    String mStartEnd;

    /**
     * Candidate values for the same-station check, compared as whole 'name#code' strings.
     */
    String mStartSTSame;
    String mEndSTSame;

    String ActOpen;

    /**
     * Snapshots from the last loadData that swapTrain exchanges.
     */
    String mSwapStart;
    String mSwapEnd;

    String mTitleSend;

    Button mStart;
    Button mEnd;

    private String getFormStartl;
    private String getFormEndl;

    /**
     * The train-between form uses the same file name with other keys, so the two forms keep
     * separate picks.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String FORMSTARTL = "formstartl";
    public static final String FORMENDL = "formendl";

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
        setContentView(R.layout.activity_station_live_form);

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

        ActOpen = getIntent().getStringExtra("actOpen");

        // One intent serves both buttons; mStartEnd records which button opened the picker so
        // onActivityResult knows which field to fill, also when this screen was made again
        // meanwhile.
        if (savedInstanceState != null) {
            mStartEnd = savedInstanceState.getString("mStartEnd");
        }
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

    public void showTrain(View view) {
        // A code is null until loadData finds a '#', so this catches an unpicked station.
        if (mStartST == null) {
            Toast.makeText(getApplicationContext(), "Please Select Source Station", Toast.LENGTH_SHORT).show();
        } else if (mEndST == null) {
            Toast.makeText(getApplicationContext(), "Please Select Destination Station", Toast.LENGTH_SHORT).show();
        } else {
            sendData();
        }
    }

    public void sendData() {
        mMainUrl = "https://erail.in/station-live/" + mStartST + "/" + mEndST;
        // Builds the 'name ➔ name' title that StationLiveActivity splits on ' ➔ '.
        mTitleSend = getFormStartl.split("#")[0] + " ➔ " + getFormEndl.split("#")[0];
        // 'yes' starts a new list screen; other values return RESULT_OK with the same extras and
        // close this form.
        if (ActOpen.equals("yes")) {
            Intent intent = new Intent(this, StationLiveActivity.class);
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

    public void swapTrain(View view) {
        // Swaps only when both sides hold a real pick; saveData then reloads so the codes and
        // buttons follow.
        if(getFormStartl.contains("#")&&getFormEndl.contains("#")){
            getFormStartl = mSwapEnd;
            getFormEndl = mSwapStart;
            saveData();
        }
    }

    public void saveData() {

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(FORMSTARTL, getFormStartl);
        editor.putString(FORMENDL, getFormEndl);

        // apply writes to disk later, but the in-memory preferences change at once, so the
        // loadData below already reads the new values.
        editor.apply();

        loadData();

    }

    @SuppressLint("SetTextI18n")
    public void loadData() {

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // A stored 'Foo#ABC' shows as 'Foo (ABC)' and gives the code 'ABC'.
        getFormStartl = sharedPreferences.getString(FORMSTARTL, "Source Station");
        getFormEndl = sharedPreferences.getString(FORMENDL, "Destination");

        if(getFormStartl.contains("#")){
            mStart.setText(getFormStartl.replace("#"," (")+")");
            mStartST = getFormStartl.split("#")[1];
        }else mStart.setText(getFormStartl);

        if(getFormEndl.contains("#")){
            mEnd.setText(getFormEndl.replace("#"," (")+")");
            mEndST = getFormEndl.split("#")[1];
        }else mEnd.setText(getFormEndl);

        mSwapStart = getFormStartl;
        mSwapEnd = getFormEndl;

        // Resets both candidates to the stored values, so each new pick is compared with what is
        // actually saved.
        mStartSTSame = getFormStartl;
        mEndSTSame = getFormEndl;

    }

    public void finishActivity(View view) {
        onBackPressed();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // mStartEnd, set by a button or restored from the saved state, decides which side
                // the pick fills.
                if (mStartEnd.equals("start")) {

                    // The candidate is stored before the comparison; a rejected pick gives way to
                    // the kept source again, so later picks are compared with that.
                    mStartSTSame = data.getStringExtra("startEndText");


                    if (mStartSTSame.equals(mEndSTSame)) {
                        Toast.makeText(getApplicationContext(), "Same Source and Destination", Toast.LENGTH_SHORT).show();
                        mStartSTSame = getFormStartl;
                    } else {

                        getFormStartl = data.getStringExtra("startEndText");

                        saveData();
                    }

                } else if (mStartEnd.equals("end")) {

                    mEndSTSame = data.getStringExtra("startEndText");


                    // Compared with the source candidate, which equals the saved source again
                    // after any rejected source pick.
                    if (mStartSTSame.equals(mEndSTSame)) {
                        Toast.makeText(getApplicationContext(), "Same Source and Destination", Toast.LENGTH_SHORT).show();
                        mEndSTSame = getFormEndl;
                    } else {

                        // Only an accepted pick is saved; saveData then reloads the buttons and
                        // the comparison fields.
                        getFormEndl = data.getStringExtra("startEndText");

                        saveData();
                    }
                }
            }
        }
    }
}
