/*
 * Lists the designers of the signed-in user's charts so one can be picked. It is built from a
 * single "chart" query: the included designer of each chart is collected once per case-insensitive
 * name, sorted by name and handed to the adapter. Typing filters the loaded rows inside the
 * adapter without querying again. Tapping a designer opens FragChart with that designer in its
 * arguments, and the header add button opens FragAddChat.
 */
package com.bellara.xstitchplus.fragments.inventory.charts;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.CommonSearchListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragSearchChartList extends Fragment {

    private MainActivity mMainActivity;
    private CommonSearchListAdapter mAdapter;
    private TextView mEmptyTextView;

    private ProgressBar pbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.select_designer);

        // Bound on resume and cleared in onPause, because the add button is shared through
        // MainActivity with the other chart screens.
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChart();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    public FragSearchChartList() {
        // Required empty public constructor
    }

    /**
     * Factory method that creates a new instance of this fragment
     * with an empty argument bundle. The parameters are not used.
     *
     * @return A new instance of fragment FragSearchChartList.
     */
    public static FragSearchChartList newInstance(String param1, String param2) {
        FragSearchChartList fragment = new FragSearchChartList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_designer_list, container, false);

        pbar = v.findViewById(R.id.pbar);


        mEmptyTextView = v.findViewById(R.id.emptyTextView);

        ListView listView = v.findViewById(R.id.listView1);
        // The adapter starts empty and is filled by updateListView. Its filter reports through
        // onSearchResult whether the typed text left any rows.
        mAdapter = new CommonSearchListAdapter(new ArrayList<>(),getActivity(), "", new CommonSearchListAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject designer) {
                changeSearchFragment(designer);
            }

            @Override
            public void onSearchResult(boolean result) {
                // A false result hides the empty text and a true result shows it. This differs
                // from updateListView, which decides from the size of the loaded list.
                if (!result){
                    mEmptyTextView.setVisibility(View.GONE);
                }
                else
                {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        listView.setAdapter(mAdapter);


        EditText searchbox = v.findViewById(R.id.editText1);
        ImageView ivCancel = v.findViewById(R.id.ivcancel);
        ivCancel.setTag("Cancel");

        ivCancel.setVisibility(View.INVISIBLE);

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchbox.setText("");
                ivCancel.setVisibility(View.INVISIBLE);
            }
        });

        searchbox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchbox.getText().toString().length() > 0) {

                    ivCancel.setVisibility(View.VISIBLE);
                } else {

                    ivCancel.setVisibility(View.INVISIBLE);
                }

                // Filtering runs on the rows already loaded, so typing sends no new network
                // request.
                mAdapter.getFilter().filter(s);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // getData runs on every view creation, including a return through the back stack, so the
        // designer list reflects charts added meanwhile.
        getData();

        return v;
    }

    private void getData() {
        ParseUser user = ParseUser.getCurrentUser();

        // Fetches all of the user's charts rather than designers. No search text or designer
        // filter is applied, because designers are derived from the charts.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("chart");
        // Including the designer pointer fills in its fields, so getString("name") below can read
        // the name without another request.
        query.include("designer");
        query.whereEqualTo("owner", user);
        query.orderByAscending("name");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setLimit(10000);
        pbar.setVisibility(View.VISIBLE);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> itemlist, ParseException e) {
                if (e == null) {

                    // Collect each designer once, compared by name ignoring case
                    List<ParseObject> list = new ArrayList<>();

                    // Charts arrive sorted by chart name, and the first designer seen for each
                    // name is kept. Designers "Anna" and "anna" end up as one entry. Charts
                    // without a designer are skipped. Each chart scans the whole list, so the cost
                    // grows with charts times designers.
                    for (ParseObject chart : itemlist)
                    {
                        ParseObject designer = chart.getParseObject("designer");
                        if (designer != null) {
                            boolean contain = false;
                            for (ParseObject listedDesigner : list) {
                                String name = listedDesigner.getString("name");
                                if (name.equalsIgnoreCase(designer.getString("name"))) {
                                    contain = true;
                                    break;
                                }
                            }
                            if (!contain) {
                                list.add(designer);
                            }
                        }
                    }

                    // compareTo is case-sensitive, so "Zoe" sorts before "anna" because uppercase
                    // letters have lower character codes.
                    Collections.sort(list, new Comparator<ParseObject>() {
                        @Override
                        public int compare(ParseObject lhs, ParseObject rhs) {
                            String name1 = lhs.getString("name");
                            String name2 = rhs.getString("name");
                            return name1.compareTo(name2);
                        }
                    });

                    updateListView(list);
                }
                else{
                    System.out.print("Error getting designers: " + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }
                // The progress bar is hidden after both success and failure. On failure the
                // previous list stays on screen and the error is shown.
                pbar.setVisibility(View.GONE);
            }
        });
    }

    private void updateListView(final List<ParseObject> itemlist){

        // An empty list means none of the user's charts has a designer set.
        if (itemlist.size() > 0){
            mEmptyTextView.setVisibility(View.GONE);
        }
        else{
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        mAdapter.updateNewList(itemlist);
        mAdapter.notifyDataSetChanged();
    }

    private void addChart(){

        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        // The picker has no designer selected, so FragAddChat is opened without arguments.
        Fragment frag = new FragAddChat();

        fm.beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
    }

    private void changeSearchFragment(ParseObject designer){

        Bundle bundle = new Bundle();
        // FragChart reads this key in onCreate and restricts both its chart query and its add
        // action to this designer.
        bundle.putParcelable("KEY_SELECTED_DESIGNER", designer);

        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        Fragment newFragment = new FragChart();
        newFragment.setArguments(bundle);
        fm.beginTransaction()
                .replace(R.id.content_frame, newFragment) // Add fragment on layout R.id.content_frame
                .addToBackStack(null)     // back button will remove this fragment
                .commit();
    }

}
