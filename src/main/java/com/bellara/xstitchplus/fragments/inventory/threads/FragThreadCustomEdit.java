/*
 * Edits or deletes one existing custom thread record, passed in under the argument key
 * "KEY_UPDATE_THREAD". onCreate reads that record, onCreateView binds the form and fills it
 * through populateData, and onResume points the activity's save and trash buttons at
 * performSaveAction and deleteAction. onPause clears both buttons. Saving writes the edited fields
 * back into the same model, saves it and pops the screen. Deleting asks for confirmation, deletes
 * in the background and, on success, runs updateUserCounts, which refreshes the user's threadCount
 * and pops the screen. mThreadInventoryCustomModel is shared by the populate, save and delete
 * steps, and the save and delete steps expect it to have been supplied.
 */
package com.bellara.xstitchplus.fragments.inventory.threads;

import android.content.Context;
import android.os.Bundle;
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
import com.bellara.xstitchplus.parseclasses.ThreadInventoryCustomModel;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

/**
 * Form screen for changing or removing one custom thread; it also handles clicks on its own plus
 * and minus icons.
 */
public class FragThreadCustomEdit extends Fragment implements View.OnClickListener {

    private MainActivity mMainActivity;

    private ProgressBar pbar;
    private TextInputEditText mThreadEditText;
    private TextInputEditText mNumberEditText;
    private TextInputEditText mMakerEditText;
    private TextInputEditText mTypeEditText;
    private EditText mNotesEditText;

    private TextView mNumberHandTextView;
    private ImageView mPlusImageView;
    private ImageView mMinusImageView;

