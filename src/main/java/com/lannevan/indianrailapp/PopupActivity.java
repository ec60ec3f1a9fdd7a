/*
 * Shows a train's name and details in a dimmed, centred window that covers only part of the
 * screen. Both buttons first check connectivity and show a toast when there is none. Otherwise
 * they open RouteActivity or RunningStatusActivity with the same "trainNum" extra and close the
 * popup.
 */
package com.lannevan.indianrailapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class PopupActivity extends Activity {


    TextView mTrainName,mTrainDetails;
    Button mRoute,mRunningStatus;
    InternetConnectionCheck icc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        icc = new InternetConnectionCheck(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The window takes 94% of the screen width and 40% of its height; on a 1080×1920 display
        // that is 1015×768 pixels once the int cast truncates.
        getWindow().setLayout((int)(width*.94), (int)(height*.4));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.x=0;
        params.y=0;
        getWindow().setAttributes(params);
        // Removing the default window background leaves only the layout itself drawn.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams windowParam = getWindow().getAttributes();
        // With dimAmount 0.7, what lies behind the popup is dimmed to 70%; the value only takes
        // effect because FLAG_DIM_BEHIND is also set.
        windowParam.dimAmount = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(windowParam);

        mTrainName = findViewById(R.id.mTrainName);
        mTrainDetails = findViewById(R.id.mTrainDetails);
        mRoute = findViewById(R.id.popRoute);
        mRunningStatus = findViewById(R.id.popStatus);

        // The extra must contain "#": the text before it is the name and the text after it the
        // details.
        mTrainName.setText(getIntent().getStringExtra("trainNum").split("#")[0]);
        mTrainDetails.setText(getIntent().getStringExtra("trainNum").split("#")[1]);

        mRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (icc.isNotConnected()){
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }else {
                    Intent i = new Intent(PopupActivity.this,RouteActivity.class);
                    i.putExtra("trainNum",getIntent().getStringExtra("trainNum"));
                    startActivity(i);
                    // finish drops the popup, so Back from the opened screen skips it.
                    finish();
                }
            }
        });
        mRunningStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (icc.isNotConnected()){
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }else {
                    Intent i = new Intent(PopupActivity.this,RunningStatusActivity.class);
                    i.putExtra("trainNum",getIntent().getStringExtra("trainNum"));
                    startActivity(i);
                    finish();
                }
            }
        });

    }
}
