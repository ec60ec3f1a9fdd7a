/*
 * Launches the app through its launcher entry and checks the home grid: three columns and nine
 * tiles, each with its title, subtitle and image in a fixed order. For each tile it also checks
 * the screen the tile starts and the string extra it passes, read from actOpen or, when that is
 * absent, from destinationActi.
 */
package com.lannevan.indianrailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsNineTilesEachOpeningItsScreen() {
        // launch resolves the launcher intent from the package manager, so this also proves
        // MainActivity is the manifest's launcher screen.
        Activity home = Screens.launch();
        assertTrue(home instanceof MainActivity);
        RecyclerView grid = home.findViewById(R.id.mRecyclerView);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Tiles are bound only after layout, so the test waits until all nine child views exist
        // before reading them.
        Screens.waitFor(() -> grid.getChildCount() == 9);

        List<String> tiles = Arrays.asList(
                "PNR Status | Search PNR Status", "Running Status | Spot your Train", "Train | Between Station",
                "Train by | Name/Number", "Live Station | Train in next 12 hr", "Route | Find Train Route",
                "Platform | Number Locator", "Cancelled | Train List by Date", "Diverted | Train List by Date");
        List<Class<?>> screens = Arrays.asList(
                PNRListActivity.class, TrainNumberActivity.class, TrainBetweenFormActivity.class,
                TrainNumberActivity.class, StationLiveFormActivity.class, TrainNumberActivity.class,
                TrainNumberActivity.class, CancelledTrainActivity.class, DivertedTrainActivity.class);
        // Four tiles start TrainNumberActivity, and only this extra tells them apart. A null entry
        // means neither extra is set.
        List<String> extras = Arrays.asList(null, "loadRuningStatus", "yes", "pop", "yes", "loadRoute",
                "loadPlatform", null, null);
        for (int i = 0; i < 9; i++) {
            View tile = grid.getChildAt(i);
            assertEquals(tiles.get(i), Screens.text(tile));
            assertNotNull(((ImageView) tile.findViewById(R.id.imageView)).getDrawable());

            tile.performClick();
            // getNextStartedActivity also removes the intent it returns, so each tap's intent is
            // read apart from the one before it.
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), opened.getComponent().getClassName());
            String extra = opened.hasExtra("actOpen") ? opened.getStringExtra("actOpen")
                    : opened.getStringExtra("destinationActi");
            assertEquals(extras.get(i), extra);
        }
    }
}
