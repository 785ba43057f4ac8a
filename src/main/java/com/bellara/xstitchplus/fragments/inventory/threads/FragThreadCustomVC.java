/*
 * Lists the signed-in user's custom thread records from the thread_custom Parse class, ordered by
 * the number inside each name, and lets the user filter them, open one for editing or add a new
 * one. onCreateView builds the adapter around an empty list, then getData fetches in the
 * background and hands the sorted result to updateListView, which swaps it into the adapter and
 * toggles the empty message. While resumed, the fragment borrows MainActivity's shared left and
 * add buttons, and onPause hides them again and clears the add listener. Item taps and the add
 * button each replace the content frame and push onto the back stack.
 */
package com.bellara.xstitchplus.fragments.inventory.threads;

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
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.ThreadCustomListAdapter;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryCustomModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragThreadCustomVC extends Fragment {

	private ThreadCustomListAdapter mAdapter;
	private MainActivity mMainActivity;
	private ProgressBar pbar;
	private TextView mEmptyText;
	private ParseUser mUser;

	public FragThreadCustomVC() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast means this fragment can only attach to MainActivity, whose shared header views
		// the lifecycle methods below drive.
		mMainActivity = (MainActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();

		mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
		mMainActivity.mAddButton.setVisibility(View.VISIBLE);
		mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
		mMainActivity.mHeadingText.setText(R.string.thread);
		// The listener is set again on every resume because onPause clears it, and the add button
		// is shared with other screens.
		mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				changeAddTheadFragment();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hiding the buttons and dropping the listener here keeps the shared header from calling
		// into this fragment once another screen is shown.
		mMainActivity.mLeftButton.setVisibility(View.GONE);
		mMainActivity.mAddButton.setVisibility(View.GONE);
		mMainActivity.mAddButton.setOnClickListener(null);
	}

	public static FragThreadCustomVC newInstance(String param1, String param2) {
		FragThreadCustomVC fragment = new FragThreadCustomVC();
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
		View view = inflater.inflate(R.layout.frag_thread_vc, container, false);

		pbar = view.findViewById(R.id.pbar);
		mEmptyText = view.findViewById(R.id.emptyText);
		mEmptyText.setText("No custom threads found. Use + button to add.");

		TextView empty = view.findViewById(R.id.emptyTextView);
		empty.setText("Custom");

		ListView mListView = view.findViewById(R.id.listView1);
		List<ThreadInventoryCustomModel> modelList = new ArrayList<>();
		// The adapter starts empty and is filled only when the query returns. onSearchResult
		// reports whether the current filter left any rows, so the empty message follows the
		// search as well as the load.
		mAdapter = new ThreadCustomListAdapter(modelList, getActivity(), new ThreadCustomListAdapter.onClick() {
			@Override
			public void onItemClick(ThreadInventoryCustomModel model) {

				changeEditTheadFragment(model);
			}

			@Override
			public void onSearchResult(boolean isEmpty) {

				if (!isEmpty) {
					mEmptyText.setVisibility(View.GONE);
				} else {
					mEmptyText.setVisibility(View.VISIBLE);
				}
			}
		});
		mListView.setAdapter(mAdapter);

		// Without a signed-in user no query runs and the list stays empty.
		mUser = ParseUser.getCurrentUser();
		if (mUser != null) {
			getData();
		}

		EditText searchbox = view.findViewById(R.id.editText1);
		ImageView ivCancel = view.findViewById(R.id.ivcancel);
		ivCancel.setTag("Cancel");
		// The clear icon starts hidden and appears only while the search box holds text.
		ivCancel.setVisibility(View.INVISIBLE);
		ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				searchbox.setText("");
				ivCancel.setVisibility(View.INVISIBLE);
			}
		});
		searchbox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (searchbox.getText().toString().length() > 0) {
					ivCancel.setVisibility (View.VISIBLE);
				} else {
					ivCancel.setVisibility (View.INVISIBLE);
				}

				// Each keystroke filters the list again against the full text typed so far.
				mAdapter.getFilter().filter(s);
				mAdapter.notifyDataSetChanged();
			}
		});

		return view;
	}

	private void getData() {

		// Only records owned by the current user are fetched, up to 2000, and with
		// NETWORK_ELSE_CACHE a failed network call falls back to the cached result.
		ParseQuery<ThreadInventoryCustomModel> query = ParseQuery.getQuery("thread_custom");
		query.whereEqualTo("owner", mUser);
		query.orderByAscending("name");
		query.setLimit(2000);
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		pbar.setVisibility(View.VISIBLE);
		query.findInBackground(new FindCallback<ThreadInventoryCustomModel>() {
			public void done(List<ThreadInventoryCustomModel> modelList, ParseException e) {

				if (e == null && modelList != null) {

					// This sort replaces the query's name order with order by the digits in each
					// name: "Red 3" has key 3 and "Blue 12" has key 12, so Red 3 comes first.
					// Names without digits get key 0 and sort to the top, and because
					// Collections.sort is stable, equal keys keep the server's alphabetical order.
					Collections.sort(modelList, new Comparator<ThreadInventoryCustomModel>() {
						@Override
						public int compare(ThreadInventoryCustomModel o1, ThreadInventoryCustomModel o2) {
							// colors are sorted with numbers
							return extractInt(o1.getName()).compareTo(extractInt(o2.getName()));
						}

						// All digits are joined wherever they sit, so "A1B2" gives 12, and
						// BigInteger keeps a long run of digits from overflowing.
						BigInteger extractInt(String s) {
							String num = s.replaceAll("\\D", "");
							// return 0 if no digits found
							return num.isEmpty() ? BigInteger.ZERO : new BigInteger(num);
						}
					});

					updateListView(modelList);
				} else {
					System.out.print("Error getting thread makers: " + e.getLocalizedMessage());
					mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
				}
				// Runs after both branches, so the spinner is hidden whether the load succeeded or
				// failed.
				pbar.setVisibility(View.GONE);
			}
		});
	}

	private void updateListView(List<ThreadInventoryCustomModel> mList) {

		if (mList.size() > 0) {
			mEmptyText.setVisibility(View.GONE);
		} else {
			mEmptyText.setVisibility(View.VISIBLE);
		}

		mAdapter.updateNewList(mList);
		mAdapter.notifyDataSetChanged();
	}

	private void changeAddTheadFragment() {

		FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
		Fragment fragment = new FragThreadCustomAdd();
		// addToBackStack lets the back button return to this list, which then rebuilds its view
		// and runs getData again.
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment)
				.addToBackStack(null)
				.commit();

	}

	private void changeEditTheadFragment(ThreadInventoryCustomModel mCustomInventoryModel) {

		Bundle bundle = new Bundle();
		// The tapped record is passed as a Parcelable under KEY_UPDATE_THREAD.
		bundle.putParcelable("KEY_UPDATE_THREAD", mCustomInventoryModel);

		FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
		Fragment fragment = new FragThreadCustomEdit();
		fragment.setArguments(bundle);
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment)
				.addToBackStack(null)
				.commit();

	}
}
