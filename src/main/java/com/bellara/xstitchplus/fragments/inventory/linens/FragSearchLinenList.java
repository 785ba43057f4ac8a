/*
 * Lists the distinct makers found among the signed-in user's linens. It loads up to 2000 of the
 * user's linen records with their maker attached, keeps one maker per name ignoring case, sorts
 * the makers by name and shows them. Tapping a maker opens FragLinen with that maker, replacing
 * this screen and adding it to the back stack. Unlike the maker picker, it leaves the activity's
 * add and trash buttons as they are.
 */
package com.bellara.xstitchplus.fragments.inventory.linens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class FragSearchLinenList extends Fragment {

    private ProgressBar pbar;
    private CommonSearchListAdapter mAdapter;
    private MainActivity mMainActivity;

    public FragSearchLinenList() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The heading is set on every resume because other screens change the same shared header.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.select_maker);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public static FragSearchLinenList newInstance(String param1, String param2) {
        FragSearchLinenList fragment = new FragSearchLinenList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_designer_list, container, false);

        pbar = v.findViewById(R.id.pbar);
        TextView emptyTextView = v.findViewById(R.id.emptyTextView);
        // The empty text stays hidden, so a user with no makers sees a blank list. The adapter's
        // onSearchResult below does nothing.
        emptyTextView.setVisibility(View.GONE);

        ListView listView = v.findViewById(R.id.listView1);
        mAdapter = new CommonSearchListAdapter(new ArrayList<ParseObject>(), getActivity(), "",
                new CommonSearchListAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject model) {
                changeSearchFragment(model);
            }

            @Override
            public void onSearchResult(boolean isEmpty) {
            }
        });
        listView.setAdapter(mAdapter);

        RelativeLayout searchLayout = v.findViewById(R.id.searchLayout);
        searchLayout.setVisibility(View.GONE);

        getData();

        return v;
    }

    private void getData() {
        ParseUser user = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("linen");
        // include fetches each linen's maker object in the same query, so getParseObject("maker")
        // below returns a maker whose fields are loaded.
        query.include("maker");
        // Only linens whose owner is the signed-in user match, compared by object pointer.
        query.whereEqualTo("owner", user);
        // This raises the cap above Parse's default row limit. Linens beyond 2000 are not read, so
        // makers used only by those linens do not appear.
        query.setLimit(2000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        pbar.setVisibility(View.VISIBLE);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    List<ParseObject> makers = new ArrayList<>();
                    // Deduplication is a linear scan over the makers kept so far, and the first
                    // object seen for each name is the one kept. For example, linens with makers
                    // "Alpha", "alpha" and "Beta" give two entries: "alpha" matches "Alpha"
                    // ignoring case and is dropped.
                    for (ParseObject obj : results) {
                        ParseObject maker = obj.getParseObject("maker");
                        // Linens with no maker set are skipped.
                        if (maker != null) {
                            boolean isExists = false;
                            for (ParseObject m : makers) {
                                if (m.getString("name").equalsIgnoreCase(maker.getString("name"))) {
                                    isExists = true;
                                    break;
                                }
                            }
                            if (!isExists) {
                                makers.add(maker);
                            }
                        }
                    }

                    // The sort runs after deduplication and uses case-sensitive compareTo, so
                    // uppercase names come first. For example, "Zeta" sorts before "beta" because
                    // 'Z' (90) is less than 'b' (98).
                    Collections.sort(makers, new Comparator<ParseObject>() {
                        @Override
                        public int compare(ParseObject model1, ParseObject model2) {
                            return (model1.getString("name").compareTo(model2.getString("name")));
                        }
                    });

                    updateListView(makers);
                } else {
                    // On error the list keeps its previous contents, the progress bar is hidden
                    // and the error is shown.
                    System.out.print("Error getting designers: "
                            + e.getLocalizedMessage());
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                }

                pbar.setVisibility(View.GONE);
            }
        });
    }

    private void updateListView(List<ParseObject> models) {

        mAdapter.updateNewList(models);
        mAdapter.notifyDataSetChanged();
    }

    private void changeSearchFragment(ParseObject maker) {
        Bundle bundle = new Bundle();
        // FragLinen receives the tapped maker under KEY_SELECTED_MAKER, while FragLinensMain opens
        // the same fragment without it.
        bundle.putParcelable("KEY_SELECTED_MAKER", maker);

        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();

        FragLinen fragLinen = new FragLinen();
        fragLinen.setArguments(bundle);
        // Going back pops this transaction. If the view is rebuilt, onCreateView calls getData
        // again and the maker list is reloaded.
        fragmentManager.beginTransaction().replace
                (R.id.content_frame, fragLinen)
                .addToBackStack(null).commit();
    }
}
