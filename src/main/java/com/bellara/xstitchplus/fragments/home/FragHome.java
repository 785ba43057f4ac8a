/*
 * Shows the signed-in user's home dashboard and controls its shortcut tiles by subscription state.
 * Each resume fetches the current Parse user again in the background. If the fetch succeeds and
 * the activity's prefs record a login, checkSubscription decides whether the five tiles get click
 * listeners and which dialog to show, and updateView then fills in the name, counts and image. A
 * fetch error, a missing user or an unset login flag sends the user to the activity's signup
 * screen, logging the session out first where a user exists. Tile clicks and the dialog's positive
 * button navigate by setting the activity's isHomeInventoryIndex and then clicking one of its
 * bottom tabs.
 */
package com.bellara.xstitchplus.fragments.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.parse.ConfigCallback;
import com.parse.GetCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;

import java.util.Calendar;
import java.util.Date;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

public class FragHome extends Fragment implements View.OnClickListener {

    /**
     * Host activity, captured in onAttach; the cast there means this fragment can only be attached
     * to MainActivity.
     */
    private MainActivity mMainActivity;
    private View mRootView;
    private ProgressBar pbar;
    /**
     * The five dashboard tiles start with no listener and become clickable only after
     * checkSubscription calls setFullAccess.
     */
    private LinearLayout mLinearLayout1, mLinearLayout2, mLinearLayout3, mLinearLayout4, mLinearLayout5 ;
    /**
     * Stays true until the first trial dialog for this fragment instance is shown, so the
     * active-trial reminder appears once per instance rather than on every onResume.
     */
    private Boolean isLaunch = true;


