/*
 * Lets the user pick a train and returns the pick to the calling screen as the "startEndText"
 * result extra. Suggestions come from the trainName string array, whose entries are split at "#"
 * into a name part and a number part, and AutoCompleteTextViewAdapter filters them as the user
 * types. Picking a suggestion also updates a comma-separated history of recent picks, newest
 * first, held in getTrainname and saved to SharedPreferences. loadAdapter splits that history into
 * the list below the field, and tapping a listed entry returns it too. loadData runs in onCreate,
 * so the history is loaded before any pick can read it.
 */
package com.lannevan.indianrailapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class TrainNameActivity extends Activity {

    AutoCompleteTextView mEditText;
    AutoCompleteTextViewAdapter mACTVAdapter;
    /**
     * Holds every entry from the string array; the suggestion adapter is built over it.
     */
    ArrayList<AutoCompleteTextViewModel> mACTVarrayList = new ArrayList<>();
    ListViewAdapter adapter;
    ListView mListView;
    /**
     * ListViewAdapter reads this list directly, and loadAdapter clears and refills it.
     */
    ArrayList<Model> arrayList = new ArrayList<>();
    /**
     * mAcTvText is the text a suggestion pick put in the field, and mTrainAllData is what
     * loadActivity sends back.
     */
    String mTrainAllData, mAcTvText;
    ImageView mCancel;

    /**
     * Recent picks joined by commas, newest first, where "" means none. The pick handler calls
     * isEmpty on it without a null check, so loadData must have set it first.
     */
    private String getTrainname;

    /**
     * These are the preference file name and key under which the history string is saved.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String TRAINNAME = "trainname";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected void onCreate(final Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_train_name);

        String[] trains = getResources().getStringArray(R.array.trainName);
        for (String train : trains) {
            AutoCompleteTextViewModel model = new AutoCompleteTextViewModel(train);
            mACTVarrayList.add(model);
        }

        mCancel = findViewById(R.id.cancel);
        mEditText = findViewById(R.id.actv);
        mACTVAdapter = new AutoCompleteTextViewAdapter(TrainNameActivity.this, mACTVarrayList);
        mEditText.setAdapter(mACTVAdapter);
        mEditText.requestFocus();

        mListView = findViewById(R.id.mListView);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // The list gets this adapter only in loadAdapter, so with an empty history no adapter is
        // set.
        adapter = new ListViewAdapter(TrainNameActivity.this, arrayList);

        mEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field holds the raw "name#number" entry that convertResultToString produced
                // for the pick.
                mAcTvText = mEditText.getText().toString();
                mTrainAllData = mAcTvText;
                // loadActivity sets the result and calls finish, which does not end this method.
                // The history update and save below still run before the screen closes.
                loadActivity();
                hideKeyboard();

                // A pick already in the history has its old copy cut out and moves to the front;
                // only a whole entry, between commas, is cut, so an entry that holds the pick's
                // text stays as it is.
                if (getTrainname.isEmpty()) {
                    getTrainname = mAcTvText;
                } else if (("," + getTrainname + ",").contains("," + mAcTvText + ",")) {
                    getTrainname = ("," + getTrainname + ",").replace("," + mAcTvText + ",", ",");
                    // For example, with history "B,A,C" and the pick "A", wrapping gives
                    // ",B,A,C,". Cutting ",A," leaves ",B,C,", and dropping the last comma and
                    // putting the pick in front gives "A,B,C".
                    getTrainname = mAcTvText + getTrainname.substring(0, getTrainname.length() - 1);
                } else {
                    // A new pick goes to the front, which keeps the history newest first.
                    getTrainname = mAcTvText + "," + getTrainname;
                }
                // The text is only rewritten for display, for example "Abc#123" becomes "Abc
                // (123)"; the result was already sent back by loadActivity.
                mEditText.setText(mAcTvText.replace("#", " (") + ")");
                // The updated history is saved before loadAdapter rebuilds the list from it.
                saveData();
                loadAdapter();
                mListView.setVisibility(View.VISIBLE);
                mListView.requestFocus();
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field has text.
                if (mEditText.getText().toString().length() >= 1) {
                    mCancel.setVisibility(View.VISIBLE);
                } else {
                    mCancel.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A history entry is returned exactly as stored, and its place in the history does
                // not change.
                mTrainAllData = arrayList.get(position).getmTrain();
                loadActivity();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });

        loadData();
    }

    public void loadActivity() {
        Intent intent = new Intent();
        intent.putExtra("startEndText", mTrainAllData);
        setResult(RESULT_OK, intent);
        // The slide-down transition after finish matches the exit on back.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    public void clearRecentSearch(View view) {
        hideKeyboard();
        // The history is emptied both in memory and in storage. The list is hidden rather than
        // rebuilt, because splitting "" would give one blank row.
        getTrainname = "";
        mListView.requestFocus();
        saveData();
        mListView.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        // The window token comes from the focused view; if nothing has focus, the keyboard is left
        // as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void saveData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TRAINNAME, getTrainname);
        // apply writes to disk in the background, but later reads of these preferences see the new
        // value at once.
        editor.apply();
    }

    public void loadData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // The value is "" when nothing has been saved, and the list is filled only for a non-empty
        // history.
        getTrainname = sharedPreferences.getString(TRAINNAME, "");
        if (getTrainname != null) {
            if (!getTrainname.isEmpty())
                loadAdapter();
        }
    }

    public void loadAdapter() {
        arrayList.clear();
        // Each pair of adjacent commas collapses into one before the split, so a blank between
        // them does not become a row. The cleaned string is kept in memory but not saved here.
        getTrainname = getTrainname.replace(",,", ",");
        // Splitting on commas also trims whitespace around each entry.
        List<String> trainList = new ArrayList<>(Arrays.asList((getTrainname).split("\\s*,\\s*")));
        String[] trainListArray = trainList.toArray(new String[0]);
        for (String train : trainListArray) {
            Model model = new Model(train);
            arrayList.add(model);
        }
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public static class Model {
        String mTrain;

        Model(String mTrain) {
            this.mTrain = mTrain;
        }

        String getmTrain() {
            return mTrain;
        }
    }

    public static class ListViewAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        List<Model> modellist;
        ArrayList<Model> arrayList;

        public ListViewAdapter(Context context, List<Model> modellist) {
            mContext = context;
            this.modellist = modellist;
            inflater = LayoutInflater.from(mContext);
            arrayList = new ArrayList<>();
            this.arrayList.addAll(modellist);
        }

        public class ViewHolder {
            TextView mTrainNum, mTrainName;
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

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled row reuses the holder stored in its tag, so the two lookups run only once
            // per inflated row.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_train_name, null);
                holder.mTrainNum = view.findViewById(R.id.train_num);
                holder.mTrainName = view.findViewById(R.id.train_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Model model = modellist.get(position);
            if (model != null) {
                try {
                    // Entries have the form "name#number": part 1 is shown as the number and part
                    // 0 as the upper-cased name. An entry without "#" makes index 1 throw; the
                    // catch logs it and neither field is set.
                    holder.mTrainNum.setText(model.getmTrain().split("#")[1]);
                    holder.mTrainName.setText(model.getmTrain().split("#")[0].toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return view;
        }
    }

    static class AutoCompleteTextViewModel {
        String mTrain;

        AutoCompleteTextViewModel(String mTrain) {
            this.mTrain = mTrain;
        }

        String getmTrain() {
            return mTrain;
        }
    }

    /**
     * Matches suggestions against a private copy of the full list and shows the matches through
     * the ArrayAdapter's own contents.
     */
    public static class AutoCompleteTextViewAdapter extends ArrayAdapter<AutoCompleteTextViewModel> {
        private List<AutoCompleteTextViewModel> modellist;

        AutoCompleteTextViewAdapter(@NonNull Context context, @NonNull List<AutoCompleteTextViewModel> trainList) {
            super(context, 0, trainList);
            // ArrayAdapter keeps the passed list as its contents, and publishResults clears and
            // refills those contents. This separate copy keeps every entry available to the
            // filter.
            modellist = new ArrayList<>(trainList);
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // The same Filter instance is returned on every call.
            return trainFilter;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View base, @NonNull ViewGroup parent) {
            if (base == null) {
                base = LayoutInflater.from(getContext()).inflate(R.layout.item_train_name, parent, false);
            }
            final TextView mTrainNum = base.findViewById(R.id.train_num);
            final TextView mTrainName = base.findViewById(R.id.train_name);

            // getItem reads the current filtered contents, not the full copy.
            AutoCompleteTextViewModel autoCompleteTextViewModel = getItem(position);
            if (autoCompleteTextViewModel != null) {
                try {
                    mTrainNum.setText(autoCompleteTextViewModel.getmTrain().split("#")[1]);
                    mTrainName.setText(autoCompleteTextViewModel.getmTrain().split("#")[0].toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return base;
        }

        private Filter trainFilter = new Filter() {
            // This runs on the Filter's worker thread and reads only the full copy, never the
            // adapter's contents.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<AutoCompleteTextViewModel> suggestions = new ArrayList<>();
                // With no constraint or an empty one, every entry is suggested; otherwise an entry
                // matches when it contains the trimmed input, ignoring case.
                if (constraint == null || constraint.length() == 0) {
                    suggestions.addAll(modellist);
                } else {
                    String filterPattern = constraint.toString().toLowerCase().trim();
                    for (AutoCompleteTextViewModel item : modellist) {
                        if (item.getmTrain().toLowerCase().contains(filterPattern)) {
                            suggestions.add(item);
                        }
                    }
                }

                filterResults.values = suggestions;
                filterResults.count = suggestions.size();

                return filterResults;
            }

            // This runs on the UI thread and replaces the adapter's contents with the matches, so
            // the count and getItem follow the latest filter.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                addAll((List) results.values);
                notifyDataSetChanged();
            }

            // On a pick, the field receives the chosen entry's raw "name#number" text, which the
            // pick handler then rewrites for display.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((AutoCompleteTextViewModel) resultValue).getmTrain();
            }
        };
    }

    public void finishActivity(View view) {
        // This exit uses the same slide-down transition as back.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }
}
