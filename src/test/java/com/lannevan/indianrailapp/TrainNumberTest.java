package com.lannevan.indianrailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.AutoCompleteTextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainNumberTest {

    @Test
    public void routeListsTheStopsOfThePickedTrain() {
        Activity picker = Screens.openTile(5);
        Screens.pick(picker.findViewById(R.id.actv), "12002", 0);
        Activity route = Screens.next(picker);
        assertTrue(route instanceof RouteActivity);
        Toolbar toolbar = route.findViewById(R.id.toolbar);
        assertEquals("12002 - Bhopal Shatabdi", toolbar.getTitle());
        assertEquals("New Delhi ➔ Rani Kamlapati", toolbar.getSubtitle());
        List<String> rows = Screens.rows(route, R.id.mRecyclerView);
        assertEquals(6, rows.size());
        assertEquals("1 | New Delhi (NDLS) | - | 06:00 | 0 km | 1", rows.get(0));
        assertEquals("2 | Agra Cantt (AGC) | 07:55 | 08:00 | 195 km | 1,2", rows.get(1));
    }
}
