/*
 * Shows one thread inventory record passed in the arguments and lets the user change its on-hand
 * count and notes, save it, delete it or add it to the shopping list. onCreate reads the record,
 * onCreateView binds the views and calls populateData to fill them, and the plus and minus icons
 * adjust the count held in a text view. While resumed, MainActivity's shared header buttons become
 * save, trash and shopping basket, wired to performSaveAction, deleteAction and
 * saveShoppingAction, and onPause hides and unwires them. Saving pops the back stack when the save
 * returns, and a delete pops it after the user's thread total is recounted.
 */
package com.bellara.xstitchplus.fragments.inventory.threads;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.parseclasses.ShoppingListModel;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryCustomModel;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryModel;
import com.bellara.xstitchplus.parseclasses.ThreadModel;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

public class FragThreadEdit extends Fragment implements View.OnClickListener {

	private MainActivity mMainActivity;
	private TextInputEditText mThreadEditText;
	private TextInputEditText mNumberEditText;
	private TextInputEditText mMakerEditText;
	private TextInputEditText mTypeEditText;
	private EditText mNotesEditText;
	private TextView mNumberHandTextView;
	private ImageView mPlusImageView;
	private ImageView mMinusImageView;
	private ProgressBar pbar;
	private ParseUser mUser;
	private ThreadInventoryModel mThreadInventoryModel;