    public static FragHome newInstance(String param1, String param2) {
        FragHome fragment = new FragHome();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;

    }

    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mHeadingText.setText(R.string.home);
        // Runs on every resume, so returning from another tab fetches the user again and re-checks
        // the subscription.
        refreshUser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.frag_home, container, false);
        // The progress bar is hidden only on a successful fetch; the error and no-user paths leave
        // for signup without hiding it.
        pbar = mRootView.findViewById(R.id.pbar);
        mLinearLayout1 = mRootView.findViewById(R.id.linearLayout1);
        mLinearLayout2 = mRootView.findViewById(R.id.linearLayout2);
        mLinearLayout3 = mRootView.findViewById(R.id.linearLayout3);
        mLinearLayout4 = mRootView.findViewById(R.id.linearLayout4);
        mLinearLayout5 = mRootView.findViewById(R.id.linearLayout5);

        return mRootView;
    }

    /**
     * Fills the views from the freshly fetched user; the journal figure is the sum of the four
     * status counts, e.g. wish list 3, kitted 2, started 1 and finished 4 show 10.
     */
    private void updateView(ParseUser user) {

        TextView userName = mRootView.findViewById(R.id.userName);
        TextView tvJournal = mRootView.findViewById(R.id.tvJournal);
        TextView tvKits = mRootView.findViewById(R.id.tvKits);
        TextView tvThreads = mRootView.findViewById(R.id.tvThreads);
        TextView tvLienes = mRootView.findViewById(R.id.tvLienes);
        TextView tvBeads = mRootView.findViewById(R.id.tvBeads);
        ImageView userImage = mRootView.findViewById(R.id.userImage);


        int wishList = user.getInt("wish_list");
        int finished = user.getInt("finished");
        int inProgress = user.getInt("started");
        int kited = user.getInt("kitted");

        int totalCount = wishList + kited + inProgress + finished;

        userName.setText("Welcome " + user.get("displayName").toString());
        // Concatenating with an empty string passes a String, because setText(int) would treat the
        // number as a string resource id.
        tvJournal.setText(""+totalCount);
        tvKits.setText(""+user.getInt("chartCount"));
        tvThreads.setText(""+user.getInt("threadCount"));
        tvLienes.setText(""+user.getInt("linenCount"));
        tvBeads.setText(""+user.getInt("embellishmentCount"));

        ParseFile avatar  = (ParseFile) user.get("home_image");
        // Glide is started only when the user has a home image; otherwise the view keeps whatever
        // the layout gives it.
        if(avatar != null){
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.placeholder);
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            // Passing a single size makes Glide use the view's current height as both the target
            // width and height.
            options.override(userImage.getHeight());
            Glide.with(mMainActivity).load(avatar.getUrl()).apply(options).into(userImage);
        }
    }

    private void refreshUser() {
        pbar.setVisibility(View.VISIBLE);
        // Find current user and refresh it from the Parse server
        final ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        pbar.setVisibility(View.GONE);
                        // Even a successful fetch leads to signup unless the activity's prefs
                        // record a prior login; the local session is logged out first.
                        if(mMainActivity.mPrefs.getHasBeenLogged()){

                            // Access and the tile listeners are settled before the views are
                            // filled.
                            checkSubscription(user);
                            updateView(user);

                        } else {
                            ParseUser.logOutInBackground();
                            mMainActivity.startSignupActivity();
                        }

                    } else {
                        // something went wrong
                        e.printStackTrace();
                        // On a failed fetch the session is logged out and the user is sent to
                        // signup, the same as when no login is recorded.
                        ParseUser.logOutInBackground();
                        mMainActivity.startSignupActivity();

                    }
                }
            });
        } else {
            // No current user found
            mMainActivity.startSignupActivity();
        }
    }

    /**
     * Clearing the listeners leaves the tiles visible but inert; the dialog shown alongside offers
     * the route back to full access.
     */
    private void setLimitedAccess(){
        mLinearLayout1.setOnClickListener(null);
        mLinearLayout2.setOnClickListener(null);
        mLinearLayout3.setOnClickListener(null);
        mLinearLayout4.setOnClickListener(null);
        mLinearLayout5.setOnClickListener(null);
    }

    private void setFullAccess(){
        mLinearLayout1.setOnClickListener(this);
        mLinearLayout2.setOnClickListener(this);
        mLinearLayout3.setOnClickListener(this);
        mLinearLayout4.setOnClickListener(this);
        mLinearLayout5.setOnClickListener(this);
    }

    /**
     * Decides access from two dates on the user. A paid expirationDate takes precedence, and
     * trialExpirationDate is read only when it is absent; a missing trial date starts a new trial.
     * Each branch also reports a state string to the activity: "active", "expiredSubscription" or
     * "expiredTrial".
     */
    private void checkSubscription(final ParseUser user){

        // Check for paid subscription first
        Date subscriptionExpirationDate = user.getDate("expirationDate");

        if (subscriptionExpirationDate != null){
            Date currentDate = Calendar.getInstance().getTime();
            // after() is strict, so a current time exactly equal to the expiration instant still
            // counts as active.
            if (currentDate.after(subscriptionExpirationDate)){
                // Paid subscription has expired set limited access or ask user to subscribe again
                setLimitedAccess();
                mMainActivity.isSubscriptionAction("expiredSubscription");
                subscriptionDialog("Your subscription has expired. Please renew.","Renewal","Cancel","Renew");
            }else {
                // Paid subscription is active
                setFullAccess();
                mMainActivity.isSubscriptionAction("active");
                System.out.println("Subscription is active");
            }
        }else {
            // Paid subscription date is blank
            System.out.println("Subscription expiration date is blank");
            // check for free trial
            Date trialExpirationDate = user.getDate("trialExpirationDate");

            if (trialExpirationDate != null){
                Date currentDate = Calendar.getInstance().getTime();
                if (currentDate.after(trialExpirationDate)){
                    // Free trial has expired
                    System.out.println("Trial has expired");
                    setLimitedAccess();
                    mMainActivity.isSubscriptionAction("expiredTrial");
                    // Unlike the active-trial reminder, the expired dialogs are not gated by
                    // isLaunch, so they reappear on every resume.
                    subscriptionDialog("Thanks for trying out X-Stitch Plus.  Your free trial has expired. Please subscribe to continue using the app.","Free Trial","No Thanks","Subscribe");
                }else {
                    // Free trial is active
                    setFullAccess();
                    mMainActivity.isSubscriptionAction("active");
                    System.out.println("Trial is active");
                    if (isLaunch){
                        // Whole days left, truncated by integer division: 2.9 days gives 2, and
                        // 1.5 days gives 1, which takes the "about to expire" wording below.
                        long diff = (trialExpirationDate.getTime() - currentDate.getTime()) / (24 * 60 * 60 * 1000);
                        int daysRemaining = (int) diff;
                        String message = "Your free trial is expiring in " + daysRemaining + " days. Would you like to subscribe now?";
                        // Covers 0 and 1 remaining days, where a day count in the message would
                        // read oddly.
                        if (daysRemaining < 2){
                            message = "Your free trial is about to expire. Would you like to subscribe now?";
                        }
                        subscriptionDialog(message, "Free Trial", "Maybe Later", "Subscribe");
                        isLaunch = false;
                    }
                }
            }else {
                // Free trial is new
                setFullAccess();
                mMainActivity.isSubscriptionAction("active");
                System.out.println("Trial expiration date is blank so its new trial");
                // The trial length comes from the server config key TrialDays and falls back to 7
                // when the key is absent or the fetch fails; the chosen length is saved as the
                // user's trial end date.
                ParseConfig.getInBackground(new ConfigCallback() {
                    @Override
                    public void done(ParseConfig config, ParseException e) {
                        if (e == null) {
                            String days = config.getString("TrialDays");
                            if (days != null){
                                updateCurrentUser(user,days);
                                subscriptionDialog("Thanks for trying X-Stitch Plus. Your free trial expires in " + days + " days. Would you like to subscribe now?","Free Trial","Maybe Later","Subscribe");
                            }else {
                                updateCurrentUser(user,"7");
                                subscriptionDialog("Thanks for trying X-Stitch Plus. Your free trial expires in 7 days. Would you like to subscribe now?","Free Trial","Maybe Later","Subscribe");
                            }
                        } else {
                            System.out.println("Number of trial days is defaulting to 7");
                            updateCurrentUser(user,"7");
                            subscriptionDialog("Thanks for trying X-Stitch Plus. Your free trial expires in 7 days. Would you like to subscribe now?","Free Trial","Maybe Later","Subscribe");
                        }
                        // Also set here so that the next resume of this instance, which finds the
                        // saved trial date, does not show the active-trial reminder as well.
                        isLaunch = false;
                    }
                });
            }
        }

    }

    /**
     * Sets the trial end to now plus the given number of calendar days, e.g. "7" at 10:00 on the
     * 1st gives 10:00 on the 8th, and saves in the background without waiting. Integer.parseInt
     * throws NumberFormatException on a non-numeric value.
     */
    private void updateCurrentUser(ParseUser user,String days){
        Calendar calender = Calendar.getInstance();
        calender.add(Calendar.DATE, Integer.parseInt(days));
        Date expiredTrialDate = calender.getTime();
        user.put("trialExpirationDate", expiredTrialDate);
        user.saveInBackground();
    }

    /**
     * Builds a two-button dialog with yes_btn added first. The positive button dismisses the
     * dialog and opens the fifth bottom tab with isHomeInventoryIndex set to 10; the negative
     * button only dismisses it.
     */
    private void subscriptionDialog(String message,String title, final String no_btn, final String yes_btn){
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        dialog
                .setTitle(title)
                .setTitleColor(R.color.colorBlack)
                .setMessage(message)
                .setMessageColor(R.color.pdlg_color_black)
                .addButton(yes_btn,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                // Set before performClick so the value is already in place when
                                // the tab's click handler runs.
                                mMainActivity.isHomeInventoryIndex = 10;
                                ((LinearLayout) mMainActivity.findViewById(R.id.fifth)).performClick();
                            }
                        }).setAnimationEnabled(true)
                .addButton(no_btn,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                            }
                        }).setAnimationEnabled(true)
                .setIcon(
                        R.drawable.pdlg_icon_info,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            // The icon callback is empty, so tapping the icon does nothing.
                            @Override
                            public void onClick() {

                            }
                        })
                .show();
    }

    /**
     * Tile 1 opens the second bottom tab directly, while tiles 2 to 5 set isHomeInventoryIndex to
     * 1 to 4 and open the third tab. This runs only after setFullAccess has registered this
     * fragment as the listener.
     */
    @Override
    public void onClick(View v) {
         switch (v.getId()) {
            case R.id.linearLayout1:

                // Journal
                LinearLayout journalTab = mMainActivity.findViewById(R.id.two);
                journalTab.performClick();
                break;

            case R.id.linearLayout2:
                // Kits
                mMainActivity.isHomeInventoryIndex = 1;
                ((LinearLayout) mMainActivity.findViewById(R.id.three)).performClick();
                break;

            case R.id.linearLayout3:
                // Threads Materials
                mMainActivity.isHomeInventoryIndex = 2;
                ((LinearLayout) mMainActivity.findViewById(R.id.three)).performClick();
                break;

            case R.id.linearLayout4:
                // Linens
                mMainActivity.isHomeInventoryIndex = 3;
                ((LinearLayout) mMainActivity.findViewById(R.id.three)).performClick();
                break;

            case R.id.linearLayout5:
                // Beads Tools
                mMainActivity.isHomeInventoryIndex = 4;
                ((LinearLayout) mMainActivity.findViewById(R.id.three)).performClick();
                break;
        }
    }
}
