/*
 * Parses the PNR page HTML passed in the "allPNRData" extra and shows the journey and one row per
 * passenger. A worker thread selects text from the trip ticket section into string fields. The
 * passenger, booking and current status columns are each flattened into comma-separated strings. A
 * UI-thread callback then reformats the dates, fills the header views, splits the three strings
 * into aligned Model rows in arrayList, and attaches RecyclerViewAdapter. The string fields are
 * shared between the two threads, and the callback runs only after the worker has written them.
 */
package com.lannevan.indianrailapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PNRStatusActivity extends AppCompatActivity {
    //RecyclerView and their variables
    RecyclerView mRecyclerView;
    RecyclerViewAdapter adapter;
    /**
     * RecyclerViewAdapter holds this same list, so rows added in the callback show once the
     * adapter is notified.
     */
    ArrayList<Model> arrayList = new ArrayList<>();
    LinearLayoutManager manager;
    /**
     * These fields are written on the worker thread and read only in the UI callback it posts once
     * parsing ends.
     */
    String mPassenger, mBookingStatus, mCurrentStatus, sTrainName, sStartCode, sEndCode,
            sStartName, sEndName, sStartDate, sStartTime, sEndDate, sEndTime, sPNRNum, sClass;

    //TextViews
    TextView mStartCode, mEndCode, mStartName, mEndName, mStartDate, mEndDate, mPNRNum, mClass;
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pnr_status);
        // initialize textViews from xml
        mStartCode = findViewById(R.id.start_station_code);
        mEndCode = findViewById(R.id.end_station_code);
        mStartName = findViewById(R.id.start_station_name);
        mEndName = findViewById(R.id.end_station_name);
        mStartDate = findViewById(R.id.start_date);
        mEndDate = findViewById(R.id.end_date);
        mPNRNum = findViewById(R.id.pnrNum);
        mClass = findViewById(R.id.seatClass);

        // initialize toolbar items from xml
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initialize recycler view and their adapter and manager
        mRecyclerView = findViewById(R.id.mRecyclerView);
        adapter = new RecyclerViewAdapter(PNRStatusActivity.this, arrayList);
        // A grid with a span count of 1 lays the rows out as a single column.
        manager = new GridLayoutManager(this, 1);

        // call pnr status function
        getStoreData();
    }

    private void getStoreData() {
        // The list is emptied before parsing so that the callback's rows are the only ones shown.
        arrayList.clear();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The data comes from the intent extra set by the PNR list screen; no request
                    // is made here.
                    Document document = Jsoup.parse(getIntent().getStringExtra("allPNRData"));

                    // Every later selector searches only within the trip ticket section.
                    Elements elements = document.select("section[class*=tripTicket]");

                    // Each matched cell gets "###" appended, and its own commas become "@@@"
                    // before "###" turns into the separator. For example cells "A, B" and "C" give
                    // "A, B### C###", then "A@@@ B, C,", so the split later yields "A@@@ B" and
                    // "C".
                    mPassenger = elements.select("div[class*=col-md-4 col-sm-4 col-xs-7 pad0]").append("###").text().replace(",", "@@@").replace("###", ",");
                    // Drops the column heading with its separator, as it matches the same selector
                    // as the data cells, so each passenger lines up with the current statuses.
                    mPassenger = mPassenger.replaceAll("Passenger Details\\s*,\\s*", "");
                    mBookingStatus = elements.select("div[class*=col-md-3 col-sm-3 col-xs-5 pad0]").append("###").text().replace(",", "@@@").replace("###", ",");
                    mBookingStatus = mBookingStatus.replaceAll("Booking Status\\s*,\\s*", "");
                    // The current status spans are joined with the same marker scheme; no heading
                    // is removed from this column.
                    mCurrentStatus = elements.select("span[class*=width100 fl padB20 padT10]").append("###").text().replace(",", "@@@").replace("###", ",");
                    sTrainName = elements.select("span[class*=trainName]").text();
                    // Index 0 is the start station and 1 is the end. A page with fewer matches
                    // throws, which the catch below swallows and leaves later fields null, down to
                    // sEndTime.
                    sStartCode = elements.select("span[class*=locCode]").get(0).text();
                    sEndCode = elements.select("span[class*=locCode]").get(1).text();
                    // Station names are shortened by replacing "Junction" with "Jn".
                    sStartName = elements.select("span[class*=grey ico14 fl]").get(0).text().replace("Junction", "Jn");
                    sEndName = elements.select("span[class*=grey ico14 fl]").get(1).text().replace("Junction", "Jn");
                    // The formdetailTxt matches are read in page order: 0 is start date, 1 start
                    // time, 2 end date and 3 end time.
                    sStartDate = elements.select("span[class*=formdetailTxt]").get(0).text();
                    sEndDate = elements.select("span[class*=formdetailTxt]").get(2).text();

                    sStartTime = elements.select("span[class*=formdetailTxt]").get(1).text();
                    sEndTime = elements.select("span[class*=formdetailTxt]").get(3).text();

                    // text() joins every matching element, so several matches would end up in one
                    // string.
                    sPNRNum = elements.select("p[class*=fr width100 orange]").text();
                    sClass = elements.select("span[class*=ico16 fb]").text();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                PNRStatusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
                    public void run() {
                        // A page that could not be read whole is answered as the PNR list answers
                        // one without a booking.
                        if (sEndTime == null) {
                            Toast.makeText(getBaseContext(), "Invalid PNR", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // Dates arrive as day-month-year with dashes and are shown as weekday, day
                        // and short month; this format uses the default locale, while the output
                        // format uses the platform default.
                        DateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        try {
                            Date sSDate = f.parse(sStartDate);
                            Date sEDate = f.parse(sEndDate);

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM");
                            sStartDate = simpleDateFormat.format(sSDate);
                            sEndDate = simpleDateFormat.format(sEDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // put value into respective textview
                        mToolbar.setTitle(sTrainName);
                        mStartCode.setText(sStartCode);
                        mEndCode.setText(sEndCode);
                        mStartName.setText(sStartName);
                        mEndName.setText(sEndName);
                        mStartDate.setText(sStartDate + " at " + sStartTime);
                        mEndDate.setText(sEndDate + " at " + sEndTime);
                        mPNRNum.setText(sPNRNum);
                        mClass.setText(sClass);

                        // split the comma separated values into arrays
                        List<String> mPassengerList = new ArrayList<>(Arrays.asList(mPassenger.split("\\s*,\\s*")));
                        String[] passengerData = mPassengerList.toArray(new String[0]);
                        List<String> mBookingStatusList = new ArrayList<>(Arrays.asList(mBookingStatus.split("\\s*,\\s*")));
                        String[] bookingStatusData = mBookingStatusList.toArray(new String[0]);
                        List<String> mCurrentStatusList = new ArrayList<>(Arrays.asList(mCurrentStatus.split("\\s*,\\s*")));
                        String[] currentStatusData = mCurrentStatusList.toArray(new String[0]);

                        // put model class for set mstore data, with the page's commas put back
                        for (int i = 0; i < passengerData.length; i++) {
                            Model model = new Model(passengerData[i].replace("@@@", ","), bookingStatusData[i].replace("@@@", ","), currentStatusData[i].replace("@@@", ","));
                            arrayList.add(model);
                        }
                        // The layout manager and adapter are attached only after the rows exist,
                        // and notifyDataSetChanged then redraws with the full list.
                        mRecyclerView.setLayoutManager(manager);
                        mRecyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        thread.start();
    }

    //Model Class
    public static class Model {
        String mPassenger, mBookingStatus, mCurrentStatus;

        /**
         * One Model holds one passenger row: name, status at booking and current status.
         */
        Model(String mPassenger, String mBookingStatus, String mCurrentStatus) {
            this.mPassenger = mPassenger;
            this.mBookingStatus = mBookingStatus;
            this.mCurrentStatus = mCurrentStatus;
        }

        public String getmPassenger() {
            return mPassenger;
        }

        public void setmPassenger(String mPassenger) {
            this.mPassenger = mPassenger;
        }

        public String getmBookingStatus() {
            return mBookingStatus;
        }

        public void setmBookingStatus(String mBookingStatus) {
            this.mBookingStatus = mBookingStatus;
        }

        public String getmCurrentStatus() {
            return mCurrentStatus;
        }

        public void setmCurrentStatus(String mCurrentStatus) {
            this.mCurrentStatus = mCurrentStatus;
        }
    }


    // Recyclerview Adapter
    public static class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
        Context mContext;
        /**
         * This is the activity's own list, not a copy, so getItemCount follows its current size.
         */
        private List<Model> modellist;

        RecyclerViewAdapter(Context context, List<Model> modellist) {
            mContext = context;
            this.modellist = modellist;
        }

        @Override
        @NonNull
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflate the layout file
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pnr_status, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // get the model class by their model position
            Model model = modellist.get(position);
            if (model != null) {
                try {
                    //find the position wise data fromm model.
                    holder.mPassengerTV.setText(modellist.get(position).getmPassenger());
                    holder.mBookingStatus.setText(modellist.get(position).getmBookingStatus());
                    holder.mCurrentStatusTV.setText(modellist.get(position).getmCurrentStatus());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // setOnClickListener:
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show the clicked position
                    Toast.makeText(mContext, String.valueOf(position), Toast.LENGTH_SHORT).show();

                }
            });
        }

        @Override
        public int getItemCount() {
            // Return the size of the data
            return modellist.size();
        }
        // Set the TextViews
        class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * The views are looked up once per holder and reused each time RecyclerView binds a
             * new row into it.
             */
            TextView mPassengerTV, mBookingStatus, mCurrentStatusTV;

            // Grab all the views from the layout file
            MyViewHolder(View itemView) {
                super(itemView);
                mPassengerTV = itemView.findViewById(R.id.mPassenger);
                mBookingStatus = itemView.findViewById(R.id.mBookingStatus);
                mCurrentStatusTV = itemView.findViewById(R.id.mCurrentStatus);
            }
        }
    }
}
