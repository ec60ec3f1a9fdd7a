/*
 * Shows a train's live running status for a day picked from a four-day spinner, by fetching a
 * status web page with Jsoup on a background thread and turning its station list items into rows.
 * getStoreData builds two comma-delimited strings from the page, one of whole station items and
 * one of station-name spans tagged with the train's current station code, and pairs them index by
 * index into Model objects that the nested adapter parses again when binding. When a bound row's
 * station code equals the current location, the adapter sends a local "crossedTV" broadcast, and
 * mMessageReceiver writes the crossed-station message into mCrossedTv using the prefix that
 * getStoreData left in mCReached. The spinner sets sDate, which each fetch reads; the worker
 * thread fills doc, mAllData, mDestination and mTrainAt before posting back to the main thread.
 */
package com.lannevan.indianrailapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class RunningStatusActivity extends AppCompatActivity {

    /**
     * The adapter keeps a reference to arrayList itself, so rows change only by clearing and
     * refilling this list and then notifying the adapter.
     */
    RecyclerViewAdapter adapter;
    ArrayList<Model> arrayList = new ArrayList<>();
    InternetConnectionCheck icc;
    RecyclerView mRecyclerView;
    LinearLayoutManager manager;
    Toolbar mToolbar;
    /**
     * mAllDate holds the spinner labels; the others hold results of the latest fetch: station
     * markup pieces, station-name spans with the current station spliced in, the current station
     * code, and the prefix the receiver puts before the crossed station.
     */
    String mAllData, mAllDate, mDestination, mTrainAt,mCReached;
    TextView mCrossedTv;
    private static final String[] conties = {"AAAAA", "BBBB", "CCCCC", "DDDD"};
    Document doc;
    ProgressDialog dialog;
    Button mRoute;
    /**
     * Day of the run to fetch, as yyyyMMdd, written by the spinner listener and read when each
     * fetch builds its query.
     */
    String sDate;
    Spinner mSpinner;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_status);

        icc = new InternetConnectionCheck(RunningStatusActivity.this);
        mCrossedTv = findViewById(R.id.crossed);
        mRoute = findViewById(R.id.mRoute);
        // df formats the date sent to the page, while sdf formats only the labels the user sees.
        final DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        final DateFormat sdf = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
        dialog = new ProgressDialog(RunningStatusActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading Running Status...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        Calendar mTomorrow = Calendar.getInstance();
        mTomorrow.add(Calendar.DATE, 1);
        Calendar mToday = Calendar.getInstance();
        Calendar mYesterday = Calendar.getInstance();
        mYesterday.add(Calendar.DATE, -1);
        Calendar mDayBeforeYester = Calendar.getInstance();
        mDayBeforeYester.add(Calendar.DATE, -2);

        // Four labels, tomorrow first, are joined with commas and split apart again; their order
        // must match the position checks in onItemSelected, where position 0 is tomorrow and
        // position 3 is two days ago.
        mAllDate = sdf.format(mTomorrow.getTime()) + "\n(Tomorrow)," + sdf.format(mToday.getTime()) + "\n(Today)," + sdf.format(mYesterday.getTime()) + "\n(Yesterday)," + sdf.format(mDayBeforeYester.getTime());
        List<String> dateAll = new ArrayList<>(Arrays.asList(mAllDate.split(",")));
        String[] stringArray = dateAll.toArray(new String[0]);
        mSpinner = findViewById(R.id.mSpinner);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stringArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(spinnerArrayAdapter); // Set Adapter to Spinner

        // Tapping the crossed-station text fetches the status again for the date already chosen.
        mCrossedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getStoreData();
            }
        });

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The trainNum extra must contain a '#': the part before it becomes the title and the part
        // after it the subtitle, so for "A B#C" the title is "A B" and the subtitle "C".
        mToolbar.setTitle(getIntent().getStringExtra("trainNum").split("#")[0]);
        mToolbar.setSubtitle(getIntent().getStringExtra("trainNum").split("#")[1]);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        adapter = new RecyclerViewAdapter(this, arrayList);
        // A one-column grid lays rows out as a plain vertical list; it is attached to the
        // RecyclerView only when a fetch returns station items.
        manager = new GridLayoutManager(this, 1);
        // The adapter sends "crossedTV" while binding the current station's row; this registration
        // is undone in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("crossedTV"));

        mRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The route screen is opened only when connected, and it receives the full
                // trainNum extra unchanged.
                if (icc.isNotConnected()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    Intent mRouteActivity = new Intent(RunningStatusActivity.this,RouteActivity.class);
                    mRouteActivity.putExtra("trainNum",getIntent().getStringExtra("trainNum"));
                    startActivity(mRouteActivity);
                }
            }
        });

        // Today is preselected; the spinner reports its selection to the listener once laid out,
        // and that call makes the first fetch.
        mSpinner.setSelection(1);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {                 //Spinner set event for change dates
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each position computes its day at selection time and stores it in sDate as
                // yyyyMMdd before fetching.
                if (position == 0) {
                    Calendar mTomorrow = Calendar.getInstance();
                    mTomorrow.add(Calendar.DATE, 1);
                    sDate = df.format(mTomorrow.getTime());
                } else if (position == 1) {
                    sDate = df.format(new Date());
                } else if (position == 2) {
                    Calendar mYesterday = Calendar.getInstance();
                    mYesterday.add(Calendar.DATE, -1);
                    sDate = df.format(mYesterday.getTime());
                } else if (position == 3) {
                    Calendar mDayBeforeYesterday = Calendar.getInstance();
                    mDayBeforeYesterday.add(Calendar.DATE, -2);
                    sDate = df.format(mDayBeforeYesterday.getTime());
                }
                getStoreData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The fetch may end after the screen has gone; its dialog and the row messages go with it.
        dialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void getStoreData() {                                                               // Method get HTML data and store in arraylist
        // The list is cleared before the new fetch starts, and the list view told, so it shows
        // no rows until the callback fills it again.
        arrayList.clear();
        adapter.notifyDataSetChanged();
        // The dialog stays up until the posted callback dismisses it, which it does on success, on
        // an empty page and on a failed connection.
        dialog.show();
        new Thread(new Runnable() {                                                           //Run the following code in background Thread
            @Override
            public void run() {
                try {
                    // The train number sent is the text before the first space of the extra, so "A
                    // B#C" queries train "A"; sDate fills the date parameter.
                    doc = Jsoup.connect("https://www.goibibo.com/trains/app/trainstatus/results/?train=" + getIntent().getStringExtra("trainNum").split(" ")[0] + "&station=&date=" + sDate).get();
                    // Each station item gets a "###" marker appended, commas already in the markup
                    // become "@@@", then the markers become commas, so n items give n+1
                    // comma-separated pieces. The later replacements tidy labels: "5m" halts
                    // become "5m halt", a zero-minute halt becomes "No Stoppage", a leading "0h "
                    // is dropped, and "on time" becomes "On Time", which the adapter checks for;
                    // the "m halt" step must run before the "0m halt" step.
                    mAllData = String.valueOf(doc.select("li[id]").append("###")).replace(",", "@@@").replace("###", ",").replace("m</span></p>"
                            ,"m halt</span></p>").replace(">0m halt<",">No Stoppage<").replace(">0h ",">").replace(">on time<",">On Time<");
                    // Station-name spans are joined with the same marker method, giving one piece
                    // per span plus a trailing piece.
                    mDestination = String.valueOf(doc.select("span[class*=fl ico16]").append("###")).replace(",", "@@@").replace("###", ",");
                    // Only the first word after "Train is at " is kept as the current station
                    // code; with no such span the text is empty and so is the code.
                    mTrainAt = doc.select("span[id*=last_location]").text().replace("Train is at ", "").split(" ")[0];
                } catch (IOException e) {
                    // No earlier day's run stands in for this one.
                    mAllData = null;
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {                                                  // Run the following code in MainThread
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        // After an IOException mAllData is null, and the list stays empty.
                        if (mAllData == null) {
                            Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        }
                        // This only runs when the page gave station items.
                        if (mAllData != null && mAllData.contains("<li id=")) {
                            // A fetch that ended before this one may have filled the list already.
                            arrayList.clear();
                            // Wrapping gives "##CODE#", which replaces " - " in every span, so
                            // "ABC - Alpha" with the train at XYZ becomes "ABC##XYZ#Alpha"; the
                            // adapter later reads XYZ back out of each row.
                            mTrainAt = "##" + mTrainAt + "#";
                            mDestination = mDestination.replace(" - ", mTrainAt);
                            // Splitting on commas with the whitespace around them gives one
                            // station item per piece, without the line breaks that separated the
                            // items.
                            List<String> myAllData = new ArrayList<>(Arrays.asList(mAllData.split("\\s*,\\s*")));        //Remove spaces before and after comma from string
                            List<String> myDestination = new ArrayList<>(Arrays.asList(mDestination.split("\\s*,\\s*")));
                            String[] stationArr = myAllData.toArray(new String[0]);                                     //Converts List to String stationArr[] for Stations Info
                            String[] destinationArr = myDestination.toArray(new String[0]);                             //Converts List to String destinationArr[] for other Info
                            // The loop is driven by stationArr, so destinationArr must have at least
                            // as many entries as stationArr; a shorter destinationArr throws
                            // ArrayIndexOutOfBoundsException on the UI thread.
                            for (int i = 0; i < stationArr.length; i++) {                                             //For implementation on 2 arraylist
                                Model model = new Model(stationArr[i], destinationArr[i]);
                                arrayList.add(model);
                            }
                            // The final piece holds only what followed the last marker, not a
                            // station, so it is dropped; n items give n+1 rows, leaving n.
                            arrayList.remove(arrayList.size() - 1);                                                 //Removing last item
                            int lastIndex = arrayList.size() - 1;
                            mRecyclerView.setLayoutManager(manager);                                                  // set Adapter to RecyclerView
                            mRecyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            // The last row's span text is "CODE - Name", so the part before " - "
                            // is the destination station code.
                            String s = Jsoup.parse(arrayList.get(lastIndex).getAlldata()).select("span[class*=fl ico16]").text();
                            String st[] = s.split(" - ");
                            String destination = st[0];
                            // The hashes added above are stripped so the bare current station code
                            // compares with the destination code.
                            if (mTrainAt.replace("#", "").equals(destination)) {
                                mCrossedTv.setVisibility(View.VISIBLE);
                                mCrossedTv.setText("Train Reached Destination");
                                // mCReached is set in this same main-thread run, before the
                                // adapter binds rows and sends its broadcast, so the receiver
                                // reads this prefix.
                                mCReached = "Train Reached ";
                            } else {
                                mCReached = "Crossed ";
                            }
                        }
                        // Reached on every path, so the dialog never stays up after a fetch,
                        // whatever its result.
                        dialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * One row: alldata is one station item's markup, and destination is the matching station-name
     * span with the current station code spliced in.
     */
    public static class Model {                                                                 // Model class

        String alldata, destination;

        Model(String alldata, String destination) {
            this.alldata = alldata;
            this.destination = destination;
        }

        String getAlldata() {
            return alldata;
        }

        String getDestination() {
            return destination;
        }
    }

    /**
     * Shows the prefix from the last fetch followed by the adapter's "Name at time", for example
     * "Crossed Alpha at 10:05"; it only writes text and never fetches.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {                       //Broadcast Receiver
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            mCrossedTv.setVisibility(View.VISIBLE);
            mCrossedTv.setText(mCReached+intent.getStringExtra("crossed"));
        }
    };

    /**
     * Binds each Model by parsing its markup again with Jsoup for every field; the list it shows
     * is the activity's own arrayList.
     */
    public static class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {    //RecyclerView with custom Adapter

        private List<Model> modellist;
        Context mContext;

        RecyclerViewAdapter(Context mContext, List<Model> modellist) {
            this.mContext = mContext;
            this.modellist = modellist;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {                                        // create view holder for associating views

            TextView mTrainName, mStationCode, mDelay, mActText, mActTime, mSchText, mSchTime, mHalt, mLineTv, mLineStart, mLineEnd, mHolderPosition;
            ImageView mImageView;

            MyViewHolder(View itemView) {
                super(itemView);
                mTrainName = itemView.findViewById(R.id.train_name);
                mStationCode = itemView.findViewById(R.id.station_code);
                mDelay = itemView.findViewById(R.id.train_delay);
                mActText = itemView.findViewById(R.id.act_text);
                mActTime = itemView.findViewById(R.id.act_time);
                mSchText = itemView.findViewById(R.id.sch_text);
                mSchTime = itemView.findViewById(R.id.sch_time);
                mHalt = itemView.findViewById(R.id.halt);
                mLineTv = itemView.findViewById(R.id.lineTv);
                mLineStart = itemView.findViewById(R.id.lineStart);
                mLineEnd = itemView.findViewById(R.id.lineEnd);
                mImageView = itemView.findViewById(R.id.img);
                mHolderPosition = itemView.findViewById(R.id.position);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int position) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_running_status, viewGroup, false);
            return new MyViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            if (modellist.get(position) != null) {
                try {
                    // The station span reads "CODE - Name", so index 1 gives the name shown here
                    // and index 0 the code shown below.
                    holder.mTrainName.setText(Jsoup.parse(modellist.get(position).getAlldata())
                            .select("span[class*=fl ico16]").text().split(" - ")[1]);

                    holder.mDelay.setText(Jsoup.parse(modellist.get(position).getAlldata())
                            .select("span[class*=fr ico14]").text());

                    // Within a station item the first "fl" and "fr txtRight" spans are the
                    // scheduled label and time, the second ones the actual label and time, and a
                    // third "fr txtRight" span holds the halt.
                    holder.mSchText.setText(Jsoup.parse(modellist.get(position).getAlldata())
                            .select("span[class=\"fl\"]").get(0).text());
                    holder.mSchTime.setText(Jsoup.parse(modellist.get(position).getAlldata())
                            .select("span[class=\"fr txtRight\"]").get(0).text());

                    holder.mActText.setText(Jsoup.parse(modellist.get(position).getAlldata())
                            .select("span[class=\"fl\"]").get(1).text());
                    holder.mActTime.setText(Jsoup.parse(modellist.get(position).getAlldata())
                            .select("span[class=\"fr txtRight\"]").get(1).text());

                    holder.mStationCode.setText(Jsoup.parse(modellist.get(position).getAlldata())
                            .select("span[class*=fl ico16]").text().split(" - ")[0]);

                    // Takes the text between "##" and the next "#", which is the train's current
                    // station code, the same for every row.
                    holder.mHolderPosition.setText(modellist.get(position).getDestination().split("##")[1].split("#")[0]);

                    // Every branch sets all three colours, so a recycled holder never keeps the
                    // colour of the row it showed before.
                    if (holder.mDelay.getText().toString().contains("late")) {                    //If any station is Late
                        holder.mDelay.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed));
                        holder.mActText.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed));
                        holder.mActTime.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed));
                    } else if (holder.mDelay.getText().toString().contains("On Time")) {           //If any station is On Time
                        holder.mDelay.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen));
                        holder.mActText.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen));
                        holder.mActTime.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen));
                    } else {
                        holder.mDelay.setTextColor(ContextCompat.getColor(mContext, R.color.colorNormal));
                        holder.mActText.setTextColor(ContextCompat.getColor(mContext, R.color.colorNormal));
                        holder.mActTime.setTextColor(ContextCompat.getColor(mContext, R.color.colorNormal));
                    }

                    // A station whose actual label contains "Actual" is treated as visited and
                    // gets the highlighted line.
                    if (holder.mActText.getText().toString().contains("Actual")) {                 //Filter visited station for HaltLayout Views
                        holder.mLineTv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                        holder.mLineTv.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    } else {
                        holder.mLineTv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colordaysNo));
                        holder.mLineTv.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack));
                    }

                    // Only the row whose station code equals the current station shows the marker
                    // image and sends the broadcast, with text such as "Alpha at 10:05" for the
                    // receiver to prefix.
                    if (holder.mHolderPosition.getText().toString().equals(holder.mStationCode.getText().toString())) { //Last Visited station
                        holder.mImageView.setVisibility(View.VISIBLE);
                        Intent intent = new Intent("crossedTV");  //For Sending BroadCast to RunningStatusActivity
                        holder.mLineTv.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));   //Last Visited Station
                        holder.mLineTv.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));

                        intent.putExtra("crossed", holder.mTrainName.getText().toString() + " at " + holder.mActTime.getText().toString());
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    } else {
                        holder.mImageView.setVisibility(View.GONE);
                    }

                    // The first row is marked Source and the last Destination, each with its own
                    // end of the line; middle rows show the halt text and neither end.
                    if (position == 0) {                                                          //Implement Source Station
                        holder.mHalt.setText("Source");
                        holder.mLineStart.setVisibility(View.VISIBLE);
                        holder.mLineEnd.setVisibility(View.GONE);
                    } else if (position == getItemCount() - 1) {                                   //Implement Destination Station
                        holder.mHalt.setText("Destination");
                        holder.mLineStart.setVisibility(View.GONE);
                        holder.mLineEnd.setVisibility(View.VISIBLE);
                    } else {                                                                      //Remaining stations halt
                        holder.mHalt.setText(Jsoup.parse(modellist.get(position).getAlldata())
                                .select("span[class=\"fr txtRight\"]").get(2).text());
                        holder.mLineStart.setVisibility(View.GONE);
                        holder.mLineEnd.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The click listener is set even when the row's model is null, and it only shows the
            // row position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {                   // Implement Click Listener for each element
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, String.valueOf(position), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows arrayList directly, so it is zero while a fetch is running, until
            // the callback refills the list.
            return modellist.size();
        }
    }
}
