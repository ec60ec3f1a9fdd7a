/*
 * Shows the trains available between two stations. It downloads a station-live web page with Jsoup
 * on a worker thread, cuts the station table's rows into one HTML fragment per train, and binds
 * each fragment into a list row. onCreate and onActivityResult both set the title, the page
 * address and the two station names, then call getStoreData; getStoreData marks up the raw HTML on
 * the UI thread and hands it to loadAdapter. The Model list is shared by reference with the
 * adapter, so changing the list and then calling notifyDataSetChanged is what refreshes the
 * screen.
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

public class StationLiveActivity extends AppCompatActivity {

    /**
     * Holds one train's raw HTML fragment; the adapter parses it again for every field it binds.
     */
    public static class Model {
        String mTrain;

        Model(String mTrain){
            this.mTrain = mTrain;

        }

        String getmTrain() {
            return mTrain;
        }
    }

    /**
     * Backing list handed to the adapter as the same object; each load replaces its contents.
     */
    ArrayList<Model> arrayList = new ArrayList<>();

    RecyclerViewAdapter adapter;
    RecyclerView mRecyclerView;
    LinearLayoutManager manager;
    TextView mTitle;
    TextView mTotalTrain;
    String sStartStation;
    String sEndStation;
    /**
     * Page to fetch, taken from the launching intent or from the form's returned result.
     */
    String mMainUrl;
    /**
     * Written by the worker thread and read afterwards on the UI thread; null marks a failed
     * download.
     */
    String sAllCode;
    ProgressDialog dialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so this closing animation replaces the default one.
        overridePendingTransition(R.anim.stay,R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_live);

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading Train available in next 12 hour...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        mTitle =findViewById(R.id.title);
        mTotalTrain =findViewById(R.id.totalTrain);
        mTitle.setText(getIntent().getStringExtra("mTitleSend"));
        mMainUrl = getIntent().getStringExtra("mMainUrl");
        // The title must contain ' ➔ ', or index 1 fails; the form builds it as 'name ➔ name'.
        sStartStation = mTitle.getText().toString().split(" ➔ ")[0];
        sEndStation = mTitle.getText().toString().split(" ➔ ")[1];

        mRecyclerView =findViewById(R.id.mRecyclerView);
        adapter = new RecyclerViewAdapter(this,arrayList);
        // A grid with one column, which lays out like a vertical list.
        manager = new GridLayoutManager(this , 1);

        getStoreData();

    }

    @Override
    protected void onDestroy() {
        // The fetch may end after the screen has gone; its dialog goes with the screen.
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * An 'actOpen' of 'no' makes the form hand its choice back through setResult instead of
     * starting another list screen.
     */
    public void showForm(View view) {
        Intent intent = new Intent(this, StationLiveFormActivity.class);
        intent.putExtra("actOpen", "no");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Request code 3 ties this launch to the branch in onActivityResult. On older
            // platforms the form is started for the same result, without the transition.
            startActivityForResult(intent, 3, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivityForResult(intent, 3);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Same steps as onCreate, but reading the form's returned intent; the list is then
                // fetched again.
                mTitle.setText(data.getStringExtra("mTitleSend"));
                mMainUrl = data.getStringExtra("mMainUrl");
                sStartStation = mTitle.getText().toString().split(" ➔ ")[0];
                sEndStation = mTitle.getText().toString().split(" ➔ ")[1];
                getStoreData();
            }
        }
    }

    public void finishActivity(View view) {
        onBackPressed();
    }

    private void getStoreData(){

        dialog.show();

        // Stays hidden until loadAdapter has a fresh count.
        mTotalTrain.setVisibility(View.GONE);

        new Thread(new Runnable() {
            public void run(){

                try {
                    Document document = Jsoup.connect(mMainUrl).get();
                    // Only rows whose text contains ':' are kept. '###' is appended inside each
                    // row before its closing tag and later becomes ',', so the text splits into
                    // one piece per row; every piece after the first begins with the previous
                    // row's '</tr>'.
                    Elements table = document.select("table[class=\"table zebra tablestation\"]");
                    // Rows are joined with "," as separator, so commas inside rows become "@@@"
                    sAllCode = String.valueOf(table.select("tr:contains(:)").append("###")).replace(",","@@@").replace("###",",");
                } catch (IOException e) {
                    // On failure no earlier search's trains stand in for this one.
                    sAllCode = null;
                    e.printStackTrace();
                }

                // Views may only be touched on the UI thread, so the result is applied there.
                runOnUiThread(new Runnable() {
                    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
                    @Override
                    public void run() {
                        // A failed download also empties the list already on screen.
                        if (sAllCode == null) {
                            arrayList.clear();
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                            Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Mark span ends with "#tna#" and put the station names into the break div for later parsing
                        sAllCode = sAllCode.replace("</span></td>", "<spantd>")
                                .replace("</span>", "</span>#tna#")
                                .replace("<td>First</td>","<td><span class=\"blackbold greenLink\">First</span></td>")
                                .replace("<spantd>", "</span></td>")
                                .replace("<div class=\"break\"></div>", "<div class=\"breakz\">" + sStartStation + "####" + sEndStation + "</div>");
                        // The replaces above must run in this order. Span ends inside cells are
                        // hidden behind '<spantd>' first, so '#tna#' follows only the other span
                        // ends. The 'First' cell is rewritten after that marking, so its new span
                        // gets no marker, and it then counts as a blackbold time in
                        // onBindViewHolder.
                        loadAdapter();
                    }
                });
            }
        }).start();

    }

    @SuppressLint("SetTextI18n")
    public void loadAdapter(){
        // Cleared first so a reload does not add to the previous trains.
        arrayList.clear();

        // Commas with any spaces around them are the row separators; commas that belong to rows
        // were turned into '@@@' before this split.
        List<String> trainList = new ArrayList<>(Arrays.asList(sAllCode.split("\\s*,\\s*")));
        String[] trainListArray = trainList.toArray(new String[0]);

        for(String train: trainListArray){
            Model model = new Model(train);
            arrayList.add(model);
        }

        // The last piece only holds what follows the final row's marker. With no matching rows the
        // text is empty, the split gives one empty piece, and removing it leaves 0 trains.
        arrayList.remove(arrayList.size()-1);
        // Manager and adapter are attached here, so the list appears only after the first
        // successful load.
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        mTotalTrain.setText("Total "+arrayList.size()+" Train available in next 12 hour");

        dialog.dismiss();

        mTotalTrain.setVisibility(View.VISIBLE);

    }

    /**
     * Binds each Model's fragment to a row by parsing the fields out of it with Jsoup and opens
     * PopupActivity on a tap.
     */
    public static class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

        Context mContext;
        private List<Model> modellist;

        RecyclerViewAdapter(Context mContext , List<Model> modellist) {
            this.mContext = mContext;
            this.modellist = modellist;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v;
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            v = mInflater.inflate(R.layout.item_station_live, parent, false);
            return new MyViewHolder(v);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") int position) {

            Model modelSingle = modellist.get(position);

            if(modelSingle != null) {

                try {

                    // Each field parses the fragment afresh. A missing piece throws; the catch
                    // stops this row's remaining fields from being set.
                    holder.mTrainNum.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("span[class]").get(0).text());

                    // The link text carries '#tna# ' after a span end; the name is the part after
                    // the first such marker.
                    holder.mTrainName.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("a").text().split("#tna# ")[1]);

                    // Takes the text between the first two '@@@' markers, which were the row's
                    // first two commas. 'hr' becomes 'min', ' .' is dropped and '.' becomes ' hr
                    // ', so '2.30 hr' turns into '2 hr 30 min'.
                    holder.mDuration.setText(Jsoup.parse(modellist.get(position).getmTrain()).text().split("@@@")[1].split("@@@")[0].replace("hr", "min").replace(" .", "").replace(".", " hr "));

                    // The breakz div inserted in getStoreData holds 'start####end'.
                    holder.mStartStation.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("div[class*=breakz]").get(0).text().split("####")[0]);
                    holder.mEndStation.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("div[class*=breakz]").get(0).text().split("####")[1]);

                    // The first and second blackbold spans are the start and end times; the
                    // rewritten 'First' cell is one of these spans.
                    holder.mStartTime.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("span[class*=blackbold]").get(0).text());
                    holder.mEndTime.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("span[class*=blackbold]").get(1).text());

                    holder.mNoGeneralClass.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("span[class*=red]").text());


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The popup gets 'number - name#start ➔ end', read back from the views just bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(mContext, PopupActivity.class);
                    intent.putExtra("trainNum" , holder.mTrainNum.getText().toString() + " - " + holder.mTrainName.getText().toString() +"#"+ holder.mStartStation.getText().toString() + " ➔ " +holder.mEndStation.getText().toString());
                    mContext.startActivity(intent);

                }
            });

        }

        @Override
        public int getItemCount() {
            return modellist.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder{

            TextView mTrainNum;
            TextView mTrainName;
            TextView mDuration;
            TextView mStartStation;
            TextView mEndStation;
            TextView mStartTime;
            TextView mEndTime;
            TextView mNoGeneralClass;


            MyViewHolder(View itemView) {
                super(itemView);
                mTrainNum = itemView.findViewById(R.id.mTrainNum);
                mTrainName = itemView.findViewById(R.id.mTrainName);
                mDuration = itemView.findViewById(R.id.mDuration);
                mStartStation = itemView.findViewById(R.id.mStartStation);
                mEndStation = itemView.findViewById(R.id.mEndStation);
                mStartTime = itemView.findViewById(R.id.mStartTime);
                mEndTime = itemView.findViewById(R.id.mEndTime);
                mNoGeneralClass = itemView.findViewById(R.id.mNoGeneralClass);
            }
        }
    }
}
