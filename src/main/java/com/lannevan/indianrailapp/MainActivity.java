/*
 * Home screen that shows nine feature tiles in a three-column grid, built from four parallel
 * arrays, with click handlers that open the other screens. Several handlers open
 * TrainNumberActivity with a different "destinationActi" extra. Two open form screens with an
 * "actOpen" extra and a scene transition where the platform supports one.
 */
package com.lannevan.indianrailapp;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    Spinner mSpinner;
    RecyclerView mRecyclerView;
    RecyclerViewAdapter adapter;
    ArrayList<ModelHomeGrid> arrayList = new ArrayList<>();
    LinearLayoutManager manager;

    /**
     * title, subTitle, url and image are read at the same index in onCreate, so they must stay in
     * step. The loop runs up to title.length: if any other array is shorter than title, the loop
     * throws, and entries beyond title's length are ignored.
     */
    String[] title = {"PNR Status", "Running Status", "Train", "Train by", "Live Station", "Route", "Platform", "Cancelled", "Diverted"};
    String[] subTitle = {"Search PNR Status", "Spot your Train", "Between Station", "Name/Number", "Train in next 12 hr", "Find Train Route", "Number Locator", "Train List by Date", "Train List by Date"};
    String[] url = {"https://erail.in/pnr-status", "https://erail.in/train-running-status", "https://paytm.com/train-tickets/seat-availability", "https://erail.in/trains-between-stations", "https://erail.in/train-running-status", "https://erail.in/station-live", "https://erail.in/train-enquiry", "https://www.ixigo.com/trains/platform-locator", "https://erail.in/train-fare"};
    int[] image = {R.drawable.train_pnr_status, R.drawable.train_running_status, R.drawable.train_between_station, R.drawable.train_by_name, R.drawable.train_live_station, R.drawable.train_route, R.drawable.train_platform, R.drawable.train_cancelled, R.drawable.train_diverted};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        adapter = new RecyclerViewAdapter(MainActivity.this, arrayList);

        mRecyclerView = findViewById(R.id.mRecyclerView);

        // Three columns over nine tiles give three full rows.
        manager = new GridLayoutManager(this, 3);

        for (int i = 0; i < title.length; i++) {
            ModelHomeGrid model = new ModelHomeGrid(title[i], subTitle[i], url[i], image[i]);
            arrayList.add(model);
        }

        // The list is filled before the adapter is attached, so no change notification is needed.
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Each load method takes a View to match the signature of a click handler, and never uses it.
     */
    public void loadCancelledTrain(View view) {
        Intent iDiverted = new Intent(this, CancelledTrainActivity.class);
        startActivity(iDiverted);
    }

    public void loadDivertedTrain(View view) {
        Intent iDiverted = new Intent(this, DivertedTrainActivity.class);
        startActivity(iDiverted);
    }

    public void loadPNRStatus(View view) {
        Intent iPNR = new Intent(this, PNRListActivity.class);
        startActivity(iPNR);
    }

    /**
     * Route, running status, platform and plain train lookup all go through the same train number
     * screen. Only the "destinationActi" value tells them apart.
     */
    public void loadRoute(View view) {
        Intent iRoute = new Intent(this, TrainNumberActivity.class);
        iRoute.putExtra("destinationActi", "loadRoute");
        startActivity(iRoute);
    }

    public void loadRuningStatus(View view) {
        Intent iRouteRS = new Intent(this, TrainNumberActivity.class);
        iRouteRS.putExtra("destinationActi", "loadRuningStatus");
        startActivity(iRouteRS);
    }

    public void loadPlatform(View view) {
        Intent iRoutePlatform = new Intent(this, TrainNumberActivity.class);
        iRoutePlatform.putExtra("destinationActi", "loadPlatform");
        startActivity(iRoutePlatform);
    }

    public void loadTrainBetweenStaion(View view) {
        Intent iTrainBetweenStation = new Intent(this, TrainBetweenFormActivity.class);
        iTrainBetweenStation.putExtra("actOpen", "yes");
        // makeSceneTransitionAnimation exists only from API 21, so older devices get a plain
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(iTrainBetweenStation, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(iTrainBetweenStation);
        }
    }

    public void loadStationLive(View view) {
        Intent iStationLive = new Intent(this, StationLiveFormActivity.class);
        iStationLive.putExtra("actOpen", "yes");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(iStationLive, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(iStationLive);
        }
    }

    public void loadTrainNumber(View view) {
        Intent iTrainNumber = new Intent(this, TrainNumberActivity.class);
        iTrainNumber.putExtra("destinationActi", "pop");
        startActivity(iTrainNumber);
    }


}
