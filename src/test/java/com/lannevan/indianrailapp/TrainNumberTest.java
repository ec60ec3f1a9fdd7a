/*
 * Robolectric tests for the app's train-number screens, driven through the Screens helper: a home
 * tile is opened with a typed train query, and the resulting screen is checked. The expected
 * strings come from the fixed train data the app receives in these tests. Route tiles, platform
 * tiles, the popup's two buttons, offline handling, autocomplete filtering and the list of recent
 * picks are each covered. Tests that need no network state assert both the screen class reached
 * and its rendered rows.
 */
package com.lannevan.indianrailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrainNumberTest {

    @Test
    public void routeListsTheStopsOfThePickedTrain() {
        // Tile 5 with a train number must land on RouteActivity; tile 6 in the next test lands on
        // PlatformNumActivity.
        Activity route = Screens.openTrain(5, "12002");
        assertTrue(route instanceof RouteActivity);
        Toolbar toolbar = route.findViewById(R.id.toolbar);
        // The title joins number and name with " - "; the subtitle joins source and destination
        // with "➔".
        assertEquals("12002 - Bhopal Shatabdi", toolbar.getTitle());
        assertEquals("New Delhi ➔ Rani Kamlapati", toolbar.getSubtitle());
        List<String> rows = Screens.rows(route, R.id.mRecyclerView);
        assertEquals(6, rows.size());
        // The source stop has no arrival, so it shows "-", and its distance is 0 km.
        assertEquals("1 | New Delhi (NDLS) | - | 06:00 | 0 km | 1", rows.get(0));
        assertEquals("2 | Agra Cantt (AGC) | 07:55 | 08:00 | 195 km | 1,2", rows.get(1));
    }

    @Test
    public void platformListsEachStopWithItsPlatforms() {
        // A lowercase part of the name is enough to reach the Gatimaan train.
        Activity platform = Screens.openTrain(6, "gatimaan");
        assertTrue(platform instanceof PlatformNumActivity);
        // The same platforms "1,2" that the route list shows appear here as "1 / 2". A stop
        // without platforms shows "N/A", and the terminus has no departure.
        assertEquals(Arrays.asList(
                "Hazrat Nizamuddin (NZM) | Arr | Dep Time : - | 12:10 | 5",
                "Agra Cantt (AGC) | Arr | Dep Time : 13:55 | 14:00 | 1 / 2",
                "Gwalior Junction (GWL) | Arr | Dep Time : 15:10 | 15:13 | 2",
                "Virangana Lakshmibai Jhansi (VGLJ) | Arr | Dep Time : 16:25 | - | N/A"),
                Screens.rows(platform, R.id.mRecyclerView));
    }

    @Test
    public void offlineRouteAndPlatformSayIt() {
        Screens.offline(() -> {
            for (int tile : new int[]{5, 6}) {
                Screens.openTrain(tile, "12002");
                Screens.waitForOfflineToast();
                // After the offline toast, the latest dialog must be closed, so no progress dialog
                // stays over the screen.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        });
    }

    @Test
    public void trainByNameShowsThePopupWhoseButtonsOpenRouteAndRunningStatus() {
        Activity popup = Screens.openTrain(3, "12301");
        assertEquals("12301 - Howrah Rajdhani Express", Screens.text(popup.findViewById(R.id.mTrainName)));
        assertEquals("Howrah Junction ➔ New Delhi", Screens.text(popup.findViewById(R.id.mTrainDetails)));

        popup.findViewById(R.id.popRoute).performClick();
        Activity route = Screens.next(popup);
        assertTrue(route instanceof RouteActivity);
        // Row 6 is the seventh and last stop. It has an arrival but no departure and lies 1450 km
        // from the source.
        assertEquals("7 | New Delhi (NDLS) | 10:05 | - | 1450 km | 14,15", Screens.rows(route, R.id.mRecyclerView).get(6));
        assertTrue(popup.isFinishing());

        // The first popup finished when Route was tapped, so a new one is started from the same
        // intent to test the status button.
        Activity again = Screens.start(popup.getIntent());
        again.findViewById(R.id.popStatus).performClick();
        assertTrue(Screens.next(again) instanceof RunningStatusActivity);
    }

    @Test
    public void popupButtonsToastWhenOffline() {
        // The extra packs "number - name#source ➔ destination", the same form the picker
        // suggestions use.
        Activity popup = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class)
                .putExtra("trainNum", "12002 - Bhopal Shatabdi#New Delhi ➔ Rani Kamlapati"));
        ConnectivityManager connectivity = popup.getSystemService(ConnectivityManager.class);
        // With no active network, each button must toast, start no activity and leave the popup
        // open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int button : new int[]{R.id.popRoute, R.id.popStatus}) {
            popup.findViewById(button).performClick();
            assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(popup).getNextStartedActivity());
            assertFalse(popup.isFinishing());
        }
    }

    @Test
    public void typingNarrowsTheTrainsAndAnEmptyBoxShowsThemAll() {
        Activity picker = Screens.openTile(5);
        AutoCompleteTextView box = picker.findViewById(R.id.actv);
        assertEquals(Collections.singletonList("12301 - Howrah Rajdhani Express#Howrah Junction ➔ New Delhi"),
                Screens.type(box, "123"));
        // "Bhopal" matches two trains, by name or by station. An empty box lists all five.
        assertEquals(2, Screens.type(box, "Bhopal").size());
        assertEquals(5, Screens.type(box, "").size());
    }

    @Test
    public void picksAreKeptNewestFirstWithoutRepeatsAcrossARestartUntilCleared() {
        Activity picker = Screens.openTile(5);
        Screens.pick(picker.findViewById(R.id.actv), "12002", 0);
        Screens.pick(picker.findViewById(R.id.actv), "12050", 0);
        // Picking 12002 again must move it to the front rather than add a second row, leaving two
        // entries.
        Screens.pick(picker.findViewById(R.id.actv), "12002", 0);

        // Restarting from the same intent checks that the picks outlive the activity.
        Activity restarted = Screens.start(picker.getIntent());
        ListView recent = restarted.findViewById(R.id.mListView);
        assertEquals(2, recent.getAdapter().getCount());
        assertEquals("12002 | BHOPAL SHATABDI | New Delhi ➔ Rani Kamlapati", Screens.text(recent.getAdapter().getView(0, null, recent)));
        assertEquals("12050 | GATIMAAN EXPRESS | Hazrat Nizamuddin ➔ Virangana Lakshmibai Jhansi", Screens.text(recent.getAdapter().getView(1, null, recent)));

        // Earlier started activities are dropped, so that Screens.next returns the one opened by
        // the click.
        shadowOf(restarted).clearNextStartedActivities();
        recent.performItemClick(null, 1, 1);
        Activity route = Screens.next(restarted);
        assertEquals("12050 - Gatimaan Express", ((Toolbar) route.findViewById(R.id.toolbar)).getTitle());

        Screens.tap(restarted, "Clear");
        assertEquals(View.GONE, recent.getVisibility());
        // A freshly started picker has no adapter at all, so clearing removed the stored picks and
        // did not only hide the list.
        assertNull(((ListView) Screens.start(picker.getIntent()).findViewById(R.id.mListView)).getAdapter());
    }
}