    private ParseUser mUser;
    /**
     * The record being edited. Saving changes this same object, so the edits go to the existing
     * record rather than a new one.
     */
    private ThreadInventoryCustomModel mThreadInventoryCustomModel;
    //----------------------------------------------------------------------------------------------
    //   life cycle
    //----------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        // The shared grid button is reused here as the delete button with a trash icon; onPause
        // hides it again.
        mMainActivity.mGridButton.setVisibility(View.VISIBLE);

        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
        mMainActivity.mGridButton.setImageResource(R.mipmap.trash);
        mMainActivity.mHeadingText.setText(R.string.custom_thread);

        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSaveAction();
            }
        });

        // The trash button goes through deleteAction, which asks for confirmation before anything
        // is removed.
        mMainActivity.mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAction();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setOnClickListener(null);
        // Both shared listeners are cleared so that neither button calls into this fragment once
        // another screen is in front.
        mMainActivity.mGridButton.setOnClickListener(null);
    }

    public static FragThreadCustomEdit newInstance(String param1, String param2) {
        FragThreadCustomEdit fragment = new FragThreadCustomEdit();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //----------------------------------------------------------------------------------------------
    //   view
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments the model stays null, and populateData leaves the fields as the layout
        // defines them.
        Bundle arg = getArguments();
        if ( arg != null ) {
            // The key must match the one the opening screen used when it put the record in the
            // Bundle.
            mThreadInventoryCustomModel = arg.getParcelable("KEY_UPDATE_THREAD");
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
        mNumberHandTextView = view.findViewById(R.id.textView1);
        mPlusImageView = view.findViewById(R.id.ivAdd);
        mMinusImageView = view.findViewById(R.id.ivRemove);

        mPlusImageView.setOnClickListener(this);
        mMinusImageView.setOnClickListener(this);

        mUser = ParseUser.getCurrentUser();

        // Called after every view is found, because it writes into them.
        populateData();

        return view;
    }

    /**
     * Copies the record into the form. A missing name, maker or type shows an "Unknown ..."
     * placeholder, while a missing number or notes shows an empty field. If the user saves without
     * changing a placeholder, the placeholder text is stored as the real value.
     */
    private void populateData() {

        if ( mThreadInventoryCustomModel != null) {
            String temp = mThreadInventoryCustomModel.getName();
            if (temp != null) {
                mThreadEditText.setText(temp);
            } else {
                mThreadEditText.setText("Unknown Name");
            }

            temp = mThreadInventoryCustomModel.getThreadNumber();
            if (temp != null) {
                mNumberEditText.setText(temp);
            } else {
                mNumberEditText.setText("");
            }

            temp = mThreadInventoryCustomModel.getMaker();
            if (temp != null) {
                mMakerEditText.setText(temp);
            } else {
                mMakerEditText.setText("Unknown Maker");
            }

            temp = mThreadInventoryCustomModel.getFiber();
            if (temp != null) {
                mTypeEditText.setText(temp);
            } else {
                mTypeEditText.setText("Unknown Type");
            }

            temp = mThreadInventoryCustomModel.getNotes();
            if (temp != null) {
                mNotesEditText.setText(temp);
            } else {
                mNotesEditText.setText("");
            }

            int count = mThreadInventoryCustomModel.getCount();
            // The stored count is shown as it is, 0 included. Only a record with no count shows 1.
            if (mThreadInventoryCustomModel.has("count")) {
                mNumberHandTextView.setText(count + "");
            } else {
                mNumberHandTextView.setText("1");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Same counter as on the add screen: the text view holds the count, plus adds one, and
        // minus stops at zero, so 1 goes to 0 and then stays 0.
        switch(view.getId()) {
            case R.id.ivAdd:
                int count = Integer.parseInt(mNumberHandTextView.getText().toString());
                count++;
                mNumberHandTextView.setText(count + "");
                break;
            case R.id.ivRemove:
                count = Integer.parseInt(mNumberHandTextView.getText().toString());
                if (count != 0) {
                    count--;
                    mNumberHandTextView.setText(count + "");
                }
                break;
        }
    }

    /**
     * Only the delete path calls this, since an edit leaves the number of records unchanged. It
     * runs two chained count queries, stores their sum as threadCount and then closes the screen.
     */
    private void updateUserCounts() {

        if (mUser != null) {
            ParseQuery query = ParseQuery.getQuery("thread_inventory");
            query.whereEqualTo("owner", mUser);
            query.setLimit(3000);
            // NETWORK_ONLY counts on the server, so the record that was just deleted is no longer
            // included.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            query.countInBackground(new CountCallback() {
                @Override
                public void done(final int nonCustom, ParseException e) {

                    if (e == null) {
                        ParseQuery query = ParseQuery.getQuery("thread_custom");
                        query.whereEqualTo("owner", mUser);
                        query.setLimit(2000);
                        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                        query.countInBackground(new CountCallback() {
                            @Override
                            public void done(int custom, ParseException e) {
                                if (e == null) {
                                    // store the total number of threads on this user
                                    mUser.put("threadCount", nonCustom + custom);
                                    // Runs without a callback, so popping the screen does not wait
                                    // for the user save.
                                    mUser.saveInBackground();
                                }

                                // Hides the progress bar and leaves the screen whether or not the
                                // second count succeeded.
                                pbar.setVisibility(View.GONE);
                                mMainActivity.getSupportFragmentManager().popBackStack();
                            }
                        });
                    } else {
                        // When the first count fails, threadCount keeps its old value, but the
                        // screen still closes.
                        pbar.setVisibility(View.GONE);
                        mMainActivity.getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    //   actions
    //----------------------------------------------------------------------------------------------
    private void deleteAction() {

        // The dialog is configured through chained setters. temp_dlg is the result of that chain,
        // and the Cancel button and icon are added to it afterwards before show is called.
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        final PrettyDialog temp_dlg = dialog.setTitle("Confirm")
                .setTitleColor(R.color.colorBlack)
                .setMessage("Are you sure you want to delete this item?")
                .setMessageColor(R.color.pdlg_color_black)

                .addButton("Delete Forever",
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_red,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                // The dialog closes first, and the progress bar stays up until the
                                // delete answers.
                                dialog.dismiss();
                                pbar.setVisibility(View.VISIBLE);

                                mThreadInventoryCustomModel.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if ( e == null ) {
                                            // The record is gone, so the stored total is
                                            // refreshed; updateUserCounts also closes the screen.
                                            updateUserCounts();
                                        } else {
                                            // On failure the screen stays open and shows the
                                            // server's message, so the record is still there to
                                            // retry.
                                            pbar.setVisibility(View.GONE);
                                            mMainActivity.errorDialog("Error", "Unable to delete thread: " + e.getLocalizedMessage(), "OK");
                                        }
                                    }
                                });
                            }
                        }
                )
                .setAnimationEnabled(true);

        // The same blue is used for the Cancel button and the icon tint.
        Integer color = R.color.pdlg_color_blue;
        temp_dlg.addButton("Cancel",
                R.color.pdlg_color_white,
                color,
                new PrettyDialogCallback() {
                    @Override
                    public void onClick() {
                        // Cancel only closes the dialog, leaving the record and the screen as they
                        // were.
                        dialog.dismiss();
                    }
                }
        )
                .setAnimationEnabled(true)
                .setIcon(R.drawable.pdlg_icon_info,
                        color,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                // do nothing
                            }
                        })
                .show();
    }

    private void performSaveAction() {
        // Same checks as on the add screen: a thread name is required and a user must be signed
        // in.
        if (mThreadEditText.getText().toString().isEmpty()) {
            mMainActivity.errorDialog("Missing Info", "Please enter a thread name", "OK");
        } else if (mUser == null) {
            mMainActivity.errorDialog("Not Logged In", "Unable to save.  Please sign out and back in and try again.", "OK");
        } else {
            pbar.setVisibility(View.VISIBLE);

            // Writing into the passed-in object makes the save an update of the existing record.
            mThreadInventoryCustomModel.setName(mThreadEditText.getText().toString());
            mThreadInventoryCustomModel.setThreadNumber(mNumberEditText.getText().toString());
            mThreadInventoryCustomModel.setMaker(mMakerEditText.getText().toString());
            mThreadInventoryCustomModel.setFiber(mTypeEditText.getText().toString());
            // The count comes from the counter text, which only the plus and minus handlers
            // change.
            mThreadInventoryCustomModel.setCount(Integer.parseInt(mNumberHandTextView.getText().toString()));
            mThreadInventoryCustomModel.setNotes(mNotesEditText.getText().toString());
            // The owner is set to the current user again on every save, which is the field the
            // count queries filter on.
            mThreadInventoryCustomModel.setOwner(mUser);

            mThreadInventoryCustomModel.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    pbar.setVisibility(View.GONE);
                    if (e == null) {
                        mMainActivity.sucessDialog("Success", "Thread saved.", "OK");
                    } else {
                        mMainActivity.errorDialog("Failure", "Unable to save thread.  Please try again.", "OK");
                    }
                    // The screen closes after the save on both success and failure. A failed
                    // delete, by contrast, stays on the screen.
                    mMainActivity.getSupportFragmentManager().popBackStack();
                }
            });
        }
    }
}
