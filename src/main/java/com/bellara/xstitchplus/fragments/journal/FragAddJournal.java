/*
 * Builds a new journal entry from user input and saves it with its photos to the Parse backend.
 * The user names the project, picks a designer and a status in child list fragments, picks start
 * and finish dates in date pickers, and adds photos to a slider whose first item is a placeholder
 * that opens a camera or gallery choice. Tapping the host activity's save button runs a chain of
 * background saves: the journal first, then each photo linked to it, then the user's per-status
 * project counts. Once that count update finishes, the fragment pops itself off the back stack.
 */
package com.bellara.xstitchplus.fragments.journal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.parse.FindCallback;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.SliderLocalAdapter;
import com.bellara.xstitchplus.parseclasses.SliderImageModel;
import com.smarteist.autoimageslider.SliderView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

/**
 * Acts as the click listener for the four selector labels and as the callback for both date
 * pickers. Which picker fired is told apart by the fragment tag the picker was shown with.
 */
public class FragAddJournal extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
    private TextInputEditText mProjectNameEditText;
    private EditText mLinenEditText;
    private EditText mProjectNotesEditText;
    private TextView  mDesignerTextView;
    private TextView  mStatusTextView;
    private TextView  mStartDateTextView;
    private TextView  mEndDateTextView;
    /**
     * Set in onAttach, so the host must be a MainActivity or the cast throws ClassCastException.
     * The fragment drives that activity's shared toolbar, dialogs, camera and gallery through this
     * field.
     */
    private MainActivity mMainActivity;
    /**
     * Set by the designer and status list callbacks and written into the journal on save. The
     * labels' tags hold the matching objectIds, and save validation checks those tags.
     */
    private ParseObject mDesignerObject;
    private ParseObject mStatusObject;
    private ProgressBar pbar;
    private SliderView mSliderView;
    /**
     * Holds the slider position that was tapped, then follows the zoom viewer's current page, so
     * the viewer's remove button knows which adapter item to delete.
     */
    private int mSelectedImage;
    private SliderLocalAdapter mAdapter;

    /**
     * Last chosen start and end dates, with months zero-based as in Calendar. They seed each
     * picker so it reopens on the previous choice. Both start out as today's date in onCreateView.
     */
    private int     mStartDay;
    private int     mStartMonth;
    private int     mStartYear;
    private int         mEndDay;
    private int         mEndMonth;
    private int         mEndYear;
    private DatePickerDialog mSDatePickerDialog;

    /**
     * Runs before onCreateView, so mMainActivity is set before any view or listener code uses it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    /**
     * Turns the activity's shared add button into this screen's save button each time the fragment
     * resumes. It also shows the left button and hides the grid and list buttons.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.journal);
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSaveAction();
            }
        });

    }

    /**
     * Hides the shared toolbar buttons, restores their default icons and clears their listeners.
     * Without this, the save button would still call performSaveAction after another screen takes
     * over.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mGridButton.setImageResource(R.mipmap.gridicon);
        mMainActivity.mListButton.setImageResource(R.mipmap.listicon);
        mMainActivity.mGridButton.setOnClickListener(null);
        mMainActivity.mListButton.setOnClickListener(null);
        mMainActivity.mAddButton.setOnClickListener(null);
    }

    /**
     * Both parameters are ignored and the arguments bundle is empty.
     */
    public static FragAddJournal newInstance(String param1, String param2) {
        FragAddJournal fragment = new FragAddJournal();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the photo slider with a single placeholder item, binds the form fields, and sets both
     * date pickers' starting values to today. The adapter click callback only runs after this
     * method returns, so pbar is already assigned by the time that callback uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_journal_update, container, false);



        mSliderView = rootView.findViewById(R.id.imageSlider);
        mAdapter = new SliderLocalAdapter(mMainActivity, new SliderLocalAdapter.onClick() {
            @Override
            public void onItemClick(SliderImageModel object, final int position) {

                // Tapping the placeholder opens the camera or gallery choice. Tapping a real photo
                // instead opens the full-screen viewer on copies of all the photos.
                if (object.getImageName() =="emptyPhoto") {
                    imageSelectionDialog("", "Select Option", "Camera", "Gallery");
                } else {
                    pbar.setVisibility(View.VISIBLE);

                    // Copy each image to a new local file for the zoom viewer
                    final ArrayList<String> localImages = new ArrayList<>();
                    // The placeholder is skipped, so localImages holds only real photos, in
                    // adapter order.
                    for (SliderImageModel currentItem : mAdapter.getItemList()) {
                        if (currentItem.getImageName() !="emptyPhoto") {

                            // Each source file is decoded at full size and re-encoded as JPEG at
                            // quality 100 before it is written to a new uniquely named file.
                            Bitmap bitmap = BitmapFactory.decodeFile(currentItem.getImagePath());
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                            String imageFileName = UUID.randomUUID().toString() + ".jpg";

                            File file = null;
                            file = mMainActivity.getPhotoFileUri(imageFileName);
                            // Opening the stream already creates the file, so createNewFile then
                            // finds it present. Try-with-resources closes the stream on both
                            // success and failure.
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                file.createNewFile();

                                fos.write(bytes.toByteArray());
                                localImages.add(file.getPath());

                            } catch (IOException e) {
                                e.printStackTrace();
                                // One failed write stops the whole preview, and no viewer is
                                // shown; the progress bar is hidden and the error shown.
                                pbar.setVisibility(View.GONE);
                                mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                                return;
                            }
                        }
                    }
                    // The tapped adapter position becomes the viewer's start page and the index
                    // the remove button deletes.
                    mSelectedImage = position;
                    showZoomImage(localImages);
                }
            }
        });
        mSliderView.setSliderAdapter(mAdapter);
        mSliderView.setIndicatorSelectedColor(Color.BLUE);
        mSliderView.setIndicatorUnselectedColor(Color.GRAY);
        mSliderView.setScrollTimeInSec(4); //set scroll delay in seconds :

        // The placeholder is what the adapter click handler and saveImage skip. Save logic counts
        // on exactly one such item, which is why it compares the list size with 1.
        SliderImageModel sliderImageModel = new SliderImageModel("emptyPhoto", "");
        mAdapter.addItem(sliderImageModel);

        pbar = rootView.findViewById(R.id.pbar);
        mProjectNameEditText = rootView.findViewById(R.id.editText1);
        mLinenEditText = rootView.findViewById(R.id.editText2);
        mProjectNotesEditText = rootView.findViewById(R.id.editText3);
        mDesignerTextView = rootView.findViewById(R.id.selectDesigner);
        mStatusTextView = rootView.findViewById(R.id.selectStatus);
        mStartDateTextView = rootView.findViewById(R.id.selectStart);
        mEndDateTextView = rootView.findViewById(R.id.selectFinish);
        mDesignerTextView.setOnClickListener(this);
        mStatusTextView.setOnClickListener(this);
        mStartDateTextView.setOnClickListener(this);
        mEndDateTextView.setOnClickListener(this);

        // Start and end fields get the same date here, so either picker first opens on today.
        Calendar now = Calendar.getInstance();
        mEndYear = mStartYear = now.get(Calendar.YEAR);
        mEndMonth = mStartMonth = now.get(Calendar.MONTH);
        mEndDay = mStartDay = now.get(Calendar.DAY_OF_MONTH);

        return rootView;
    }

    /**
     * Shows the photo paths in a full-screen pager with an overlay holding close and remove
     * buttons. Glide loads each path into the pager page at fit-center.
     */
    private void showZoomImage(ArrayList<String> localImages) {

        View overlayView = LayoutInflater.from(mMainActivity).inflate(R.layout.alert_zoom_image, null);
        final ImageView cancelImg = overlayView.findViewById(R.id.cancel);
        final ImageView removeImg = overlayView.findViewById(R.id.remove);
        ImageLoader imageLoader = new ImageLoader<String>() {
            @Override
            public void loadImage(ImageView imageView, String image) {
                Glide.with(imageView).load(image).fitCenter().into(imageView);
            }
        };
        // The change listener keeps mSelectedImage on the page being viewed, so remove acts on the
        // page the user is looking at.
        final StfalconImageViewer stfalconImageViewer = new StfalconImageViewer.Builder<>(mMainActivity, localImages, imageLoader)
                .withOverlayView(overlayView)
                .withStartPosition(mSelectedImage)
                .withBackgroundColor(ContextCompat.getColor(mMainActivity, R.color.colorBlack))
                .withImageChangeListener(new OnImageChangeListener() {
                    @Override
                    public void onImageChange(int position) {
                        mSelectedImage = position;
                    }
                })
                .build();

        cancelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stfalconImageViewer.dismiss();
            }
        });
        // Deletes the adapter item at mSelectedImage and closes the viewer. The copied files in
        // localImages stay on disk.
        removeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.deleteItem(mSelectedImage);
                stfalconImageViewer.dismiss();
            }
        });
        stfalconImageViewer.show();
        // Ends the progress bar that the slider click turned on while files were being copied.
        pbar.setVisibility(View.GONE);

    }

    /**
     * Validates the form, builds the journal object, and starts the save chain. Each failed check
     * shows one error dialog and returns before anything is saved.
     */
    private void performSaveAction() {
        String projectName = mProjectNameEditText.getText().toString();
        if (projectName.isEmpty()) {
            mMainActivity.errorDialog("Missing Info", "Please enter a name for the project.", "OK");
            return;
        }
        // Designer and status are tested through the labels' tags, which only the selection
        // callbacks set. Typed text alone never passes these checks.
        if (mDesignerTextView.getTag() == null) {
            mMainActivity.errorDialog("Missing Info", "Please select a designer.", "OK");
            return;

        }
        if (mStatusTextView.getTag() == null) {
            mMainActivity.errorDialog("Missing Info", "Please select a status.", "OK");
            return;
        }
        // The date order is only checked when both dates are set. An entry with only a start date,
        // only a finish date, or neither passes this step.
        if (!mStartDateTextView.getText().toString().isEmpty() && !mEndDateTextView.getText().toString().isEmpty()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

            try {
                Date startDate = dateFormat.parse(mStartDateTextView.getText().toString());
                Date endDate = dateFormat.parse(mEndDateTextView.getText().toString());
                // Both texts parse to midnight of their day, so equal times mean the same day. The
                // finish date must therefore fall strictly after the start date. For example, a
                // start and finish on the same day is rejected just as an earlier finish is.
                if (startDate.after(endDate) || (startDate.getTime() == endDate.getTime() ) ) {
                    mMainActivity.errorDialog("Error", "Finish date cannot be earlier than start date.", "OK");
                    return;

                }
            } catch (ParseException e) {
                e.printStackTrace();
                mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                return;
            }
        }
        final ParseUser user = ParseUser.getCurrentUser();
        final ParseObject statusObject = new ParseObject("project_status");
        statusObject.setObjectId(mStatusTextView.getTag().toString());

        // The designer and status come from the stored ParseObjects, while the notes fields may be
        // empty strings.
        final ParseObject newjournal = new ParseObject("journal");
        newjournal.put("owner", user);
        newjournal.put("name", projectName);
        newjournal.put("designer", mDesignerObject);
        newjournal.put("status", mStatusObject);
        newjournal.put("notes", mProjectNotesEditText.getText().toString());
        newjournal.put("linenNotes", mLinenEditText.getText().toString());
        // onDateSet writes unpadded text such as 3/5/ followed by the year. SimpleDateFormat
        // parsing still reads this against the MM/dd pattern. A parse failure here only leaves the
        // field unset, since the earlier check already shows an error when both dates fail to
        // parse.
        if (!mStartDateTextView.getText().toString().isEmpty()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            try {
                Date date = simpleDateFormat.parse(mStartDateTextView.getText().toString());
                newjournal.put("start", date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!mEndDateTextView.getText().toString().isEmpty()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            try {
                Date date = simpleDateFormat.parse(mEndDateTextView.getText().toString());
                newjournal.put("finish", date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The progress bar stays visible until updateParseUser finishes or the journal save fails.
        pbar.setVisibility(View.VISIBLE);
        newjournal.saveInBackground(new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if (e == null) {
                    // A size above 1 means at least one real photo besides the placeholder. Photos
                    // need the saved journal as their parent, which is why they are uploaded only
                    // inside this callback.
                    if (mAdapter.getItemList().size() > 1) {
                        saveImage(newjournal, user);
                    } else {
                        updateParseUser(user);
                    }
                } else {
                    pbar.setVisibility(View.GONE);
                    mMainActivity.errorDialog("Error", "Unable to save Journal item: " + e.getLocalizedMessage(), "OK");
                }
            }
        });
    }
    /**
     * Starts one background upload per real photo, all at once, so their callbacks may arrive in
     * any order. Each photo is stored as its own photos_chart object that points back to the
     * journal.
     */
    private void saveImage(final ParseObject journalObject, final ParseUser user) {
        // i counts only real photos, so the first real photo gets index 0 wherever the placeholder
        // sits in the list.
        int i = 0;
        for (SliderImageModel currentItem : mAdapter.getItemList()) {

            if (currentItem.getImageName() !="emptyPhoto") {
                Bitmap bitmap = BitmapFactory.decodeFile(currentItem.getImagePath());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Uploads use JPEG quality 50, and the same bytes are reused for the thumbnail.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                final byte[] largeImage = stream.toByteArray();

                ParseFile photoFile = new ParseFile("imgnew.jpg", largeImage);
                ParseObject imageObject = new ParseObject("photos_chart");
                imageObject.put("photo", photoFile);
                imageObject.put("parentJournal", journalObject);

                // Copied into a final local so the callback sees this photo's own index rather
                // than the loop counter's later value.
                final int photoIndex = i;
                imageObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(com.parse.ParseException e) {
                        if (e == null) {
                            // The first image also becomes the journal's thumbnail
                            if (photoIndex == 0) {
                                byte[] smallImage = mMainActivity.getScaledImage(largeImage, 100, 100);
                                final ParseFile thumbnailFile = new ParseFile("thumbnail.png", smallImage);
                                journalObject.put("thumbnail", thumbnailFile);
                                journalObject.saveInBackground();
                            }
                        } else {
                            pbar.setVisibility(View.GONE);
                            mMainActivity.errorDialog("Error", "Error saving new image: " + e.getLocalizedMessage(), "OK");

                        }
                        // The last real photo has index size minus 2, because one list item is the
                        // placeholder. For example, a placeholder plus 3 photos gives size 4 and
                        // indexes 0 to 2, so the upload with index 2 triggers the count update.
                        // That happens when this one upload's callback runs, whether it succeeded
                        // or failed, and regardless of the other uploads' progress.
                        if (photoIndex == (mAdapter.getItemList().size()-2)) {
                            updateParseUser(user);
                        }
                    }
                });
                i++;
            }
        }
    }
    /**
     * Recounts every journal the user owns by status and stores the totals on the user. Then it
     * leaves this screen.
     */
    private void updateParseUser(final ParseUser user) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("journal");
        query.whereEqualTo("owner", user);
        query.include("status");
        // NETWORK_ONLY skips any cached result, so the journal saved moments ago is counted. At
        // most 3000 journals are read.
        query.setLimit(3000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                if (e == null) {
                    int wish_list = 0;
                    int finished = 0;
                    int started = 0;
                    int kitted = 0;
                    // Journals with no status, or with a status name outside the four compared
                    // here, add to no counter. Names are matched ignoring case, so Finished and
                    // finished count the same.
                    for (ParseObject item : objects) {

                        ParseObject statusObject = item.getParseObject("status");
                        if (statusObject != null) {

                            if (statusObject.getString("status").equalsIgnoreCase("Finished")) {
                                finished++;
                            } else if (statusObject.getString("status").equalsIgnoreCase("Started")) {
                                started++;
                            } else if (statusObject.getString("status").equalsIgnoreCase("Kitted")) {
                                kitted++;
                            } else if (statusObject.getString("status").equalsIgnoreCase("Wish List")) {
                                wish_list++;
                            }
                        }
                    }
                    user.put("wish_list", wish_list);
                    user.put("kitted", kitted);
                    user.put("started", started);
                    user.put("finished", finished);
                    // The counts overwrite the user's previous values, and the user save runs
                    // without a callback.
                    user.saveInBackground();

                } else {
                    System.out.print("Error updateParseUser info: " + e.getLocalizedMessage());
                }
                // The back stack is popped on both success and error, so the user returns to the
                // previous screen either way.
                mMainActivity.getSupportFragmentManager().popBackStack();
                pbar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Dispatches on the tapped view's id. The numbers passed to showStartDate become the picker's
     * fragment tag, 1 for start and 2 for finish.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.selectDesigner:
                projectDesignerFragment();
                break;

            case R.id.selectFinish:
                showStartDate(2);
                break;

            case R.id.selectStart:
                showStartDate(1);
                break;
            case R.id.selectStatus:
                projectStatusFragment();
                break;

        }
    }
    /**
     * The start picker is always built first. When tag is 2, it is replaced by one seeded with the
     * end date and titled End Date.
     */
    private void showStartDate(int tag) {
        mSDatePickerDialog = DatePickerDialog.newInstance(this, mStartYear, mStartMonth, mStartDay);
        mSDatePickerDialog.setTitle("Start Date");
        if (tag == 2) {
            mSDatePickerDialog = DatePickerDialog.newInstance(this, mEndYear, mEndMonth, mEndDay);
            mSDatePickerDialog.setTitle("End Date");
        }
        mSDatePickerDialog.setAccentColor(ContextCompat.getColor(mMainActivity, R.color.colorPrimary));
        mSDatePickerDialog.setCancelColor(ContextCompat.getColor(mMainActivity, R.color.colorPrimary));
        mSDatePickerDialog.setOkColor(ContextCompat.getColor(mMainActivity, R.color.colorPrimary));
        mSDatePickerDialog.setThemeDark(false);
        mSDatePickerDialog.showYearPickerFirst(false);
        // The tag string set here is read back in onDateSet through view.getTag() to choose which
        // date to update.
        mSDatePickerDialog.show(mMainActivity.getSupportFragmentManager(), "" + tag);
    }

    /**
     * Opens the status list over the content frame, passing the current selection's objectId, or
     * an empty string when none is chosen, along with the KEY_NEW flag. Adding it to the back
     * stack lets Back return here with the form intact.
     */
    private void projectStatusFragment() {
        FragProjectStatus fragment;
        Bundle args;
        String statusId = "";

        // The tag holds an objectId set by the callback below, so it is null until a status has
        // been picked once.
        if (mStatusTextView.getTag() != null) {
            statusId = mStatusTextView.getTag().toString();
        }
        args = new Bundle();
        args.putString("KEY_SELECTED_OBJECTID", statusId);
        args.putBoolean("KEY_NEW", true);
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
        fragment = new FragProjectStatus();
        fragment.setArguments(args);
        fragment.setFragmentCallBacks(new FragProjectStatus.FragmentCallBacks() {
            @Override
            public void onCallBack(ParseObject item) {
                mStatusObject = item;
                mStatusTextView.setText(item.getString("status"));
                mStatusTextView.setTag(item.getObjectId());
            }
        });
        fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
    }
    /**
     * Opens the designer list the same way as the status list, and also passes the current heading
     * text under KEY_NAME.
     */
    private void projectDesignerFragment() {
        String designerId = "";
        FragDesignerList fragment;
        Bundle args;
        if (mDesignerTextView.getTag() != null) {
            designerId = mDesignerTextView.getTag().toString();
        }
        args = new Bundle();
        args.putString("KEY_SELECTED_OBJECTID", designerId);
        args.putBoolean("KEY_NEW", true);
        args.putString("KEY_NAME", mMainActivity.mHeadingText.getText().toString());

        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
        fragment = new FragDesignerList();
        fragment.setArguments(args);

        fragment.setFragmentCallBacks(new FragDesignerList.FragmentCallBacks() {
            @Override
            public void onCallBackForDesigner(ParseObject item) {
                mDesignerObject = item;
                mDesignerTextView.setText(item.getString("name"));
                mDesignerTextView.setTag(item.getObjectId());
            }
        });
        fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
    }
    /**
     * The first argument is shown as the message. galleryTitle gets the first button and opens the
     * gallery; cameraTitle opens the camera.
     */
    private void imageSelectionDialog(String message, String header, String cameraTitle, String galleryTitle) {

        // The dialog reference is final so each button callback can dismiss it before acting.
        final PrettyDialog prettyDialog = new PrettyDialog(mMainActivity);

        prettyDialog
                .setTitle(header)
                .setTitleColor(R.color.colorBlack)
                .setMessage(message)
                .setMessageColor(R.color.pdlg_color_black)

                .addButton(
                        galleryTitle,               // button text
                        R.color.pdlg_color_white,        // button text color
                        R.color.pdlg_color_blue,        // button background color
                        new PrettyDialogCallback() {        // button OnClick listener
                            @Override
                            public void onClick() {
                                prettyDialog.dismiss();
                                mMainActivity.onLaunchGallery();

                            }
                        }
                )
                .setAnimationEnabled(true)
                .addButton(
                        cameraTitle,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                prettyDialog.dismiss();
                                // Each camera launch gets a new random file name, so earlier
                                // captures are not overwritten.
                                String photoFileName = UUID.randomUUID().toString() + ".jpg";
                                mMainActivity.onLaunchCamera(photoFileName);
                            }
                        }
                )
                .setAnimationEnabled(true)
                .addButton(
                        "Cancel",
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                prettyDialog.dismiss();
                            }
                        }
                )
                .setAnimationEnabled(true)
                .setIcon(
                        R.drawable.pdlg_icon_info,     // icon resource
                        R.color.pdlg_color_blue,     // icon tint
                        new PrettyDialogCallback() {    // icon OnClick listener
                            // Tapping the icon does nothing.
                            @Override
                            public void onClick() {

                            }
                        })
                .show();

    }

    /**
     * Stores the picked date and writes it to the matching label as month/day/year. A tag other
     * than 1 or 2 changes nothing.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // monthOfYear is zero-based, so 1 is added for display. For example, monthOfYear 0 and day
        // 9 give the text 1/9/ followed by the year.
        String date = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;

        String id = view.getTag();

        if (id.equalsIgnoreCase("1")) {
            mStartDay =  dayOfMonth;
            mStartMonth =  monthOfYear;
            mStartYear =  year;

            mStartDateTextView.setText(date);

        } else if (id.equalsIgnoreCase("2")) {
            mEndDay =  dayOfMonth;
            mEndMonth =  monthOfYear;
            mEndYear =  year;
            mEndDateTextView.setText(date);
        }
    }

    /**
     * Adds a picked photo to the slider by path and moves the slider to a page near the end.
     * Nothing happens when the bitmap is null.
     */
    public void uploadImage(String imagePath, Uri fileUri, Bitmap bitmap) {

        if (bitmap != null) {

            // count is read before the new item is added. For example, with 2 items present, the
            // slider moves to index 1.
            int count = mAdapter.getCount();
            SliderImageModel sliderImageModel = new SliderImageModel("notEmptyPhoto", imagePath);
            mAdapter.addNewItem(sliderImageModel);
            mSliderView.setCurrentPagePosition(count-1);
        }

    }
}
