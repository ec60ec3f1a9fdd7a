/*
 * Lets the user pick a train from a string-array resource by typing into an autocomplete field,
 * then opens one of several screens chosen by an intent extra, passing the full entry text. Picked
 * entries are kept as one comma-separated string, newest first, in shared preferences. onCreate
 * loads that string, and every pick or clear rewrites it. loadAdapter splits it into the
 * recent-search list, and tapping a row there opens the same target screen. Both adapters split
 * each entry into number, name and source on " ", "- " and "#".
 */
package com.lannevan.indianrailapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrainNumberActivity extends AppCompatActivity {

    /**
     * Full train list from the resource; the autocomplete adapter is built on this list, so its
     * filter clears and refills it as the user types.
     */
    ArrayList<AutoCompleteTextViewModel> mACTVarrayList = new ArrayList<>();
    AutoCompleteTextViewAdapter mACTVAdapter;
    AutoCompleteTextView mEditText;
    ImageView mCancel;
    ListView mListView;

    /**
     * Recent-search rows; the list adapter holds this same list, so loadAdapter refills it in
     * place and then notifies the adapter.
     */
    ArrayList<Model> arrayList = new ArrayList<>();
    ListViewAdapter adapter;

    /**
     * Full text of the entry last picked in the autocomplete field.
     */
    String mAcTvText;
    /**
     * Key from the launching intent that selects the target screen in loadActivity.
     */
    String mDestinationAct;
    /**
     * Entry text sent on as the "trainNum" extra; set just before each loadActivity call.
     */
    String mTrainAllData;


    // shared preferences keys for the saved recent searches
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String TRAINNUM = "trainnum";
    /**
     * Comma-separated recent entries, newest first; holds "" when there are none, since loadData
     * defaults to it.
     */
    private String getTrainnum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_number);

        String[] trains = getResources().getStringArray(R.array.train);

        mDestinationAct = getIntent().getStringExtra("destinationActi");

        for (String train : trains) {
            AutoCompleteTextViewModel autoCompleteTextViewModel = new AutoCompleteTextViewModel(train);
            mACTVarrayList.add(autoCompleteTextViewModel);
        }

        mCancel = findViewById(R.id.cancel);
        mEditText = findViewById(R.id.actv);
        mACTVAdapter = new AutoCompleteTextViewAdapter(this, mACTVarrayList);
        mEditText.setAdapter(mACTVAdapter);

        mListView = findViewById(R.id.mListView);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        adapter = new ListViewAdapter(this, arrayList);

        // when click on AutoCompleteTextView item
        mEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The field holds the whole entry here, because convertResultToString puts the
                // full model text into it on a pick.
                mAcTvText = mEditText.getText().toString();

                mTrainAllData = mAcTvText;

                // Opens the target screen before the history is updated; the steps below still
                // run, since starting an activity does not end this method.
                loadActivity();
                hideKeyboard();

                // The first pick into an empty history stores just that entry, with no comma.
                if (getTrainnum.isEmpty()) {
                    getTrainnum = mAcTvText;
                } else {
                    if (("," + getTrainnum + ",").contains("," + mAcTvText + ",")) {
                        // Moves an already-saved entry to the front, cutting only the whole entry
                        // between commas: "B,A,C" with "A" picked gives ",B,C," then "A,B,C".
                        getTrainnum = ("," + getTrainnum + ",").replace("," + mAcTvText + ",", ",");
                        getTrainnum = mAcTvText + getTrainnum.substring(0, getTrainnum.length() - 1);
                    } else {
                        // A new entry goes to the front: history "B,C" with "A" picked becomes
                        // "A,B,C".
                        getTrainnum = mAcTvText + "," + getTrainnum;
                    }

                }

                // Shows only the part before "#", e.g. "12345 - MAIL" for an entry "12345 -
                // MAIL#PUNE", while the history keeps the full entry.
                mEditText.setText(mAcTvText.split("#")[0]);

                saveData();
                loadAdapter();

                mListView.setVisibility(View.VISIBLE);
                // Moves focus off the text field and onto the recent list.
                mListView.requestFocus();
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The clear button is visible only while the field has at least one character.
                if (mEditText.getText().toString().length() >= 1) {
                    mCancel.setVisibility(View.VISIBLE);
                } else {
                    mCancel.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        });


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Rows hold full entry text from the history, so the target screen gets the same
                // extra as after a fresh pick.
                mTrainAllData = arrayList.get(position).getmTrain();
                loadActivity();

            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the field also hides the clear button through the text watcher.
                mEditText.setText("");
            }
        });

        // Restores the history only after all views and listeners exist, since loadAdapter uses
        // mListView.
        loadData();
    }

    /**
     * Sends mTrainAllData under "trainNum" to one of three screens named by mDestinationAct; any
     * other value opens PopupActivity. Callers must set mTrainAllData first.
     */
    public void loadActivity() {

        switch (mDestinationAct) {
            case "loadRoute":
                Intent routeIntent = new Intent(TrainNumberActivity.this, RouteActivity.class);
                routeIntent.putExtra("trainNum", mTrainAllData);
                startActivity(routeIntent);
                break;
            case "loadRuningStatus":
                Intent runningStatusIntent = new Intent(TrainNumberActivity.this, RunningStatusActivity.class);
                runningStatusIntent.putExtra("trainNum", mTrainAllData);
                startActivity(runningStatusIntent);
                break;
            case "loadPlatform":
                Intent platformIntent = new Intent(TrainNumberActivity.this, PlatformNumActivity.class);
                platformIntent.putExtra("trainNum", mTrainAllData);
                startActivity(platformIntent);
                break;
            default:
                Intent popupIntent = new Intent(TrainNumberActivity.this, PopupActivity.class);
                popupIntent.putExtra("trainNum", mTrainAllData);
                startActivity(popupIntent);
                break;
        }

    }

    /**
     * Takes a View so it can serve as a click handler. Saves an empty history and hides the list;
     * the rows in arrayList stay until the next loadAdapter.
     */
    public void clearRecentSearch(View view) {
        hideKeyboard();
        getTrainnum = "";
        mListView.requestFocus();
        saveData();
        mListView.setVisibility(View.GONE);

    }

    /**
     * Uses the window token of the focused view; when nothing has focus the keyboard is left as it
     * is.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Holds one entry string for the autocomplete list.
     */
    static class AutoCompleteTextViewModel {
        String mTrain;

        AutoCompleteTextViewModel(String train) {
            this.mTrain = train;
        }

        String getmTrain() {
            return mTrain;
        }
    }

    /**
     * Autocomplete adapter that shows each entry as number, name and source and filters entries by
     * substring.
     */
    public static class AutoCompleteTextViewAdapter extends ArrayAdapter<AutoCompleteTextViewModel> {

        private List<AutoCompleteTextViewModel> modellist;

        AutoCompleteTextViewAdapter(@NonNull Context context, @NonNull List<AutoCompleteTextViewModel> modelArrayList) {
            super(context, 0, modelArrayList);
            // Keeps a separate copy of the full list. publishResults calls clear(), which empties
            // the list passed to super, so filtering from that list would lose entries after the
            // first narrowed search.
            modellist = new ArrayList<>(modelArrayList);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {

            if (view == null) {
                // Reuses the row view when one is passed back, inflating only when none is given.
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_train_number, parent, false);
            }

            TextView mTrainNum = view.findViewById(R.id.train_num);
            TextView mTrainname = view.findViewById(R.id.train_name);
            TextView mSource = view.findViewById(R.id.start);

            AutoCompleteTextViewModel model = getItem(position);

            if (model != null) {
                // For an entry "12345 - mail#PUNE" this gives number "12345", name "MAIL" and
                // source "PUNE". An entry without "- " or "#" throws an index error, which is
                // caught and printed, leaving the later fields of this row unset.
                try {
                    // extracting the trains number
                    mTrainNum.setText(model.getmTrain().split(" ")[0]);
                    // extracting name of the train stripping out number
                    mTrainname.setText(model.getmTrain().split("- ")[1].split("#")[0].toUpperCase());
                    // extracting the starting or source of the train
                    mSource.setText(model.getmTrain().split("#")[1]);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            return view;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return trainFilter;
        }

        private Filter trainFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs off the UI thread, as Filter does, and reads only modellist, not the
                // adapter's live list.
                FilterResults filterResults = new FilterResults();
                List<AutoCompleteTextViewModel> suggestions = new ArrayList<>();
                // A null or empty constraint shows every train. Any other keeps entries whose
                // lowercased text contains the trimmed, lowercased input.
                if (constraint == null || constraint.length() == 0) {
                    suggestions.addAll(modellist);
                } else {
                    String filterPattern = constraint.toString().toLowerCase().trim();

                    for (AutoCompleteTextViewModel item : modellist) {
                        // filtering with comparing constraint
                        if (item.getmTrain().toLowerCase().contains(filterPattern)) {
                            suggestions.add(item);
                        }
                    }
                }

                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread; replaces the shown rows with the matches and redraws the
                // dropdown.
                clear();
                addAll((List) filterResults.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The full entry text, "#" part included, is what the field receives when a
                // suggestion is picked.
                return ((AutoCompleteTextViewModel) resultValue).getmTrain();
            }
        };

    }

    /**
     * One recent-search row holding a full entry string.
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
     * Adapter for the recent-search list; it reads the passed list by reference, so changes to the
     * activity's arrayList appear after notifyDataSetChanged.
     */
    public static class ListViewAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater inflater;
        List<Model> modellist;
        ArrayList<Model> arrayList;

        public ListViewAdapter(Context context, List<Model> modelList) {
            mContext = context;
            this.modellist = modelList;
            inflater = LayoutInflater.from(mContext);
            this.arrayList = new ArrayList<>();
            this.arrayList.addAll(modelList);
        }

        /**
         * Caches the three row text views in the view's tag so recycled rows skip findViewById.
         */
        public class ViewHolder {
            TextView mTrainNum;
            TextView mTrainName;
            TextView mStart;
        }

        @Override
        public int getCount() {
            return modellist.size();
        }

        @Override
        public Object getItem(int i) {
            return modellist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids; rows carry no stable id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_train_number, null);
                holder.mTrainNum = view.findViewById(R.id.train_num);
                holder.mTrainName = view.findViewById(R.id.train_name);
                holder.mStart = view.findViewById(R.id.start);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            Model model = modellist.get(i);

            if (model != null) {
                try {
                    // extracting the trains number
                    holder.mTrainNum.setText(model.getmTrain().split(" ")[0]);
                    // extracting name of the train stripping out number
                    holder.mTrainName.setText(model.getmTrain().split("- ")[1].split("#")[0].toUpperCase());
                    // extracting the starting or source of the train
                    holder.mStart.setText(model.getmTrain().split("#")[1]);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return view;

        }

    }

    /**
     * Writes the history string under TRAINNUM; apply() updates memory at once and writes to disk
     * in the background.
     */
    public void saveData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TRAINNUM, getTrainnum);
        editor.apply();
    }

    public void loadData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // A missing key gives "", so getTrainnum is non-null for the isEmpty check in the pick
        // handler.
        getTrainnum = sharedPreferences.getString(TRAINNUM, "");

        // An empty history builds no rows and leaves the list without an adapter until a pick
        // calls loadAdapter.
        if (getTrainnum != null && !getTrainnum.isEmpty()) {
            loadAdapter();
        }

    }

    public void loadAdapter() {

        arrayList.clear();
        // Undoes an empty slot that an earlier move-to-front edit left in a saved history. Only
        // one ",," per run is collapsed, and a trailing comma is not removed.
        getTrainnum = getTrainnum.replace(",,", ",");

        // Splits on commas and strips spaces around them, so "A , B,C" gives A, B and C.
        List<String> trainList = new ArrayList<>(Arrays.asList(getTrainnum.split("\\s*,\\s*")));
        String[] trainListArray = trainList.toArray(new String[0]);


        for (String train : trainListArray) {
            Model model = new Model(train);
            arrayList.add(model);
        }

        // Attaches the adapter, which has not been set on the list before the first load.
        mListView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    /**
     * Closes this screen; takes a View so it can serve as a click handler.
     */
    public void finishActivity(View view) {
        finish();
    }

}
