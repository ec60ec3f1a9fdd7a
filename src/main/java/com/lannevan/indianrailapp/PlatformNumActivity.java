/*
 * Shows, for one train, each stop's arrival and departure times and its platform, taken from an
 * erail.in train-enquiry page. onCreate shows a blocking spinner, sets the toolbar from the
 * "trainNum" extra and calls getStoreData, which downloads and rewrites the timetable HTML on a
 * worker thread into sAllCode. On the UI thread, loadAdapter splits that text into one Model per
 * table row in arrayList, the same list the adapter reads, and the adapter pulls cells out of each
 * row's HTML as it binds. The spinner is dismissed on failure, after loading, or when the screen
 * is destroyed.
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

public class PlatformNumActivity extends AppCompatActivity {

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
        setContentView(R.layout.activity_platform_num);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading Platform Number...");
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
        adapter = new RecyclerViewAdapter(PlatformNumActivity.this, arrayList);
        // With one span the grid is a single column, and since GridLayoutManager is a
        // LinearLayoutManager it fits the field's type.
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
        // Jsoup's get() blocks on the network, which Android does not allow on the main thread, so
        // the fetch runs on its own thread and hands back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Document doc;
                try {
                    // Only the first space-separated token of the extra goes into the URL: for "A
                    // B#C" the page fetched is .../train-enquiry/A.
                    doc = Jsoup.connect("https://erail.in/train-enquiry/" + getIntent().getStringExtra("trainNum").split(" ")[0]).get();
                    // The class*= selector matches every table whose class attribute contains that
                    // text.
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
                // When the fetch failed, sAllCode is still null and there is nothing to list.
                PlatformNumActivity.this.runOnUiThread(new Runnable() {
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
        // Clearing first means a repeat call replaces the rows instead of adding to those already
        // shown.
        arrayList.clear();
        filtredList.clear();
        // Keeps only the text after the "##" header marker; a page without the table has no marker
        // and gives an empty list.
        sAllCode = sAllCode.contains("##") ? sAllCode.split("##")[1] : "";
        // Cell commas were turned into "@@@" before each row marker became ",", so this split
        // breaks only between rows; a cell "1,2" arrives here as "1@@@2". Should a second "##"
        // marker occur, only the rows before it are kept.
        List<String> rowList = new ArrayList<String>(Arrays.asList(sAllCode.split("\\s*,\\s*")));
        for (String row : rowList.toArray(new String[0])) {
            Model model = new Model(row);
            arrayList.add(model);
        }
        // Each "###" sat at the end of its row, so the last piece holds only the final row's
        // closing tag and no cells. split always returns at least one piece, even for "", so this
        // never removes from an empty list.
        arrayList.remove(arrayList.size() - 1);
        mRecyclerView.setLayoutManager(manager);
        // The adapter holds arrayList itself, so filling it in place and notifying is enough to
        // redraw.
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * One table row's rewritten HTML; its cells are parsed out only when the row is bound.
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

        private List<PlatformNumActivity.Model> modellist;

        RecyclerViewAdapter(Context mContext, List<PlatformNumActivity.Model> modellist) {
            this.mContext = mContext;
            this.modellist = modellist;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_platform_num, parent, false);
            return new MyViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final PlatformNumActivity.Model model = modellist.get(position);
            if (model != null) {
                try {
                    // A row with fewer cells throws below, so a reused row is cleared first.
                    holder.mStation.setText("");
                    holder.mTime.setText("");
                    holder.mPlatform.setText("");
                    // Cells are the abbr-wrapped td elements in page order: index 1 goes to
                    // mStation, 2 and 3 are the times, 5 the platform. Each line reparses the row,
                    // and a row with fewer than six cells throws at the first missing index.
                    holder.mStation.setText(((Jsoup.parse(modellist.get(position).getmTrain())).select("abbr[title]")).get(1).text());
                    holder.mTime.setText("Arr | Dep Time : " + ((Jsoup.parse(modellist.get(position).getmTrain())).select("abbr[title]")).get(2).text() +
                            " | " + ((Jsoup.parse(modellist.get(position).getmTrain())).select("abbr[title]")).get(3).text());
                    // Platform commas come back from "@@@", so "1@@@2" shows as "1 / 2".
                    holder.mPlatform.setText(((Jsoup.parse(modellist.get(position).getmTrain())).
                            select("abbr[title]")).get(5).text().replace("@@@"," / "));
                    // An empty platform cell shows "N/A" rather than a blank.
                    if (holder.mPlatform.getText().toString().isEmpty()) {
                        holder.mPlatform.setText("N/A");
                    }else {
                        holder.mPlatform.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // position is captured at bind time, so the toast shows the index the row had then.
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
            TextView mStation, mTime, mPlatform;

            MyViewHolder(View itemView) {
                super(itemView);
                mStation = itemView.findViewById(R.id.station);
                mTime = itemView.findViewById(R.id.time);
                mPlatform = itemView.findViewById(R.id.platform);
            }
        }
    }
}
