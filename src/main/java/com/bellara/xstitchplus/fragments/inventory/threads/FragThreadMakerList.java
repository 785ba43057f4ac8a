/*
 * Shows the thread makers from the thread_maker Parse class with a Custom entry on top, and routes
 * a tap to the next step. getData fetches up to 500 makers, removes repeats whose names differ
 * only in case, sorts them, puts Custom first and hands the list to the adapter. Choosing Custom
 * opens the user's custom thread list, and any other maker opens the type chooser with the maker
 * name in its arguments.
 */
package com.bellara.xstitchplus.fragments.inventory.threads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.CommonListAdapter;
import com.bellara.xstitchplus.parseclasses.ThreadMakerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragThreadMakerList extends Fragment {

	private CommonListAdapter mAdapter;
	private MainActivity mMainActivity;
	private ProgressBar pbar;

	public FragThreadMakerList() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mMainActivity = (MainActivity) context ;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only the left button and the heading are set here, and onPause leaves them as they are.
		mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
		mMainActivity.mHeadingText.setText(R.string.choose_maker);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public static FragThreadMakerList newInstance(String param1, String param2) {
		FragThreadMakerList fragment = new FragThreadMakerList();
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
		View view = inflater.inflate(R.layout.frag_project_status, container, false);

		pbar = view.findViewById(R.id.pbar);

		ListView mListView = view.findViewById(R.id.listView1);
		List<ThreadMakerModel> modelList = new ArrayList<>();
		mAdapter = new CommonListAdapter(modelList, getActivity(), new CommonListAdapter.onClick() {
			@Override
			public void onItemClick(ThreadMakerModel model) {

				changeThreadMakerFragment(model.getName());
			}
		});
		mListView.setAdapter(mAdapter);

		// Unlike the custom list, this query does not depend on a signed-in user, so it runs every
		// time the view is built.
		getData();

		return view;
	}
	private void getData() {

		ParseQuery<ThreadMakerModel> query = ParseQuery.getQuery("thread_maker");
		query.orderByAscending("name");
		query.setLimit(500);
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		pbar.setVisibility(View.VISIBLE);
		query.findInBackground(new FindCallback<ThreadMakerModel>() {
			public void done(List<ThreadMakerModel> modelList, ParseException e) {

				if (e == null) {

					// Strip out duplicates to produce unique list of makers
					List<ThreadMakerModel> uniqueMakers = new ArrayList<>();
					// The first maker seen for each name, ignoring case, is kept, so with rows
					// "Silk" then "SILK" only "Silk" stays. Rows with a null name are dropped,
					// which also lets the comparator below call getName without a null check. The
					// inner scan makes this pass quadratic in the row count, which the 500 limit
					// bounds.
					for (ThreadMakerModel maker : modelList) {
						String name = maker.getName();
						if (name != null) {
							boolean found = false;
							for (ThreadMakerModel model : uniqueMakers) {
								if (model.getName().equalsIgnoreCase(name)) {
									found = true;
									break;
								}
							}
							if (!found) {
								uniqueMakers.add(maker);
							}
						}
					}

					// Note: Sorted at query now
					Collections.sort(uniqueMakers, new Comparator<ThreadMakerModel>() {
						@Override
						public int compare(ThreadMakerModel p1, ThreadMakerModel p2) {

							// compareTo is case-sensitive, so uppercase initials sort before
							// lowercase ones, and "Zephyr" comes before "alpaca".
							return p1.getName().compareTo(p2.getName());  // Ascending
						}
					});

					// Special add of "Custom" entry
					ThreadMakerModel model = new ThreadMakerModel();
					model.setName("Custom");
					// Inserted after sorting so Custom stays first. It is added after the
					// duplicate pass, so a server maker named Custom would show up as a second
					// row.
					uniqueMakers.add(0, model);

					updateListView(uniqueMakers);

				} else {
					System.out.print("Error getting thread makers: " + e.getLocalizedMessage());
					mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
				}
				pbar.setVisibility(View.GONE);
			}
		});
	}

	private void updateListView(List<ThreadMakerModel> mList) {

		mAdapter.updateNewList(mList);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Any row whose name equals Custom, ignoring case, opens the custom thread list, so the
	 * server-side row with that name would open it too.
	 */
	private void changeThreadMakerFragment(String maker) {

			// Special case for custom
			if (maker.equalsIgnoreCase("Custom")) {

			FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
			Fragment fragment = new FragThreadCustomVC();
			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, fragment)
					.addToBackStack(null)
					.commit();
		} else {
			Bundle bundle = new Bundle();
			// The type chooser receives the maker's display name under KEY_MAKER.
			bundle.putString("KEY_MAKER", maker);

			FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
			Fragment fragment = new FragThreadChooseTypeList();
			fragment.setArguments(bundle);
			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, fragment)
					.addToBackStack(null)
					.commit();
		}
	}
}
