/*
 * Shows the trains listed as cancelled on a web page, fetched with Jsoup on a background thread,
 * and lets the user filter them from the toolbar search box. getStoreData downloads the table and
 * rewrites its rows into one comma-separated HTML string in sAllCode. loadAdapter splits that
 * string into Model rows, which the nested RecyclerViewAdapter binds into number, name, route and
 * date fields. Each search rebuilds the rows from sAllCode, then filter copies the matching rows
 * into filtredList and swaps that list into the adapter. The progress dialog shown in onCreate is
 * closed by loadAdapter, by the failure path or by onDestroy.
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

public class CancelledTrainActivity extends AppCompatActivity {

    ProgressDialog dialog;
    Toolbar mToolbar;
    RecyclerView mRecyclerView;
    RecyclerViewAdapter adapter;
    /**
     * Every parsed row. The adapter starts out holding this list and shows filtredList instead
     * once a search has run.
     */
    ArrayList<Model> arrayList = new ArrayList<>();
    ArrayList<Model> filtredList = new ArrayList<>();
    LinearLayoutManager manager;
    String mFilterText;
    /**
     * The whole downloaded table as one string, with rows separated by commas. It is null until a
     * download succeeds, which the search handler and the UI-thread callback both test. It is
     * written on the worker thread and read on the UI thread after runOnUiThread.
     */
    String sAllCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelled_train);

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading Cancelled Train List...");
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

        // The adapter keeps a reference to arrayList, so rows that loadAdapter adds later appear
        // after notifyDataSetChanged without handing the list over again.
        adapter = new RecyclerViewAdapter(CancelledTrainActivity.this, arrayList);
        // A one-column grid lays the rows out as a plain vertical list.
        manager = new GridLayoutManager(this, 1);

        // Runs last so that the dialog, recycler view, adapter and layout manager all exist before
        // the download's callback uses them.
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
                // loadAdapter clears both lists and rebuilds arrayList from sAllCode. As a result
                // filtredList starts empty and each query is matched against the full table, not
                // the previous result.
                loadAdapter();
                mFilterText = newText.toLowerCase();
                filter();
                return false;
            }
        });
        return true;
    }

    /**
     * Matches on a row's visible text with its tags stripped. The match ignores case because both
     * sides are lowercased. An empty query is contained in every string, so it lists all rows.
     * filtredList must be empty on entry, as loadAdapter leaves it.
     */
    public void filter() {
        for (Model model : arrayList) {
            String filterTrain = Jsoup.parse(model.getmTrain()).text().toLowerCase();
            if (filterTrain.contains(mFilterText)) {
                filtredList.add(model);
            }
        }
        // From here the adapter shows filtredList instead of arrayList, until loadAdapter attaches
        // it again.
        adapter.filterList(filtredList);

        if (filtredList.size() == 0) {
            Toast toast = Toast.makeText(getBaseContext(), "Not Found", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void getStoreData() {

        // Starts from no rows so that this load cannot add to rows left from an earlier one.
        arrayList.clear();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String sUrl = "https://runningstatus.in/cancelledtrains";

                try {
                    Document document = Jsoup.connect(sUrl).get();
                    Elements elements = document.getElementsByTag("tbody");

                    // Every table row gets a "###" marker so that rows can be split apart later; a
                    // comma already in the page is turned into "@@@" first so it cannot act as a
                    // row separator. The rows are set in sAllCode only once they are whole.
                    String code = String.valueOf(elements.select("tr").append("###"));

                    // For two rows the text is roughly "<tr>…###</tr> <tr>…###</tr>". After this
                    // step the markers are commas, so the split in loadAdapter yields one piece
                    // per row plus a last piece holding only the closing tag that follows the
                    // final marker.
                    code = code.replace(",", "@@@").replace("###", ",");
                    // Each cell becomes an abbr element whose title carries the cell's class
                    // value, so onBindViewHolder can pick cells by index with "abbr[title]". For
                    // example, <td class="x">A</td> becomes <abbr title="x">A</abbr></td>. A cell
                    // that already ends in an abbr first loses its closing td, so the last replace
                    // adds no second closing abbr to it.
                    sAllCode = code.replace("</abbr></td>", "</abbr>").replace("<td class", "<abbr title").replace("</td>", "</abbr></td>");

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // When the download failed, sAllCode is still null and there is nothing to list.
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

        // The pattern also swallows the whitespace around each comma, such as the line breaks
        // between rows. String.split drops trailing empty pieces.
        List<String> asList = new ArrayList<>(Arrays.asList(sAllCode.split("\\s*,\\s*")));
        sAllCodeSplit = asList.toArray(new String[0]);

        for (String aSAllCodeSplit : sAllCodeSplit) {
            // The page's own commas, kept apart as "@@@" for the split, are put back.
            Model model = new Model(aSAllCodeSplit.replace("@@@", ","));
            arrayList.add(model);
        }

        // The final piece is what follows the last row marker, the closing tag of the last row,
        // and holds no cells, so it is dropped.
        arrayList.remove(arrayList.size() - 1);

        // The layout manager and adapter are set here, not in onCreate, so the list attaches only
        // once there are rows. Later calls reattach the same adapter.
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }


    /**
     * One table row, kept as its rewritten HTML. The adapter parses it again each time it needs a
     * field.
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
     * Binds rows from whichever list it was given last: arrayList from the constructor or
     * filtredList from filterList.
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cancelled_train, parent, false);
            return new MyViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {

            if (modellist.get(position) != null) {
                try {

                    // Takes the text before the first " -", so "12345 - Some Express" gives
                    // "12345". A row without " -" shows its whole text.
                    holder.mTrainNum.setText(Jsoup.parse(modellist.get(position).getmTrain()).text().split(" -")[0]);
                    // The abbr indices 0 to 3 are the name, start and end station and date
                    // columns; a row with fewer cells throws and is left partly bound, so a
                    // reused row is cleared first.
                    holder.mTrainName.setText("");
                    holder.mDate.setText("");
                    holder.mStart.setText("");
                    holder.mTrainName.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("abbr[title]").get(0).text());
                    holder.mDate.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("abbr[title]").get(3).text());

                    holder.mStart.setText(Jsoup.parse(modellist.get(position).getmTrain()).select("abbr[title]").get(1).text() + "  ➔  " + Jsoup.parse(modellist.get(position).getmTrain()).select("abbr[title]").get(2).text());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the row's position, as captured when the row was bound, in a short
                    // message.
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

            TextView mTrainNum, mTrainName, mDate, mStart;

            MyViewHolder(View itemView) {
                super(itemView);

                mTrainNum = itemView.findViewById(R.id.train_num);
                mTrainName = itemView.findViewById(R.id.train_name);
                mDate = itemView.findViewById(R.id.date);
                mStart = itemView.findViewById(R.id.start);
            }
        }
    }
}
