/*
 * Keeps a list of recent PNR searches and sends each lookup to a remote PNR status page.
 * getPNRStatus reads the typed PNR into mAcTvText, and getStoreData fetches the page on a worker
 * thread, then returns to the UI thread. If the page contains a trip ticket section, saveData
 * moves the PNR to the front of the comma-joined history in getPnrnum and stores it in
 * SharedPreferences. The HTML then goes to PNRStatusActivity. loadAdapter splits that history
 * string into Model rows in arrayList, which ListViewAdapter reads directly.
 */
package com.lannevan.indianrailapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PNRListActivity extends AppCompatActivity {

    // variables
    ProgressDialog dialog;
    /**
     * The adapter reads this same list object, so loadAdapter clears and refills it in place and
     * then notifies the adapter.
     */
    ArrayList<PNRListActivity.Model> arrayList = new ArrayList<>();
    ListViewAdapter adapter;
    ListView mListView;
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String PNRNUM = "pnrnum";

    EditText mEditText;
    ImageView mCancel;
    /**
     * Comma-joined PNRs, newest first, mirrored to the PNRNUM preference; loadData fills it on
     * start and saveData rewrites it after each successful lookup.
     */
    private String getPnrnum;
    /**
     * mAcTvText holds the PNR being looked up; the worker thread reads it to build the request
     * URL.
     */
    String mAcTvText, mDestinationAct;
    /**
     * Written by the fetch thread and read in the callback it posts to the UI thread; set to null
     * when the request throws.
     */
    Document mDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pnr_list);
        // initialize loader data
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading PNR Status...");
        dialog.setIndeterminate(true);
        // Touching outside the dialog does not close it, so the spinner stays up until the fetch
        // callback dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        // initialize toolbar items from xml
        mCancel = findViewById(R.id.cancel);

        // initialize editText from xml
        mEditText = findViewById(R.id.mEditText);

        // initialize listview and adapter
        mListView = findViewById(R.id.mListView);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // The adapter wraps arrayList itself, not a copy, so later refills appear once
        // notifyDataSetChanged runs.
        adapter = new ListViewAdapter(PNRListActivity.this, arrayList);

        // show the cancel button only while there is text
        mEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // This runs on every edit, so clearing the field, including through the cancel
                // button, hides the button again.
                if (mEditText.getText().toString().length() >= 1) {
                    mCancel.setVisibility(View.VISIBLE);

                } else {
                    mCancel.setVisibility(View.GONE);
                }
            }


        });

        // listview setting
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a recent search copies that PNR into the field and looks it up straight
                // away, taking the same path as the check button.
                mEditText.setText(arrayList.get(position).getmTrain());
                getPNRStatus();
            }
        });

        // clear the entered text
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });
        // load previous recent search data
        loadData();
    }

    @Override
    protected void onDestroy() {
        // The fetch may end after the screen has gone; its dialog goes with the screen.
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * The View parameter matches the signature a layout onClick attribute needs.
     */
    public void checkPNR(View view) {
        getPNRStatus();
    }


    private void getStoreData() {

        // The dialog is shown before the thread starts and dismissed in the posted callback,
        // whether or not the PNR was valid.
        dialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a blocking network call, so it runs off the main thread; the PNR
                    // text goes into the query string exactly as typed.
                    mDocument = Jsoup.connect("https://www.goibibo.com/trains/app/pnr-status/?hquery={\"pnr\":\"" + mAcTvText + "\"}").get();

                } catch (IOException e) {
                    mDocument = null;
                    e.printStackTrace();
                }

                // Views, toasts and startActivity must be used on the UI thread, so the result is
                // handed back through runOnUiThread.
                PNRListActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        // A page counts as a booking only if it contains the trip ticket section;
                        // after a failed request String.valueOf(null) yields "null", which fails
                        // this check and shows the toast.
                        if (String.valueOf(mDocument).contains("section class=\"tripTicket\"")) {
                            // Only PNRs that returned a booking are added to the recent searches.
                            saveData();
                            Intent intent = new Intent(PNRListActivity.this, PNRStatusActivity.class);
                            // The whole HTML is passed on as an extra, and the status screen
                            // parses it without fetching again.
                            intent.putExtra("allPNRData", String.valueOf(mDocument));
                            startActivity(intent);
                        } else {
                            Toast.makeText(getBaseContext(), "Invalid PNR", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        thread.start();
    }

    public void getPNRStatus() {
        // The text is captured before the thread starts, so the fetch and the later saveData both
        // use the PNR as it was when the lookup began.
        mAcTvText = mEditText.getText().toString();
        getStoreData();

        hideKeyboard();
    }

    /**
     * Both strings are emptied first so that saveData stores an empty history; the list is then
     * hidden.
     */
    public void clearRecentSearch(View view) {
        hideKeyboard();
        getPnrnum = "";
        mAcTvText = "";
        mListView.requestFocus();
        saveData();
        mListView.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        // The keyboard can only be hidden through the window token of a focused view, so with
        // nothing focused the call is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void saveData() {

        // This moves the PNR to the front, for example history "111,222,333" with "222" becomes
        // "111,,333" and then "222,111,,333"; loadAdapter later collapses the doubled comma.
        if (getPnrnum.isEmpty()) {
            getPnrnum = mAcTvText;
        } else if (getPnrnum.contains(mAcTvText)) {
            getPnrnum = getPnrnum.replace(mAcTvText, "");
            getPnrnum = mAcTvText + "," + getPnrnum;
        } else {
            getPnrnum = mAcTvText + "," + getPnrnum;
        }
        // loadAdapter also normalises getPnrnum, so the string written to preferences below is the
        // cleaned one.
        loadAdapter();
        mListView.setVisibility(View.VISIBLE);
        mListView.requestFocus();

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PNRNUM, getPnrnum);
        editor.apply();
    }

    public void loadData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        getPnrnum = sharedPreferences.getString(PNRNUM, "");
        // The preference defaults to an empty string, so a first launch leaves the list empty and
        // skips building rows.
        if (getPnrnum != null && !getPnrnum.isEmpty()) {
            loadAdapter();
        }
    }

    public void loadAdapter() {
        arrayList.clear();
        // This removes the gap left when saveData cuts a PNR from the middle, turning
        // "222,111,,333" into "222,111,333".
        getPnrnum = getPnrnum.replace(",,", ",");
        // The split trims spaces around each comma, and Java drops trailing empty strings, so
        // "222,111," gives two rows.
        List<String> recentSearchList = new ArrayList<>(Arrays.asList(getPnrnum.split("\\s*,\\s*")));
        String[] recentSearches = recentSearchList.toArray(new String[0]);
        for (String data : recentSearches) {
            PNRListActivity.Model model = new PNRListActivity.Model(data);
            arrayList.add(model);
        }
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // function for finish activity
    public void finishActivity(View view) {
        finish();
    }

    // model class for get and set data by constructor
    public static class Model {
        String mTrain;

        Model(String mTrain) {
            this.mTrain = mTrain;
        }

        String getmTrain() {
            return mTrain;
        }
    }


    // listview adapter
    public static class ListViewAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        /**
         * modellist is the activity's own arrayList, read fresh by getCount and getView.
         */
        List<PNRListActivity.Model> modellist;
        ArrayList<PNRListActivity.Model> arrayList;

        public ListViewAdapter(Context context, List<PNRListActivity.Model> modellist) {
            mContext = context;
            this.modellist = modellist;
            inflater = LayoutInflater.from(mContext);
            this.arrayList = new ArrayList<>();
            this.arrayList.addAll(modellist);
        }

        public class ViewHolder {
            TextView mPnrNum;
        }

        @Override
        public int getCount() {
            return modellist.size();
        }

        @Override
        public Object getItem(int position) {
            return modellist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the TextView lookup
            // happens only when a row is first inflated.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_pnr_list, null);
                // Locate the TextView in item_pnr_list.xml
                holder.mPnrNum = view.findViewById(R.id.pnrNum);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Set the results into TextViews
            final Model model = modellist.get(position);
            // Each row shows one PNR string from the history.
            if (model != null) {
                try {
                    holder.mPnrNum.setText(model.getmTrain());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return view;
        }

    }
}
