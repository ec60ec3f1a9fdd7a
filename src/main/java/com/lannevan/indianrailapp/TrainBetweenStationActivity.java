/*
 * Shows the trains that run between two stations by scraping an HTML page and listing one card per
 * train. The page address and heading arrive as intent extras, or from the form screen's result
 * after showForm. getStoreData downloads the page on a worker thread and flattens the matching
 * table rows into one comma-separated string in sAllCode. loadAdapter then splits that string into
 * Model entries on the UI thread. The adapter re-parses each entry's HTML when a card is bound,
 * reads fields by the position of its <small> elements, and opens PopupActivity with the train's
 * summary on a tap.
 */
package com.lannevan.indianrailapp;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

public class TrainBetweenStationActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    RecyclerViewAdapter adapter;
    LinearLayoutManager manager;
    /**
     * The adapter is built over this same list, so loadAdapter and the failure path clear and
     * refill it in place and then only notify the adapter.
     */
    ArrayList<Model> arrayList = new ArrayList<>();
    TextView mTitle, mTotalTrain;
    ProgressDialog dialog;
    /**
     * mMainUrl is the page to fetch and is replaced by each accepted form result; sAllCode holds
     * the flattened rows of the latest fetch, or null after an IOException.
     */
    String mMainUrl, sAllCode;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-down exit runs after the standard back handling has finished the screen.
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected void onCreate(final Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_train_between_station);

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading Train Between Station...");
        dialog.setIndeterminate(true);
        // This blocks only taps outside the spinner; the dialog stays up until one of the fetch
        // outcomes or onDestroy dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        mTitle = findViewById(R.id.title);
        mTotalTrain = findViewById(R.id.totalTrain);
        mTitle.setText(getIntent().getStringExtra("mTitleSend"));
        mRecyclerView = findViewById(R.id.mRecyclerView);
        adapter = new RecyclerViewAdapter(this, arrayList);
        // A one-column grid lays the cards out like a vertical list; it is attached to the
        // RecyclerView in loadAdapter, after a fetch succeeds.
        manager = new GridLayoutManager(this, 1);

        mMainUrl = getIntent().getStringExtra("mMainUrl");

        // The first fetch starts only once the dialog, views and adapter that its result updates
        // exist.
        getStoreData();
    }

    @Override
    protected void onDestroy() {
        // The fetch may end after the screen has gone; its dialog goes with the screen.
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Request code 2 is what onActivityResult checks; below API 21 the form is started for the
     * same result, without the transition.
     */
    public void showForm(View view) {
        Intent intent = new Intent(TrainBetweenStationActivity.this, TrainBetweenFormActivity.class);
        intent.putExtra("actOpen", "no");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivityForResult(intent, 2, ActivityOptions
                    .makeSceneTransitionAnimation(TrainBetweenStationActivity.this).toBundle());
        } else {
            startActivityForResult(intent, 2);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the form started by showForm is handled, and only when it reports RESULT_OK; a
        // cancelled form leaves the current title and list as they are.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                mTitle.setText(data.getStringExtra("mTitleSend"));
                mMainUrl = data.getStringExtra("mMainUrl");
                // Refetching shows the dialog again and hides the total until the new rows arrive.
                getStoreData();
            }
        }
    }

    public void finishActivity(View view) {
        // Going through onBackPressed gives this exit the same slide-down animation as the back
        // key.
        onBackPressed();
    }

    /**
     * Fetches on a worker thread and always hands back to the UI thread, even after an
     * IOException; in that case sAllCode is null and no earlier fetch's trains are shown.
     */
    private void getStoreData() {
        dialog.show();
        // The total is shown again only by loadAdapter; on the failure path it stays hidden.
        mTotalTrain.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = Jsoup.connect(mMainUrl).get();
                    Elements table = doc.getElementsByTag("tbody");
                    // Rows are taken from every tbody on the page, but only those whose inline
                    // style contains cursor:pointer are kept.
                    Elements rows = table.select("tr[style*=cursor:pointer]");
                    // Elements.append adds "###" to the end of each row's inner HTML, so every
                    // row's marker sits just before its closing </tr>; row is the same collection
                    // as rows.
                    Elements row = rows.append("###");
                    // String.valueOf joins the rows' outer HTML. Commas already in the page text
                    // become "@@@" first, so that only the markers, turned into commas next, split
                    // rows apart.
                    String removeComma = String.valueOf(row).replace(",", "@@@");
                    // The remaining replacements wrap pieces of each row in <small> tags so the
                    // adapter can pick fields by index. Text inside text-danger cells gets a "dan"
                    // prefix, which onBindViewHolder can still find after the tags are stripped.
                    sAllCode = removeComma.replace("###", ",").replace("0.05rem;\">", "0.05rem;\"><small>").replace("<br>", "</small><br>").replace("<small><small>", "<small>").replace(" - ", "</small><br><small>").replace("class=\"text-danger\"><strong>", "class=\"text-danger\"><strong>dan");
                } catch (IOException e) {
                    sAllCode = null;
                    e.printStackTrace();
                }
                // Both branches touch views and the adapter, so the result is applied on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
                    public void run() {
                        if (sAllCode == null) {
                            arrayList.clear();
                            adapter.notifyDataSetChanged();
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

    @SuppressLint("SetTextI18n")
    public void loadAdapter() {
        arrayList.clear();
        // The split pattern also swallows the whitespace that the joined HTML leaves around each
        // marker. Each marker ends a row, so n rows give n+1 pieces. For two rows the pieces are
        // row one, then "</tr>" plus row two, then the final "</tr>"; a leading "</tr>" is ignored
        // when the adapter parses a piece.
        List<String> trainList = new ArrayList<>(Arrays.asList(sAllCode.split("\\s*,\\s*")));
        String[] trainListArray = trainList.toArray(new String[0]);
        for (String train : trainListArray) {
            Model model = new Model(train);
            arrayList.add(model);
        }
        // This drops the trailing "</tr>" piece, leaving one Model per row. The split always
        // yields at least one piece, so the index is never negative. With no rows sAllCode is "",
        // the split gives one empty string, and this removal leaves the list empty.
        arrayList.remove(arrayList.size() - 1);
        // The layout manager and adapter are set on every successful load rather than in onCreate.
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The count is taken after the trailing piece is removed, so it equals the number of
        // scraped rows.
        mTotalTrain.setText("Total " + arrayList.size() + " Train available in this route");
        dialog.dismiss();
        mTotalTrain.setVisibility(View.VISIBLE);
    }

    /**
     * Holds one row's rewritten HTML as a string; it is parsed again every time its card is bound.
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

    /**
     * The adapter keeps the activity's list by reference, so it shows whatever the activity last
     * put in that list after a notify.
     */
    public static class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
        Context mContext;
        private List<Model> modellist;

        RecyclerViewAdapter(Context context, List<Model> modellist) {
            this.mContext = context;
            this.modellist = modellist;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_train_between_station, parent, false);
            return new MyViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
            final Model model = modellist.get(position);
            if (model != null) {
                try {
                    // Each field parses the row's HTML again and takes a <small> element by
                    // position. Positions 0 and 1 are the number and name, 2 is the duration, 3
                    // and 4 are the start station and time, and 5 and 6 are the end station and
                    // time. Position 7 is not used. A row with too few elements throws here, and
                    // the catch below only logs it, so the fields after that point are not set.
                    holder.mTrainNum.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(0).text());
                    holder.mTrainName.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(1).text().toUpperCase());
                    // The "Duration: " label is stripped and the rest is lowercased.
                    holder.mDuration.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(2).text().replace("Duration: ", "").toLowerCase());
                    holder.mStartStation.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(3).text());
                    holder.mStartTime.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(4).text());
                    holder.mEndStation.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(5).text());
                    holder.mEndTime.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(6).text());
                    // Element 8 holds the weekly schedule, read as its first seven td cells that
                    // carry a class attribute, Monday through Sunday in that order.
                    holder.mMon.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(8).select("td[class]").get(0).text());
                    holder.mTue.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(8).select("td[class]").get(1).text());
                    holder.mWed.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(8).select("td[class]").get(2).text());
                    holder.mThu.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(8).select("td[class]").get(3).text());
                    holder.mFri.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(8).select("td[class]").get(4).text());
                    holder.mSat.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(8).select("td[class]").get(5).text());
                    holder.mSun.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("small").get(8).select("td[class]").get(6).text());

                    // The scraped cell text only picks the colour. A cell that got the "dan"
                    // prefix in getStoreData is drawn in colordaysNo and any other in
                    // colordaysYes, and the label is reset to the day's short name either way.
                    if (holder.mMon.getText().toString().contains("dan")) {
                        holder.mMon.setText("Mon");
                        holder.mMon.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysNo));
                    } else {
                        holder.mMon.setText("Mon");
                        holder.mMon.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysYes));
                    }
                    if (holder.mTue.getText().toString().contains("dan")) {
                        holder.mTue.setText("Tue");
                        holder.mTue.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysNo));
                    } else {
                        holder.mTue.setText("Tue");
                        holder.mTue.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysYes));
                    }
                    if (holder.mWed.getText().toString().contains("dan")) {
                        holder.mWed.setText("Wed");
                        holder.mWed.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysNo));
                    } else {
                        holder.mWed.setText("Wed");
                        holder.mWed.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysYes));
                    }
                    if (holder.mThu.getText().toString().contains("dan")) {
                        holder.mThu.setText("Thu");
                        holder.mThu.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysNo));
                    } else {
                        holder.mThu.setText("Thu");
                        holder.mThu.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysYes));
                    }
                    if (holder.mFri.getText().toString().contains("dan")) {
                        holder.mFri.setText("Fri");
                        holder.mFri.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysNo));
                    } else {
                        holder.mFri.setText("Fri");
                        holder.mFri.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysYes));
                    }
                    if (holder.mSat.getText().toString().contains("dan")) {
                        holder.mSat.setText("Sat");
                        holder.mSat.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysNo));
                    } else {
                        holder.mSat.setText("Sat");
                        holder.mSat.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysYes));
                    }
                    if (holder.mSun.getText().toString().contains("dan")) {
                        holder.mSun.setText("Sun");
                        holder.mSun.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysNo));
                    } else {
                        holder.mSun.setText("Sun");
                        holder.mSun.setTextColor(ContextCompat.getColor(mContext, R.color.colordaysYes));
                    }
                } catch (Exception e) {
                    // Any parse failure is logged and the card is still returned with its click
                    // listener.
                    e.printStackTrace();
                }
            }
            // The listener is set on every bind, even after a parse failure, and reads the
            // holder's text at click time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PopupActivity.class);
                    // The extra has the form "number - NAME#start ➔ end", built from what the card
                    // currently shows.
                    intent.putExtra("trainNum", holder.mTrainNum.getText().toString() + " - " + holder.mTrainName.getText().toString() + "#" + holder.mStartStation.getText().toString() + " ➔ " + holder.mEndStation.getText().toString());
                    mContext.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return modellist.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView mTrainNum, mTrainName, mDuration, mStartStation, mEndStation, mStartTime, mEndTime, mMon, mTue, mWed, mThu, mFri, mSat, mSun;

            /**
             * Every view is looked up once here, so binding does no lookups.
             */
            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                mTrainNum = itemView.findViewById(R.id.mTrainNum);
                mTrainName = itemView.findViewById(R.id.mTrainName);
                mDuration = itemView.findViewById(R.id.mDuration);
                mStartStation = itemView.findViewById(R.id.mStartStation);
                mEndStation = itemView.findViewById(R.id.mEndStation);
                mStartTime = itemView.findViewById(R.id.mStartTime);
                mEndTime = itemView.findViewById(R.id.mEndTime);
                mMon = itemView.findViewById(R.id.mMon);
                mTue = itemView.findViewById(R.id.mTue);
                mWed = itemView.findViewById(R.id.mWed);
                mThu = itemView.findViewById(R.id.mThu);
                mFri = itemView.findViewById(R.id.mFri);
                mSat = itemView.findViewById(R.id.mSat);
                mSun = itemView.findViewById(R.id.mSun);
            }
        }
    }
}