	public FragThreadEdit() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for the shared header views, dialogs and fragment manager used throughout this
		// screen.
		mMainActivity = (MainActivity) context;
	}

	@Override
	public void onResume() {
		super.onResume();

		mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
		mMainActivity.mAddButton.setVisibility(View.VISIBLE);
		mMainActivity.mGridButton.setVisibility(View.VISIBLE);
		mMainActivity.mListButton.setVisibility(View.VISIBLE);

		// The shared buttons are relabelled here, with add as save, grid as trash and list as
		// shopping basket. Icons and listeners are set together on each resume because onPause
		// clears the listeners.
		mMainActivity.mAddButton.setImageResource(R.mipmap.save);
		mMainActivity.mGridButton.setImageResource(R.mipmap.trash);
		mMainActivity.mListButton.setImageResource(R.mipmap.shoppingbasket);

		mMainActivity.mHeadingText.setText(R.string.thread);
		mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				performSaveAction();
			}
		});
		mMainActivity.mGridButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				deleteAction();
			}
		});
		mMainActivity.mListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				saveShoppingAction();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		mMainActivity.mLeftButton.setVisibility(View.GONE);
		mMainActivity.mAddButton.setVisibility(View.GONE);
		mMainActivity.mGridButton.setVisibility(View.GONE);
		mMainActivity.mListButton.setVisibility(View.GONE);
		// Clearing all three listeners stops the shared buttons from saving, deleting or listing
		// this record once another screen is showing.
		mMainActivity.mAddButton.setOnClickListener(null);
		mMainActivity.mGridButton.setOnClickListener(null);
		mMainActivity.mListButton.setOnClickListener(null);
	}

	public static FragThreadEdit newInstance(String param1, String param2) {
		FragThreadEdit fragment = new FragThreadEdit();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// The record comes from KEY_UPDATE_THREAD, and without arguments it stays null, so
			// populateData leaves every field as the layout has it.
			mThreadInventoryModel = getArguments().getParcelable("KEY_UPDATE_THREAD");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_thread_update, container, false);

		pbar = view.findViewById(R.id.pbar);
		mThreadEditText = view.findViewById(R.id.editText1);
		mNumberEditText = view.findViewById(R.id.editText2);
		mMakerEditText = view.findViewById(R.id.editText3);
		mTypeEditText = view.findViewById(R.id.editText4);
		mNotesEditText = view.findViewById(R.id.editText5);

		// TYPE_NULL keeps the keyboard away from the name, number, maker and type fields, so only
		// the notes box and the count can be changed.
		mThreadEditText.setInputType(InputType.TYPE_NULL);
		mNumberEditText.setInputType(InputType.TYPE_NULL);
		mMakerEditText.setInputType(InputType.TYPE_NULL);
		mTypeEditText.setInputType(InputType.TYPE_NULL);

		mNumberHandTextView = view.findViewById(R.id.textView1);
		mPlusImageView = view.findViewById(R.id.ivAdd);
		mMinusImageView = view.findViewById(R.id.ivRemove);
		mPlusImageView.setOnClickListener(this);
		mMinusImageView.setOnClickListener(this);

		mUser = ParseUser.getCurrentUser();

		populateData();

		return view;
	}

	private void populateData() {

		if (mThreadInventoryModel != null) {

			// Each missing value gets a fallback text, and these texts also end up in the shopping
			// list name built by saveShoppingAction.
			String ident = mThreadInventoryModel.getName();
			if (ident != null) {
				mThreadEditText.setText(ident);
			} else {
				mThreadEditText.setText("Unknown Name");
			}
			ThreadModel tModel = mThreadInventoryModel.getThread();
			// Number, maker and type come from the linked thread, and with no linked thread these
			// three fields are left untouched.
			if (tModel != null) {
				String num = tModel.getThreadNumber();
				if (num != null) {
					mNumberEditText.setText(num);
				} else {
					mNumberEditText.setText("");
				}
				String maker = tModel.getMaker();
				if (maker != null) {
					mMakerEditText.setText(maker);
				} else {
					mMakerEditText.setText("Unknown Maker");
				}
				String type = tModel.getFiber();
				if (type != null) {
					mTypeEditText.setText(type);
				} else {
					mTypeEditText.setText("Unknown Type");
				}
			}
			String notes = mThreadInventoryModel.getNotes();
			if (notes != null) {
				mNotesEditText.setText(notes);
			} else {
				mNotesEditText.setText("");
			}

			// The stored count is shown as it is, 0 included. Only a record with no count shows 1.
			int num = mThreadInventoryModel.getCount();
			if (mThreadInventoryModel.has("count")) {
				mNumberHandTextView.setText("" + num);
			} else {
				mNumberHandTextView.setText("1");
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.ivAdd:
				// The count is read back from the text view on each tap, so the displayed text is
				// the only store of the edited value until save.
				int i = Integer.parseInt(mNumberHandTextView.getText().toString());
				i = i + 1;
				mNumberHandTextView.setText("" + i);
				break;
			case R.id.ivRemove:
				int j = Integer.parseInt(mNumberHandTextView.getText().toString());
				// Stops at 0 so the count cannot go negative, and pressing minus at 0 does
				// nothing.
				if (j != 0) {
					j = j - 1;
					mNumberHandTextView.setText("" + j);
				}
				break;
		}
	}

	private void updateUserCounts() {

		if (mUser != null) {

			// The total is the user's thread_inventory count plus their thread_custom count,
			// fetched one after the other from the network only, never from cache. For example, 40
			// inventory rows and 5 custom rows store threadCount 45 on the user.
			ParseQuery<ThreadInventoryModel> query = ParseQuery.getQuery("thread_inventory");
			query.whereEqualTo("owner", mUser);
			query.setLimit(3000);
			query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
			query.countInBackground(new CountCallback() {
				public void done(int count, ParseException e) {

					if (e == null) {
						Number itemCount = count;

						ParseQuery<ThreadInventoryCustomModel> customQuery = ParseQuery.getQuery("thread_custom");
						customQuery.whereEqualTo("owner", mUser);
						customQuery.setLimit(2000);
						customQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
						customQuery.countInBackground(new CountCallback() {
							public void done(int customCount, ParseException e) {

								if (e == null) {
									int total = itemCount.intValue() + customCount;
									mUser.put("threadCount", total);
									// The user save is not awaited, and the screen is popped right
									// after it starts.
									mUser.saveInBackground();
								}
								// The screen closes whether or not the custom count succeeded, but
								// threadCount is written only when both counts succeed.
								pbar.setVisibility(View.GONE);
								mMainActivity.getSupportFragmentManager().popBackStack();
							}
						});
					} else {
						// If the first count fails, the second is skipped and threadCount keeps
						// its old value.
						pbar.setVisibility(View.GONE);
						mMainActivity.getSupportFragmentManager().popBackStack();
					}
				}
			});
		}
	}

	private void deleteAction() {

		// Deletion happens only through the red button, while Cancel just dismisses the dialog and
		// a tap on the icon does nothing.
		final PrettyDialog dialog = new PrettyDialog(mMainActivity);
		dialog
				.setTitle("Confirm")
				.setTitleColor(R.color.colorBlack)
				.setMessage("Are you sure you want to delete this item?")
				.setMessageColor(R.color.pdlg_color_black)
				.addButton(
						"Delete Forever",
						R.color.pdlg_color_white,
						R.color.pdlg_color_red,
						new PrettyDialogCallback() {
							@Override
							public void onClick() {

								dialog.dismiss();
								pbar.setVisibility(View.VISIBLE);

								// Delete from parse DB
								mThreadInventoryModel.deleteInBackground(new DeleteCallback() {
									@Override
									public void done(ParseException e) {

										// The user's total is refreshed only after the server
										// confirms the delete, so the new count leaves this record
										// out.
										if (e == null) {
											updateUserCounts();
										} else {
											pbar.setVisibility(View.GONE);
											mMainActivity.errorDialog("Error", "Unable to delete thread: " + e.getLocalizedMessage(), "OK");
										}
									}
								});
							}
						})
				.setAnimationEnabled(true)
				.addButton(
						"Cancel",
						R.color.pdlg_color_white,
						R.color.pdlg_color_blue,
						new PrettyDialogCallback() {
							@Override
							public void onClick() {
								dialog.dismiss();
							}
						})
				.setAnimationEnabled(true)
				.setIcon(
						R.drawable.pdlg_icon_info,
						R.color.pdlg_color_blue,
						new PrettyDialogCallback() {
							@Override
							public void onClick() {
							}
						})
				.show();
	}

	private void performSaveAction() {

		pbar.setVisibility(View.VISIBLE);

		// Save writes only the count and notes, and the read-only fields are not copied back into
		// the record.
		int num = Integer.parseInt(mNumberHandTextView.getText().toString());
		mThreadInventoryModel.setCount(num);
		String notes = mNotesEditText.getText().toString();
		mThreadInventoryModel.setNotes(notes);
		mThreadInventoryModel.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {

				pbar.setVisibility(View.GONE);
				if (e == null) {
					mMainActivity.sucessDialog("Success", "Thread saved.", "OK");
				} else {
					mMainActivity.errorDialog("Failure", "Unable to save thread.  Please try again.", "OK");
				}
				// The screen is popped on failure too, so the edits are dropped and the user must
				// reopen the record to try again.
				mMainActivity.getSupportFragmentManager().popBackStack();
			}
		});
	}

	private void saveShoppingAction() {

		pbar.setVisibility(View.VISIBLE);

		ShoppingListModel shoppingListModel = new ShoppingListModel();
		// The name joins the maker, type and name fields as shown, fallback texts included, for
		// example "Thread: Unknown Maker Unknown Type Blue". Each press creates a new
		// ShoppingListModel, so pressing twice adds two entries.
		shoppingListModel.setName("Thread: " + mMakerEditText.getText().toString() + " " + mTypeEditText.getText().toString() + " " + mThreadEditText.getText().toString());
		shoppingListModel.setOwner(mUser);
		shoppingListModel.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {

				if (e == null) {
					mMainActivity.sucessDialog("Success", "Thread added to shopping list.", "OK");
				} else {
					mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
				}
				pbar.setVisibility(View.GONE);
			}
		});
	}
}
