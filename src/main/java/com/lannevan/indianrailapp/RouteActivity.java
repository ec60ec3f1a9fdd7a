/*
 * Lists every stop of one train with its serial number, arrival, departure, distance and platform,
 * taken from an erail.in train-enquiry page. onCreate shows a spinner and sets the toolbar from
 * the "trainNum" extra, then getStoreData fetches and rewrites the timetable table on a worker
 * thread into sAllCode. loadAdapter, run on the UI thread, splits that text into one Model per row
 * in arrayList, which the adapter shares and parses cell by cell while binding. Each item also
 * draws a timeline segment whose outer ends are hidden at the first and last stop.
 */
package com.lannevan.indianrailapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RouteActivity extends AppCompatActivity {

    Toolbar mToolbar;
    RecyclerView mRecyclerView;
    ProgressDialog dialog;
    ArrayList<Model> arrayList = new ArrayList<>();
    ArrayList<Model> filtredList = new ArrayList<>();
    LinearLayoutManager manager;
    RecyclerViewAdapter adapter;
    String sAllCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading Train Route...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The extra is expected as "title#subtitle"; without a "#" the [1] lookup on the next line
        // throws.
        mToolbar.setTitle(getIntent().getStringExtra("trainNum").split("#")[0]);
        mToolbar.setSubtitle(getIntent().getStringExtra("trainNum").split("#")[1]);

        mRecyclerView = findViewById(R.id.mRecyclerView);
        adapter = new RecyclerViewAdapter(RouteActivity.this, arrayList);
        // A grid with one span lays the stops out as a single column.
        manager = new GridLayoutManager(this, 1);

        getStoreData();

    }

    @Override
    protected void onDestroy() {
        // The fetch may end after the screen has gone; its dialog goes with the screen.
        dialog.dismiss();
        super.onDestroy();
    }

    private void getStoreData() {
        // The Jsoup fetch blocks on the network, which Android does not allow on the main thread;
        // results return through runOnUiThread because views may only be touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Document doc;
                try {
                    // Only the text before the first space in the extra forms the URL, so for "A
                    // B#C" the page .../train-enquiry/A is fetched.
                    doc = Jsoup.connect("https://erail.in/train-enquiry/" + getIntent().getStringExtra("trainNum").split(" ")[0]).get();
                    // The class*= selector matches any table whose class attribute contains that
                    // string.
                    Elements div = doc.select("table[class*=\"table zebra DataTable\"]");
                    // Rows become comma-separated entries (original commas kept as "@@@"),
                    // cells get wrapped in <abbr title> and the header ends at the "##" marker
                    sAllCode = String.valueOf(div.select("tr").append("###")).
                            replace(",", "@@@").replace("###", ",").replace(" class=\"RL\"","").
                            replace("<td>","<td><abbr title=\"great\">").
                            replace("</td>","</abbr></td>").replace("<th>PF</th>,","##");

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // When the fetch threw, sAllCode is still null and there is nothing to list.
                RouteActivity.this.runOnUiThread(new Runnable() {
                    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
                    @Override
                    public void run() {
                        if (sAllCode == null) {
                            dialog.dismiss();
                            Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        } else {
                            loadAdapter();
                        }
                    }
                });
            }
        }).start();
    }

    public void loadAdapter() {
        // Clearing first means a second call replaces the rows instead of adding to them.
        arrayList.clear();
        filtredList.clear();
        // Everything up to and including the header cell "PF" is dropped by keeping only the text
        // after "##"; a page without the table has no marker and gives an empty list.
        sAllCode = sAllCode.contains("##") ? sAllCode.split("##")[1] : "";
        // Cell commas were escaped to "@@@" before each row marker became ",", so this split
        // breaks only between rows: a row "<td>1</td><td>1,2</td>###" arrives as "<td><abbr
        // title="great">1</abbr></td><td><abbr title="great">1@@@2</abbr></td>".
        List<String> rowList = new ArrayList<String>(Arrays.asList(sAllCode.split("\\s*,\\s*")));
        for (String row : rowList.toArray(new String[0])) {
            Model model = new Model(row);
            arrayList.add(model);
        }
        // The last piece holds only the final row's closing tag and no cells, so it is dropped;
        // split always returns at least one piece, so the list is never empty here.
        arrayList.remove(arrayList.size() - 1);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
        // The adapter holds arrayList itself, so the fill above shows once it is notified.
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * One table row's rewritten HTML, parsed into cells each time it is bound.
     */
    public static class Model {
        String mTrain;

        Model(String mTrain) {
            this.mTrain = mTrain;
        }

        String getmTrain() {
            return mTrain;
        }
    }

    public static class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
        Context mContext;



        private List<Model> modellist;

        RecyclerViewAdapter(Context mContext, List<Model> modellist) {
            this.mContext = mContext;
            this.modellist = modellist;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route, parent, false);
            return new MyViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final Model model = modellist.get(position);
            if (model != null) {
                try {
                    // Cells are the abbr-wrapped td elements in page order: 0 serial, 1 station, 2
                    // arrival, 3 departure, 4 distance, 5 platform. A row with fewer cells throws
                    // at the first missing index, leaving the later fields and the line visibility
                    // below as they were.
                    holder.mSlNum.setText(((Jsoup.parse(modellist.get(position).getmTrain())).select("abbr[title]")).get(0).text());
                    holder.mStation.setText(((Jsoup.parse(modellist.get(position).getmTrain())).select("abbr[title]")).get(1).text());
                    holder.mArrival.setText(((Jsoup.parse(modellist.get(position).getmTrain())).select("abbr[title]")).get(2).text());
                    holder.mDeparture.setText(((Jsoup.parse(modellist.get(position).getmTrain())).select("abbr[title]")).get(3).text());
                    holder.mDistance.setText(((Jsoup.parse(modellist.get(position).getmTrain())).select("abbr[title]")).get(4).text() + " km");
                    // Platform commas come back from "@@@", so "1@@@2" shows as "1,2".
                    holder.mPlatform.setText(((Jsoup.parse(modellist.get(position).getmTrain())).
                            select("abbr[title]")).get(5).text().replace("@@@",","));
                    // The first stop hides the segment before it and the last hides the one after
                    // it; with a single stop, position 0 takes the first branch, so only the start
                    // is hidden.
                    if (position==0){
                        holder.mLineStart.setVisibility(View.INVISIBLE);
                        holder.mLineEnd.setVisibility(View.VISIBLE);
                    }else if (position==getItemCount()-1){
                        holder.mLineStart.setVisibility(View.VISIBLE);
                        holder.mLineEnd.setVisibility(View.INVISIBLE);
                    }else {
                        holder.mLineStart.setVisibility(View.VISIBLE);
                        holder.mLineEnd.setVisibility(View.VISIBLE);
                    }
                    // INVISIBLE rather than GONE keeps the platform view's space in the layout
                    // when the cell is empty.
                    if (holder.mPlatform.getText().toString().isEmpty()) {
                        holder.mPlatform.setVisibility(View.INVISIBLE);
                    }else {
                        holder.mPlatform.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // position is fixed at bind time, and the toast shows that index.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, String.valueOf(position), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return modellist.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * mLineStart and mLineEnd serve only as the timeline's segments; the adapter changes
             * nothing on them but their visibility.
             */
            TextView mSlNum, mStation, mArrival, mDeparture, mDistance, mPlatform, mLineStart,mLineEnd;

            MyViewHolder(View itemView) {
                super(itemView);
                mSlNum = itemView.findViewById(R.id.sl_no);
                mStation = itemView.findViewById(R.id.station);
                mArrival = itemView.findViewById(R.id.arrival);
                mDeparture = itemView.findViewById(R.id.departure);
                mDistance = itemView.findViewById(R.id.distance);
                mPlatform =  itemView.findViewById(R.id.platform);
                mLineStart = itemView.findViewById(R.id.lineStart);
                mLineEnd = itemView.findViewById(R.id.lineEnd);
            }
        }
    }
}
