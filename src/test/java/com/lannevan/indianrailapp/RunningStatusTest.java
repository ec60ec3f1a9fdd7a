/*
 * Checks the running-status screen, reached by picking a train on home tile 1. The screen has a
 * spinner of run days that opens on today, a station list for the chosen day, and a top line that
 * names where the run has got to. A finished run shows its source, late and on-time stations, a
 * no-stop row and the destination, each in its colour; a future run marks every time as expected.
 * The third test covers a reload while the list scrolls, an offline day that empties the list, and
 * a broadcast sent after the screen is destroyed, which must leave the top line unchanged.
 */
package com.lannevan.indianrailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RunningStatusTest {

    @Test
    public void theDayBeforeYesterdaysRunHasReachedItsDestination() {
        // openTrain types 12156 into the tile's picker and starts whatever screen the first
        // suggestion opens.
        Activity status = Screens.openTrain(1, "12156");
        assertTrue(status instanceof RunningStatusActivity);
        Spinner days = status.findViewById(R.id.mSpinner);
        // The spinner opens on today's run, whose entry ends with (Today).
        assertTrue(days.getSelectedItem().toString().endsWith("(Today)"));
        RecyclerView list = status.findViewById(R.id.mRecyclerView);
        // Today's load of seven stations must finish before another day is picked.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);

        // Picking position 3 loads that day's run, whose top line reports the arrival at the
        // destination.
        pickDay(days, 3);
        // rows is called only for its wait: it returns once the list has child rows.
        Screens.rows(status, R.id.mRecyclerView);
        assertEquals("Train Reached Rani Kamlapati at 10:25", Screens.text(status.findViewById(R.id.crossed)));

        View source = Screens.row(list, 0);
        // The source row shows departure times and Source where the halt goes, and On Time is
        // coloured green.
        assertEquals("NZM | Hazrat Nizamuddin | On Time | Scheduled Departure | 22:30 | Actual Departure | 22:30 | Source",
                fields(source));
        assertEquals(color(status, R.color.colorGreen), ((TextView) source.findViewById(R.id.train_delay)).getCurrentTextColor());
        View mathura = Screens.row(list, 1);
        // Mathura is 20 minutes late (00:40 scheduled, 01:00 actual), so its actual time is red.
        assertEquals("MTJ | Mathura Junction | 20m late | Scheduled Arrival | 00:40 | Actual Arrival | 01:00 | 2m halt",
                fields(mathura));
        assertEquals(color(status, R.color.colorRed), ((TextView) mathura.findViewById(R.id.act_time)).getCurrentTextColor());
        // Row 3 is a station the train passes without stopping.
        assertEquals("No Stoppage", Screens.text(Screens.row(list, 3).findViewById(R.id.halt)));
        View end = Screens.row(list, 6);
        assertEquals("Destination", Screens.text(end.findViewById(R.id.halt)));
        // In this finished run the img marker shows on the destination row and stays hidden on
        // Mathura.
        assertEquals(View.VISIBLE, end.findViewById(R.id.img).getVisibility());
        assertEquals(View.GONE, mathura.findViewById(R.id.img).getVisibility());

        status.findViewById(R.id.mRoute).performClick();
        // The route button starts RouteActivity.
        assertTrue(Screens.next(status) instanceof RouteActivity);
    }

    @Test
    public void tomorrowsRunHasPassedNoStation() {
        Activity status = Screens.openTrain(1, "12002");
        RecyclerView list = status.findViewById(R.id.mRecyclerView);
        // Today's run of 12002 lists six stations.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        pickDay(status.findViewById(R.id.mSpinner), 0);
        // Tomorrow's run lists the same six stations.
        assertEquals(6, list.getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) {
            View row = Screens.row(list, i);
            // Nothing has happened yet on this run, so every row shows expected times, no marker,
            // and its line in the colordaysNo colour.
            assertTrue(Screens.text(row.findViewById(R.id.act_text)).startsWith("Expected"));
            assertEquals(View.GONE, row.findViewById(R.id.img).getVisibility());
            assertEquals(color(status, R.color.colordaysNo), ((ColorDrawable) row.findViewById(R.id.lineTv).getBackground()).getColor());
        }
    }

    @Test
    public void aReloadShowsNoEarlierDaysRowsAndAClosedScreenTakesNoRowMessages() {
        // Started directly with a trainNum extra in the form "number - name#route", and the
        // controller is kept so the screen can be destroyed later.
        Intent train = new Intent(RuntimeEnvironment.getApplication(), RunningStatusActivity.class)
                .putExtra("trainNum", "12156 - Bhopal Express#Hazrat Nizamuddin ➔ Rani Kamlapati");
        ActivityController<RunningStatusActivity> controller = Robolectric.buildActivity(RunningStatusActivity.class, train).setup();
        Activity status = controller.get();
        RecyclerView list = status.findViewById(R.id.mRecyclerView);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);

        Spinner days = status.findViewById(R.id.mSpinner);
        pickDay(days, 3);

        // scrolled while a tap on the top line reloads the day
        status.findViewById(R.id.crossed).performClick();
        // The scroll runs while the reload is loading; once the load ends, the list must still
        // hold exactly this day's seven rows.
        list.scrollBy(0, 3000);
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(7, list.getAdapter().getItemCount());

        Screens.offline(() -> {
            pickDay(days, 2);
            Screens.waitForOfflineToast();
        });
        // The failed load leaves an empty list instead of keeping the rows from position 3.
        assertEquals(0, list.getAdapter().getItemCount());

        // The top line is saved before the screen is destroyed, so the broadcast's effect can be
        // compared against it.
        String crossed = Screens.text(status.findViewById(R.id.crossed));
        controller.pause().stop().destroy();
        // A crossedTV broadcast with a crossed extra is the message that sets the top line. Sent
        // after destroy, it must change nothing, so the destroyed screen no longer listens for it.
        LocalBroadcastManager.getInstance(status).sendBroadcast(new Intent("crossedTV").putExtra("crossed", "Agra Cantt at 02:00"));
        // Lets any queued delivery run before the text is read.
        Screens.idle();
        assertEquals(crossed, Screens.text(status.findViewById(R.id.crossed)));
    }

    /**
     * Picks a day and waits until its load has ended. The top line keeps what an earlier day's
     * rows showed until a row of this day's run marks its current station.
     */
    private static void pickDay(Spinner days, int position) {
        days.setSelection(position);
        Screens.idle();
        // The progress dialog closing marks the end of the day's load.
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String fields(View row) {
        return Screens.fields(row, R.id.station_code, R.id.train_name, R.id.train_delay, R.id.sch_text, R.id.sch_time,
                R.id.act_text, R.id.act_time, R.id.halt);
    }

    /**
     * Turns a colour resource into the int that getCurrentTextColor and ColorDrawable.getColor
     * return.
     */
    private static int color(Activity activity, int id) {
        return ContextCompat.getColor(activity, id);
    }
}
