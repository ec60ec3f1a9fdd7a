/*
 * Checks the two station forms, trains between stations on tile 2 and live station on tile 4, and
 * the results screens they open. A form gets each station from a picker screen and its date from a
 * calendar screen; the form starts these, they finish with a result, and the test hands that
 * result back through returnResult. The form then starts a results screen that lists trains and
 * can reopen the form with actOpen set to no, so a new search reloads the same results screen.
 * Tests cover validation and swap, a pick that survives recreation, offline searches, the station
 * filter and the picked date.
 */
package com.lannevan.indianrailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationFormsTest {

    @Test
    public void trainsBetweenStationsListsTheTrainsOfThePicksAndReloadsOnANewSearch() {
        // Tile 2 starts TrainBetweenFormActivity, in the home order that MainActivityTest checks.
        Activity form = Screens.openTile(2);
        // pickStation types into the picker and hands back its first suggestion; for "agra" that
        // is Agra Cantt, as the title below shows.
        pickStation(form, R.id.start, "agra");
        pickStation(form, R.id.end, "gwalior");
        Calendar travel = Calendar.getInstance();
        // The date is two days ahead, so it differs from the date the form starts with.
        travel.add(Calendar.DATE, 2);
        pickDate(form, travel.getTime());
        Screens.tap(form, "Find Trains");

        Activity trains = Screens.next(form);
        // The title joins the two station names with ➔ and puts the date in brackets as a short
        // weekday, the day and a short month.
        assertEquals("Agra Cantt ➔ Gwalior Junction [" + new SimpleDateFormat("EEE, dd MMM").format(travel.getTime()) + "]",
                Screens.text(trains.findViewById(R.id.title)));
        // Train names are upper case here, unlike the live list below, and every row lists all
        // seven weekdays.
        assertEquals(Arrays.asList(
                "12002 | BHOPAL SHATABDI | 1h 23m | Agra Cantt | 08:00 | Gwalior Junction | 09:23 | Mon | Tue | Wed | Thu | Fri | Sat | Sun",
                "12050 | GATIMAAN EXPRESS | 1h 10m | Agra Cantt | 14:00 | Gwalior Junction | 15:10 | Mon | Tue | Wed | Thu | Fri | Sat | Sun",
                "12156 | BHOPAL EXPRESS | 1h 55m | Agra Cantt | 02:00 | Gwalior Junction | 03:55 | Mon | Tue | Wed | Thu | Fri | Sat | Sun",
                "12280 | TAJ EXPRESS | 1h 40m | Agra Cantt | 20:00 | Gwalior Junction | 21:40 | Mon | Tue | Wed | Thu | Fri | Sat | Sun"),
                Screens.rows(trains, R.id.mRecyclerView));
        assertEquals("Total 4 Train available in this route", Screens.text(trains.findViewById(R.id.totalTrain)));
        View gatimaan = Screens.row(trains.findViewById(R.id.mRecyclerView), 1);
        // Each weekday label is coloured by whether the train runs that day: Gatimaan shows Friday
        // in colordaysNo and Saturday in colordaysYes.
        assertEquals(ContextCompat.getColor(trains, R.color.colordaysNo), ((TextView) gatimaan.findViewById(R.id.mFri)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(trains, R.color.colordaysYes), ((TextView) gatimaan.findViewById(R.id.mSat)).getCurrentTextColor());

        gatimaan.performClick();
        // Tapping a train starts a screen with trainNum in the form "number - name#from ➔ to", the
        // same shape RunningStatusTest starts its screen with.
        assertEquals("12050 - GATIMAAN EXPRESS#Agra Cantt ➔ Gwalior Junction",
                shadowOf(trains).getNextStartedActivity().getStringExtra("trainNum"));

        // showForm also checks that the reopened form carries actOpen set to no.
        Activity change = showForm(trains);
        pickStation(change, R.id.start, "nizamuddin");
        pickStation(change, R.id.end, "jhansi");
        Screens.tap(change, "Find Trains");
        // The new search goes back to the existing results screen, which reloads in place instead
        // of a new screen starting.
        Screens.returnResult(trains, change);
        // Waits on the count line, which changes only once the new search has loaded.
        Screens.waitFor(() -> Screens.text(trains.findViewById(R.id.totalTrain)).equals("Total 3 Train available in this route"));
        assertTrue(Screens.text(trains.findViewById(R.id.title)).startsWith("Hazrat Nizamuddin ➔ Virangana Lakshmibai Jhansi ["));
    }

    @Test
    public void theFormsAskForBothStationsApartAndSwapThem() {
        // Both forms share the same validation and the same swap.
        for (int tile : new int[]{2, 4}) {
            Activity form = Screens.openTile(tile);
            Screens.tap(form, "Find Trains");
            // Tapping with no source toasts and starts nothing.
            assertEquals("Please Select Source Station", ShadowToast.getTextOfLatestToast());
            pickStation(form, R.id.start, "agra");
            Screens.tap(form, "Find Trains");
            assertEquals("Please Select Destination Station", ShadowToast.getTextOfLatestToast());
            pickStation(form, R.id.end, "agra");
            // Picking the source station again as the destination is rejected at once with a
            // toast, before Find Trains is tapped.
            assertEquals("Same Source and Destination", ShadowToast.getTextOfLatestToast());
            // The rejected pick leaves the button's Destination label in place.
            assertEquals("Destination", ((Button) form.findViewById(R.id.end)).getText().toString());

            pickStation(form, R.id.end, "bhopal");
            // Swap exchanges the two buttons, whose labels show the station name and its code in
            // brackets.
            Screens.tap(form, "Swap");
            assertEquals("Bhopal Junction (BPL)", ((Button) form.findViewById(R.id.start)).getText().toString());
            assertEquals("Agra Cantt (AGC)", ((Button) form.findViewById(R.id.end)).getText().toString());

            // a rejected source is not what the next destination is checked against
            pickStation(form, R.id.start, "agra");
            // Bhopal as the destination now clashes with the kept source, Bhopal, so it is
            // rejected too and both buttons stay as they were after the swap.
            pickStation(form, R.id.end, "bhopal");
            assertEquals("Bhopal Junction (BPL)", ((Button) form.findViewById(R.id.start)).getText().toString());
            assertEquals("Agra Cantt (AGC)", ((Button) form.findViewById(R.id.end)).getText().toString());
        }
    }

    @Test
    public void aStationPickedWhileTheFormIsMadeAgainIsKept() {
        for (Class<? extends Activity> type : Arrays.asList(TrainBetweenFormActivity.class, StationLiveFormActivity.class)) {
            // The form is built by hand with actOpen set to yes, as a home tile passes it, so that
            // the controller can recreate it.
            ActivityController<? extends Activity> form = Robolectric.buildActivity(type,
                    new Intent(RuntimeEnvironment.getApplication(), type).putExtra("actOpen", "yes")).setup();
            form.get().findViewById(R.id.end).performClick();
            Activity picker = Screens.next(form.get());
            Screens.pick(picker.findViewById(R.id.actv), "gwalior", 0);
            // recreate destroys the form and builds a new instance before the picker's result
            // arrives.
            form.recreate();
            // The result is delivered to the recreated instance, which must still show the station
            // on its end button.
            Screens.returnResult(form.get(), picker);
            assertEquals("Gwalior Junction (GWL)", ((Button) form.get().findViewById(R.id.end)).getText().toString());
        }
    }

    @Test
    public void offlineTheListsSayItAndShowNoEarlierTrains() {
        for (int tile : new int[]{2, 4}) {
            Activity form = Screens.openTile(tile);
            pickStation(form, R.id.start, "agra");
            pickStation(form, R.id.end, "gwalior");
            // A one-element array lets the lambda store the results screen, since a lambda cannot
            // assign a local variable.
            Activity[] results = new Activity[1];
            Screens.offline(() -> {
                Screens.tap(form, "Find Trains");
                // The results screen starts inside offline, so its first fetch fails.
                results[0] = Screens.next(form);
                Screens.waitForOfflineToast();
            });
            RecyclerView list = results[0].findViewById(R.id.mRecyclerView);
            // A failed first load sets no adapter.
            assertNull(list.getAdapter());

            Activity change = showForm(results[0]);
            // Find Trains with the stations unchanged repeats the same search; delivered online,
            // it fills the list.
            Screens.tap(change, "Find Trains");
            Screens.returnResult(results[0], change);
            Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            Screens.offline(() -> {
                // The same result delivered offline must empty the list instead of keeping the
                // earlier trains.
                Screens.returnResult(results[0], change);
                Screens.waitForOfflineToast();
            });
            assertEquals(0, list.getAdapter().getItemCount());
            // The progress dialog must also be closed after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void liveStationListsTheTrainsLeavingInTheNextTwelveHours() {
        // Tile 4 starts the live station form.
        Activity form = Screens.openTile(4);
        pickStation(form, R.id.start, "agra");
        pickStation(form, R.id.end, "gwalior");
        Screens.tap(form, "Find Trains");

        Activity live = Screens.next(form);
        assertEquals("Agra Cantt ➔ Gwalior Junction", Screens.text(live.findViewById(R.id.title)));
        // Departures from Agra Cantt are six hours apart: any twelve hours see two of these.
        List<String> all = Arrays.asList(
                "12002 | Bhopal Shatabdi | 1 hr 23 min | Agra Cantt | 08:00 | Gwalior Junction | 09:23 | No General Class",
                "12050 | Gatimaan Express | 1 hr 10 min | Agra Cantt | 14:00 | Gwalior Junction | 15:10 | No General Class",
                "12156 | Bhopal Express | 1 hr 55 min | Agra Cantt | 02:00 | Gwalior Junction | 03:55",
                "12280 | Taj Express | 1 hr 40 min | Agra Cantt | 20:00 | Gwalior Junction | 21:40");
        // Which two trains appear depends on the time the test runs, so the rows are only checked
        // to be two of the four.
        List<String> rows = Screens.rows(live, R.id.mRecyclerView);
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), all.containsAll(rows));
        assertEquals("Total 2 Train available in next 12 hour", Screens.text(live.findViewById(R.id.totalTrain)));

        RecyclerView list = live.findViewById(R.id.mRecyclerView);
        Screens.row(list, 0).performClick();
        // Builds the expected extra from the first row's number and name, since which train comes
        // first depends on the time.
        String picked = rows.get(0).split(" \\| ")[0] + " - " + rows.get(0).split(" \\| ")[1] + "#Agra Cantt ➔ Gwalior Junction";
        assertEquals(picked, shadowOf(live).getNextStartedActivity().getStringExtra("trainNum"));

        Activity change = showForm(live);
        // Swap on the reopened form reverses the route, and the reversed route lists no train in
        // the next twelve hours.
        Screens.tap(change, "Swap");
        Screens.tap(change, "Find Trains");
        Screens.returnResult(live, change);
        Screens.waitFor(() -> Screens.text(live.findViewById(R.id.totalTrain)).equals("Total 0 Train available in next 12 hour"));
        assertEquals("Gwalior Junction ➔ Agra Cantt", Screens.text(live.findViewById(R.id.title)));
    }

    @Test
    public void typingNarrowsTheStationsAndAnEmptyBoxShowsThemAll() {
        // The station picker is started on its own, using the launched home screen as its context.
        Activity picker = Screens.start(new Intent(Screens.launch(), TrainNameActivity.class));
        // "ag" also matches Prayagraj in the middle of the name, so the filter is not limited to
        // the start of a name; entries read back as name#code.
        assertEquals(Arrays.asList("Agra Cantt#AGC", "Prayagraj Junction#PRYJ"), Screens.type(picker.findViewById(R.id.actv), "ag"));
        // An empty box shows all fourteen stations.
        assertEquals(14, Screens.type(picker.findViewById(R.id.actv), "").size());
    }

    @Test
    public void aPickedDateComesBackAsPicked() {
        Activity form = Screens.openTile(2);
        Calendar travel = Calendar.getInstance();
        travel.add(Calendar.DATE, 1);
        pickDate(form, travel.getTime());
        // The date button shows the picked day as the full weekday, two-digit day, short month and
        // year.
        assertEquals(new SimpleDateFormat("EEEE, dd MMM yyyy").format(travel.getTime()),
                ((Button) form.findViewById(R.id.date)).getText().toString());
    }

    /** Taps a form's station button, picks the first station the typed text gives, and returns. */
    private static void pickStation(Activity form, int button, String typed) {
        // Tapping a station button starts the picker screen for that field.
        form.findViewById(button).performClick();
        Activity picker = Screens.next(form);
        Screens.pick(picker.findViewById(R.id.actv), typed, 0);
        // Picking a suggestion finishes the picker, whose result returnResult then hands to the
        // form.
        assertTrue(picker.isFinishing());
        Screens.returnResult(form, picker);
    }

    /** Opens the date picker from the form, taps the day's cell and hands the date back. */
    private static void pickDate(Activity form, Date day) {
        // The date button is tapped by its current label, because tap finds views by their text.
        Screens.tap(form, ((Button) form.findViewById(R.id.date)).getText().toString());
        Activity picker = Screens.next(form);
        CalendarPickerView calendar = picker.findViewById(R.id.calendar);
        Calendar month = Calendar.getInstance();
        int months = 0;
        // Counts the months from the current month to the target's month; for example, a date next
        // month gives 1. The day must fall in this month or later.
        while (!new SimpleDateFormat("yyyyMM").format(month.getTime()).equals(new SimpleDateFormat("yyyyMM").format(day))) {
            month.add(Calendar.MONTH, 1);
            months++;
        }
        // setSelection scrolls the calendar to that month so that its cells are laid out.
        calendar.setSelection(months);
        Screens.idle();
        // cell finds the target day's clickable cell in the calendar's view tree.
        cell(calendar, new SimpleDateFormat("yyyyMMdd").format(day)).performClick();
        assertTrue(picker.isFinishing());
        Screens.returnResult(form, picker);
    }

    private static View cell(View view, String day) {
        if (view instanceof CalendarCellView && view.getTag() != null) {
            try {
                // Each cell's tag carries its date, which is read by calling getDate through
                // reflection.
                Method date = view.getTag().getClass().getMethod("getDate");
                date.setAccessible(true);
                if (new SimpleDateFormat("yyyyMMdd").format((Date) date.invoke(view.getTag())).equals(day)
                        && view.isClickable()) {
                    return view;
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // A depth-first search through the children; it returns null when no cell matches, and
        // then performClick at the caller throws.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cell(((ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the results screen's form button; the form it opens for a new search. */
    private static Activity showForm(Activity results) {
        // The results screen's Modify button opens the form again.
        Screens.tap(results, "Modify");
        Activity change = Screens.next(results);
        // actOpen set to no marks a form opened from a results screen for a new search.
        assertEquals("no", change.getIntent().getStringExtra("actOpen"));
        return change;
    }
}
