/*
 * Shows the trains listed as diverted on a web page, fetched with Jsoup on a background thread and
 * filterable from the toolbar search box. getStoreData rewrites the downloaded table into one
 * comma-separated HTML string in sAllCode. It adds "##" and "#" markers so that the date and the
 * diversion route can later be cut out of a row's plain text. loadAdapter turns that string into
 * Model rows for the nested adapter. Each search rebuilds the rows and filter swaps the matching
 * subset into the adapter.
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
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class DivertedTrainActivity extends AppCompatActivity {

    ProgressDialog dialog;
    Toolbar mToolbar;
    RecyclerView mRecyclerView;
    RecyclerViewAdapter adapter;
    /**
     * Every parsed row. The adapter holds this list until a search hands it filtredList.
     */
    ArrayList<Model> arrayList = new ArrayList<>();
    ArrayList<Model> filtredList = new ArrayList<>();
    LinearLayoutManager manager;
    String mFilterText;
    /**
     * The whole table as one comma-separated string. It stays null until a download succeeds, and
     * both the search handler and the UI-thread callback check for that.
     */
    String sAllCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diverted_train);

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading Diverted Train List...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mRecyclerView = findViewById(R.id.mRecyclerView);

        // The adapter shares arrayList, so rows filled in later appear once it is notified.
        adapter = new RecyclerViewAdapter(DivertedTrainActivity.this, arrayList);
        // A one-column grid, which acts as a vertical list.
        manager = new GridLayoutManager(this, 1);

        getStoreData();
    }

    @Override
    protected void onDestroy() {
        // The download may end after the screen has gone; its dialog goes with the screen.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Until the download has ended there are no rows to search.
                if (sAllCode == null) {
                    return false;
                }
                // Rebuilding first empties filtredList, so every query is matched against all
                // rows, not against the last result.
                loadAdapter();
                mFilterText = newText.toLowerCase();
                filter();
                return false;
            }
        });
        return true;
    }

    /**
     * Lowercased, tag-free row text is tested for the lowercased query. An empty query matches
     * every row. This relies on loadAdapter having cleared filtredList.
     */
    public void filter() {
        for (Model model : arrayList) {
            String filterTrain = Jsoup.parse(model.getmTrain()).text().toLowerCase();
            if (filterTrain.contains(mFilterText)) {
                filtredList.add(model);
            }
        }
        // The adapter now shows filtredList until loadAdapter attaches it again.
        adapter.filterList(filtredList);

        if (filtredList.size() == 0) {
            Toast toast = Toast.makeText(getBaseContext(), "Not Found", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void getStoreData() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String sUrl = "https://runningstatus.in/divertedtrains";

                try {
                    Document document = Jsoup.connect(sUrl).get();
                    Elements elements = document.getElementsByTag("tbody");

                    // Row markers become commas for splitting; real commas are kept as "@@@" so
                    // they do not break rows. The rows are set in sAllCode only once they are whole.
                    String code = String.valueOf(elements.select("tr").append("###"));

                    // Once the markers are commas, the split in loadAdapter gives one piece per
                    // row plus a last piece holding only the closing tag.
                    code = code.replace(",", "@@@").replace("###", ",");
                    // Appends "##" to each link's underlined text. In the row's plain text that
                    // text is then followed by "##", and the diversion route comes after it.
                    code = code.replace("</u></a></td>", "##</u></a></td>");

                    // The chevron icon between two station names is replaced by a text arrow, so
                    // it survives as plain text.
                    code = code.replace("<span class=\"icon-chevron-small-right\"></span>", "  ➔  ");
                    // Each line break inside a cell becomes "#", which ends the route text in
                    // onBindViewHolder.
                    sAllCode = code.replace("<br>", "#");

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // After a failed download sAllCode is still null and there is nothing to list.
                runOnUiThread(new Runnable() {
                    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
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
        });
        thread.start();
    }

    public void loadAdapter() {
        arrayList.clear();
        filtredList.clear();
        String[] sAllCodeSplit;

        // The pattern also eats the whitespace around each comma. Trailing empty pieces are
        // dropped by String.split.
        List<String> asList = new ArrayList<>(Arrays.asList(sAllCode.split("\\s*,\\s*")));
        sAllCodeSplit = asList.toArray(new String[0]);

        for (String aSAllCodeSplit : sAllCodeSplit) {
            // The page's own commas, kept apart as "@@@" for the split, are put back.
            Model model = new Model(aSAllCodeSplit.replace("@@@", ","));
            arrayList.add(model);
        }

        // The last piece holds only the closing tag after the final row marker, not a row, so it
        // is removed.
        arrayList.remove(arrayList.size() - 1);

        // The list attaches only once rows exist. Later calls reattach the same adapter.
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }


    /**
     * One row's rewritten HTML, parsed again by the adapter for each field it shows.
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
     * Shows whichever list it holds: arrayList from construction or filtredList after filterList.
     */
    public static class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

        Context mContext;

        private List<Model> modellist;


        RecyclerViewAdapter(Context mContext, List<Model> itemList) {
            this.mContext = mContext;
            this.modellist = itemList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diverted_train, parent, false);
            return new MyViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {

            if (modellist.get(position) != null) {
                try {

                    // Takes the text before the first " -", so "12345 - Some Express" gives
                    // "12345".
                    holder.mTrainNum.setText(Jsoup.parse(modellist.get(position).getmTrain()).text().split(" -")[0]);
                    // A row that throws below is left partly bound, so a reused row is cleared
                    // first.
                    holder.mTrainName.setText("");
                    holder.mStart.setText("");
                    holder.mDiverted.setText("");
                    holder.mDate.setText("");
                    holder.mTrainName.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("abbr[title]").get(0).text());
                    holder.mStart.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("abbr[title]").get(1).text() + "  ➔  " + Jsoup.parse(modellist.get(position).getmTrain()).select("abbr[title]").get(2).text());
                    // For text "x## A  ➔  B#C", splitting on "## " gives "A  ➔  B#C" at index 1,
                    // and cutting at "#" leaves "A  ➔  B". A row without "## " throws here, and
                    // the catch leaves the date field blank.
                    holder.mDiverted.setText(Jsoup.parse(modellist.get(position).getmTrain()).text().split("## ")[1].split("#")[0]);
                    // Joins the text of all underlined elements and strips the "##" markers added
                    // in getStoreData.
                    holder.mDate.setText(Jsoup.parse(modellist.get(position).getmTrain()).getElementsByTag("u").text().replace("##", ""));


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the row's position, captured at bind time, in a short message.
                    Toast.makeText(mContext, String.valueOf(position), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return modellist.size();
        }

        void filterList(ArrayList<Model> filteredList) {
            modellist = filteredList;
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView mTrainNum, mTrainName, mDate, mStart, mDiverted;

            MyViewHolder(View itemView) {
                super(itemView);

                mTrainNum = itemView.findViewById(R.id.train_num);
                mTrainName = itemView.findViewById(R.id.train_name);
                mDate = itemView.findViewById(R.id.date);
                mStart = itemView.findViewById(R.id.start);
                mDiverted = itemView.findViewById(R.id.diverted);
            }
        }
    }
}
