/*
 * Lets the signed-in user create a new custom thread record. onCreateView binds the form and the
 * plus/minus counter, onResume points the host activity's save button at performSaveAction, and
 * onPause takes that button back. performSaveAction checks the name and the user, fills a new
 * ThreadInventoryCustomModel from the fields and saves it in the background. On success,
 * updateUserCounts counts the user's thread_inventory and thread_custom rows, stores the sum on
 * the user and pops the screen. mUser is read once in onCreateView and is shared by the save and
 * the recount.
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
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryCustomModel;

/**
 * Form screen for one new custom thread; it also handles clicks on its own plus and minus icons.
 */
public class FragThreadCustomAdd extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by every lifecycle and action method to reach the shared toolbar,
     * the dialogs and the fragment manager.
     */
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

    /**
     * Read once in onCreateView; it stays null when nobody is signed in, and performSaveAction
     * refuses to save in that case.
     */
    private ParseUser mUser;

    //----------------------------------------------------------------------------------------------
    //   life cycle
    //----------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the host must be a MainActivity, or attaching throws ClassCastException.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar buttons belong to the activity and are shared between screens, so this
        // screen shows them on resume and onPause hides them again.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);

        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
        mMainActivity.mHeadingText.setText(R.string.custom_thread);

        // The listener is set on every resume so that the shared save button acts on whichever
        // screen is in front.
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSaveAction();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        // Clearing the listener stops the shared button from calling into this fragment once it is
        // no longer in front.
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    /**
     * The fragment gets an empty argument Bundle; neither parameter is stored.
     */
    public static FragThreadCustomAdd newInstance(String param1, String param2) {
        FragThreadCustomAdd fragment = new FragThreadCustomAdd();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Two chained count queries, where the second starts only after the first succeeds. Their sum
     * becomes the user's threadCount; for example, 40 inventory rows plus 5 custom rows store 45.
     * Every path that reaches a callback hides the progress bar and pops the screen. When mUser is
     * null, nothing runs.
     */
    private void updateUserCounts() {

        if (mUser != null) {
            ParseQuery query = ParseQuery.getQuery("thread_inventory");
            query.whereEqualTo("owner", mUser);
            query.setLimit(3000);
            // NETWORK_ONLY takes the count from the server rather than a cached result, so the
            // record that was just saved is included.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            query.countInBackground(new CountCallback() {
                @Override
                public void done(final int nonCustomCount, ParseException e) {

                    if (e == null) {
                        ParseQuery query = ParseQuery.getQuery("thread_custom");
                        query.whereEqualTo("owner", mUser);
                        query.setLimit(2000);
                        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                        query.countInBackground(new CountCallback() {
                            @Override
                            public void done(int customCount, ParseException e) {
                                if (e == null) {
                                    // store the total number of threads on this user
                                    mUser.put("threadCount", nonCustomCount + customCount);
                                    // The user save runs without a callback, so closing the screen
                                    // does not wait for it.
                                    mUser.saveInBackground();
                                }
                                // Runs whether or not the second count succeeded; on failure,
                                // threadCount keeps its old value.
                                pbar.setVisibility(View.GONE);
                                mMainActivity.getSupportFragmentManager().popBackStack();
                            }
                        });
                    } else {
                        // The first count failed: threadCount is left unchanged, and the screen
                        // still closes.
                        pbar.setVisibility(View.GONE);
                        mMainActivity.getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    //   view
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the edit screen, with the fields starting as the layout defines
        // them.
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

        return view;
    }

    @Override
    public void onClick(View view) {
        // The count lives only in the text view. Each tap parses it, changes it and writes it
        // back. Plus adds one; minus stops at zero, so 3 becomes 2 and 0 stays 0.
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

    //----------------------------------------------------------------------------------------------
    //   actions
    //----------------------------------------------------------------------------------------------
    private void performSaveAction() {
        // Only the thread name is required; the other fields are saved as typed, including empty
        // strings.
        if (mThreadEditText.getText().toString().isEmpty()) {
            mMainActivity.errorDialog("Missing Info", "Please enter a thread name", "OK");
        } else if (mUser == null) {
            mMainActivity.errorDialog("Not Logged In", "Unable to save.  Please sign out and back in and try again.", "OK");
        } else {
            pbar.setVisibility(View.VISIBLE);
            ThreadInventoryCustomModel threadInventoryModel = new ThreadInventoryCustomModel();

            threadInventoryModel.setName(mThreadEditText.getText().toString());
            threadInventoryModel.setThreadNumber(mNumberEditText.getText().toString());
            threadInventoryModel.setMaker(mMakerEditText.getText().toString());
            threadInventoryModel.setFiber(mTypeEditText.getText().toString());
            // The count comes from the counter text, which only the plus and minus handlers
            // change.
            threadInventoryModel.setCount(Integer.parseInt(mNumberHandTextView.getText().toString()));
            threadInventoryModel.setNotes(mNotesEditText.getText().toString());
            // Links the record to the user, which is the field the recount queries filter on.
            threadInventoryModel.setOwner(mUser);

            threadInventoryModel.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The progress bar is hidden as soon as the save returns, whatever the
                    // outcome.
                    pbar.setVisibility(View.GONE);
                    if (e == null) {
                        mMainActivity.sucessDialog("Success", "Thread saved.", "OK");
                        // threadCount is refreshed only after the new record exists on the server,
                        // so the count includes it. updateUserCounts closes the screen.
                        updateUserCounts();
                    } else {
                        mMainActivity.errorDialog("Failure", "Unable to save thread.  Please try again.", "OK");
                        // The screen is closed on failure too, and the failure dialog tells the
                        // user to try again.
                        mMainActivity.getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }
    }
}
