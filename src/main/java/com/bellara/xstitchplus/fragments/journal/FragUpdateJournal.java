/*
 * Edits one journal entry for a cross-stitch project that is stored as a Parse "journal" object,
 * along with its photos in "photos_chart". The fragment takes the entry, and optionally a linked
 * chart, from its arguments. It fills the form and loads the photos into an image slider, then
 * writes the fields back on save. After a save or delete it recounts the user's journals by
 * status, stores those counts on the ParseUser, and pops the back stack. While resumed it takes
 * over the host activity's header buttons for save, share and delete, and it hands them back in
 * onPause. Photos can be added through the activity's camera or gallery launchers, viewed full
 * screen, removed, or shared along with a text summary of the form.
 */
package com.bellara.xstitchplus.fragments.journal;

import android.content.Context;
import android.content.Intent;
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
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputEditText;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.SliderAdapter;
import com.smarteist.autoimageslider.SliderView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

/**
 * Also acts as the click listener for the four selector text views and as the callback for both
 * date pickers; onDateSet tells start from finish by the picker's fragment tag.
 */
public class FragUpdateJournal extends Fragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {
    /**
     * Set in onAttach, so the host must be a MainActivity or the cast throws. Every header button,
     * dialog and image helper used below goes through this reference.
     */
    private MainActivity mMainActivity;
    /**
     * mJournalObject is the entry being edited and is written to directly on save, so it must be
     * non-null even when isNew is true. mDesignerObject and mStatusObject hold the current picks
     * that get saved. mChartObject is the optional chart whose photos are linked to this entry.
     */
    private ParseObject mJournalObject, mDesignerObject, mStatusObject, mChartObject;
    private TextInputEditText mProjectNameEditText;
    private EditText mLinenEditText, mProjectNotesEditText;
    /**
     * isNew skips loading fields and photos from mJournalObject. isFromChart makes photos load by
     * chart instead of by journal and blocks adding photos until the entry is saved.
     */
    private boolean isNew, isFromChart;
    private TextView mDesignerTextView, mStatusTextView, mStartDateTextView, mEndDateTextView;
    private ProgressBar pbar;
    /**
     * Dates last picked or loaded, used to preselect the pickers. Months are zero-based as in
     * Calendar, so January is 0.
     */
    private int mStartYear, mStartDay, mStartMonth, mEndYear, mEndDay, mEndMonth;
    private DatePickerDialog mSDatePickerDialog;
    private SliderView mSliderView;
    private SliderAdapter mAdapter;
    /**
     * Index into the list given to the full-screen viewer. It is set when the viewer opens and
     * again on every swipe, so the remove button acts on the image being shown.
     */
    private int mSelectedImage;
    /**
     * Keeps the host activity for the whole fragment lifetime; onCreateView and the header actions
     * use it before any view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }
    /**
     * Turns the activity's shared header buttons into save (add), share (grid) and delete (list)
     * for this screen. This runs on every resume because onPause restores them for other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.journal);
        mMainActivity.mGridButton.setVisibility(View.VISIBLE);
        mMainActivity.mListButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
        mMainActivity.mGridButton.setImageResource(R.mipmap.shareicon);
        mMainActivity.mListButton.setImageResource(R.mipmap.trash);
        mMainActivity.mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAction();
            }
        });
        mMainActivity.mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAction();
            }
        });
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSaveAction();
            }
        });
    }
    /**
     * Undoes onResume: hides the buttons, puts back the default add/grid/list icons and clears the
     * listeners so no other screen triggers this fragment's save, share or delete.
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
     * Returns a fragment with an empty argument bundle. Callers that need an existing entry must
     * supply the keys read in onCreate themselves.
     */
    public static FragUpdateJournal newInstance(String param1, String param2) {
        FragUpdateJournal fragment = new FragUpdateJournal();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Reads the entry, optional chart and the two flags from the arguments. A missing boolean key
     * reads as false, so with no flags the entry is treated as existing and not from a chart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mJournalObject = args.getParcelable("KEY_UPDATE_JOURNAL");
            mChartObject = args.getParcelable("KEY_UPDATE_CHAT");
            isNew = args.getBoolean("KEY_NEW");
            isFromChart = args.getBoolean("KEY_FROMCHART");
        }
    }
    /**
     * Builds the slider with a leading placeholder item, wires the four selectors, seeds both
     * dates with today, and then fills the form and photos. populateData runs before
     * populateImage, and both run after pbar is found because populateImage shows the progress
     * bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frag_journal_update, container, false);
        mSliderView = view.findViewById(R.id.imageSlider);
        mAdapter = new SliderAdapter(mMainActivity, new SliderAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject object, int position) {
                // A placeholder item is marked by a non-null "emptyPhoto" string; tapping it
                // starts adding a photo instead of opening the viewer.
                if (object.getString("emptyPhoto") != null) {
                    // In chart mode, new photos need a saved journal to attach to, so the user is
                    // told to save first instead of being offered the camera or gallery.
                    if (isFromChart) {
                        mMainActivity.infoDialog("Info", "Please save first.", "OK");
                    }
                    else {
                        imageSelectionDialog("", "Select Option", "Camera", "Gallery");
                    }
                }
                else {
                    // The progress bar shown here is hidden again at the end of showZoomImage,
                    // once the viewer is on screen.
                    pbar.setVisibility(View.VISIBLE);
                    // Only items with a real photo file and URL go to the viewer, so the
                    // placeholder is left out of the full-screen list.
                    ArrayList<ParseObject> images = new ArrayList<>();
                    for (ParseObject item : mAdapter.getItemList()) {
                        if (item.getString("emptyPhoto") == null) {
                            ParseFile file = item.getParseFile("photo");
                            if (file != null && file.getUrl() != null) {
                                images.add(item);
                            }
                        }
                    }
                    mSelectedImage = position;
                    showZoomImage(images);
                }
            }
        });
        mSliderView.setSliderAdapter(mAdapter);
        mSliderView.setIndicatorSelectedColor(Color.BLUE);
        mSliderView.setIndicatorUnselectedColor(Color.GRAY);
        mSliderView.setScrollTimeInSec(4);
        // Placeholder slide that is never saved; it carries only the "emptyPhoto" marker that
        // onItemClick and shareAction check.
        ParseObject object = new ParseObject("photos_chart");
        object.put("emptyPhoto", "emptyPhoto");
        mAdapter.addItem(object);
        pbar = view.findViewById(R.id.pbar);
        mProjectNameEditText = view.findViewById(R.id.editText1);
        mLinenEditText = view.findViewById(R.id.editText2);
        mProjectNotesEditText = view.findViewById(R.id.editText3);
        mDesignerTextView = view.findViewById(R.id.selectDesigner);
        mStatusTextView = view.findViewById(R.id.selectStatus);
        mStartDateTextView = view.findViewById(R.id.selectStart);
        mEndDateTextView = view.findViewById(R.id.selectFinish);
        mDesignerTextView.setOnClickListener(this);
        mStatusTextView.setOnClickListener(this);
        mStartDateTextView.setOnClickListener(this);
        mEndDateTextView.setOnClickListener(this);
        // Both date pairs start at today, so a picker opened before any date is set shows the
        // current day.
        Calendar calendar = Calendar.getInstance();
        mEndYear = mStartYear = calendar.get(Calendar.YEAR);
        mEndMonth = mStartMonth = calendar.get(Calendar.MONTH);
        mEndDay = mStartDay = calendar.get(Calendar.DAY_OF_MONTH);
        populateData();
        populateImage();
        return view;
    }
    /**
     * Shows the given photos full screen with an overlay holding cancel and remove. Each page is
     * loaded lazily from its Parse file URL with Glide, scaled to fit.
     */
    private void  showZoomImage(ArrayList<ParseObject> list) {
        View overlayView = LayoutInflater.from(mMainActivity).
                inflate(R.layout.alert_zoom_image, null);
        ImageView cancelImg = overlayView.findViewById(R.id.cancel);
        ImageView removeImg = overlayView.findViewById(R.id.remove);
        final StfalconImageViewer stfalconImageViewer = new StfalconImageViewer.Builder<ParseObject>(mMainActivity, list,
                new ImageLoader<ParseObject>() {
                    @Override
                    public void loadImage(ImageView imageView, ParseObject object) {
                        ParseFile file = object.getParseFile("photo");
                        // Pages with no file or no URL are left blank instead of failing the
                        // loader.
                        if (file != null) {
                            String path = file.getUrl();
                            if (path != null) {
                                Glide.with(imageView)
                                        .load(path)
                                        .fitCenter()
                                        .into(imageView);
                            }
                        }
                    }
                }).
                withOverlayView(overlayView).
                withStartPosition(mSelectedImage).
                withBackgroundColor(ContextCompat.getColor(mMainActivity, R.color.colorBlack)).
                withImageChangeListener(new OnImageChangeListener() {
                    // Tracks the page currently shown so the remove handler deletes the image the
                    // user is looking at.
                    @Override
                    public void onImageChange(int position) {
                        mSelectedImage = position;
                    }
                }).
                build();
        cancelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stfalconImageViewer.dismiss();
            }
        });
        // Removes the shown photo from the server and from the slider, then rebuilds the journal
        // thumbnail if the first slide was the one removed.
        removeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbar.setVisibility(View.VISIBLE);
                final ParseObject object = list.get(mSelectedImage);
                // A photo that belongs to a chart ("parentItem") is only unlinked from this
                // journal so the chart keeps it; a journal-only photo is deleted outright.
                if (object.getParseObject("parentItem") != null) {
                    object.remove("parentJournal");
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            pbar.setVisibility(View.GONE);
                            if (e != null) {
                                mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                            }
                        }
                    });
                }
                else {
                    object.deleteInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            pbar.setVisibility(View.GONE);
                            if (e != null) {
                                mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                            }
                        }
                    });
                }

                // The slider entry is dropped at once, without waiting for the server call above.
                // A failure shows an error dialog but leaves the slide removed.
                mAdapter.deleteItem(mSelectedImage);
                // The thumbnail tracks slide 0. Removing it clears the thumbnail, and if more than
                // one item remains, the new slide 0 is downloaded, scaled to 100x100 and saved as
                // the thumbnail. For example, removing position 0 from three items leaves two, so
                // the former second item becomes the thumbnail source.
                if (mSelectedImage == 0) {
                    mJournalObject.remove("thumbnail");
                    mJournalObject.saveInBackground();
                    if (mAdapter.getItemList().size() > 1) {
                        pbar.setVisibility(View.VISIBLE);
                        ParseObject firstObject = mAdapter.getItemAtPosition(0);
                        ParseFile imageFile = firstObject.getParseFile("photo");
                        imageFile.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if (e == null) {
                                    byte[] imageData = mMainActivity.getScaledImage(data, 100, 100);
                                    ParseFile file = new ParseFile("thumbnail.png", imageData);
                                    mJournalObject.put("thumbnail", file);
                                    mJournalObject.saveInBackground();
                                }
                                pbar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                stfalconImageViewer.dismiss();
            }
        });
        // The viewer is shown before the progress bar is hidden, so the bar covers the gap between
        // the tap and the viewer appearing.
        stfalconImageViewer.show();
        pbar.setVisibility(View.GONE);
    }
    /**
     * Copies stored values into the form only for an existing entry. The designer and status views
     * also get their object ids as tags, and performSaveAction uses those tags to check that a
     * choice was made.
     */
    private void populateData() {
        if (mJournalObject != null && !isNew) {
            String name = mJournalObject.getString("name");
            if (name != null) {
                mProjectNameEditText.setText(name);
            }
            ParseObject designer = mJournalObject.getParseObject("designer");
            if (designer != null) {
                mDesignerObject = designer;
                mDesignerTextView.setText(designer.getString("name"));
                mDesignerTextView.setTag(mDesignerObject.getObjectId());
            }
            ParseObject statusItem = mJournalObject.getParseObject("status");
            if (statusItem != null) {
                mStatusObject = statusItem;
                mStatusTextView.setText(statusItem.getString("status"));
                mStatusTextView.setTag(mStatusObject.getObjectId());
            }
            String projectNotes = mJournalObject.getString("notes");
            if (projectNotes != null) {
                mProjectNotesEditText.setText(projectNotes);
            }
            String linenNotes = mJournalObject.getString("linenNotes");
            if (linenNotes != null) {
                mLinenEditText.setText(linenNotes);
            }
            // Each date is shown as MM/dd/yyyy and then split back into parts to seed its picker.
            // A month field of 03 becomes month index 2 because the pickers are zero-based.
            Date startDate = mJournalObject.getDate("start");
            Date finishDate = mJournalObject.getDate("finish");
            if (startDate != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                mStartDateTextView.setText(formatter.format(startDate));
                String[] dateItems = mStartDateTextView.getText().toString().split("/");
                // split always returns at least one element, so this check is always true here;
                // the three indexes rely on the MM/dd/yyyy text just written.
                if (dateItems.length > 0) {
                    mStartMonth = Integer.parseInt(dateItems[0]) - 1;
                    mStartDay = Integer.parseInt(dateItems[1]);
                    mStartYear = Integer.parseInt(dateItems[2]);
                }
            }
            if (finishDate != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                mEndDateTextView.setText(formatter.format(finishDate));
                String[] dateItems = mEndDateTextView.getText().toString().split("/");
                if (dateItems.length > 0) {
                    mEndMonth = Integer.parseInt(dateItems[0]) - 1;
                    mEndDay = Integer.parseInt(dateItems[1]);
                    mEndYear = Integer.parseInt(dateItems[2]);
                }
            }

        }
    }
    /**
     * Loads the saved photos for an existing entry into the slider, appended after the
     * placeholder. In chart mode they are looked up by the chart ("parentItem"); otherwise by this
     * journal ("parentJournal").
     */
    private void populateImage() {
        if (mJournalObject != null && !isNew) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("photos_chart");
            if (isFromChart) {
                // In chart mode with no chart object there is nothing to query by, so the slider
                // keeps only its placeholder.
                if (mChartObject == null) {
                    return;
                }
                query.whereEqualTo("parentItem", mChartObject);
            }
            else {
                query.whereEqualTo("parentJournal", mJournalObject);
            }
            // Oldest first, so slide order matches upload order and the first real photo is the
            // one used as thumbnail elsewhere. Up to 1000 photos are fetched; network is tried
            // before cache.
            query.orderByAscending("createdAt");
            query.setLimit(1000);
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            pbar.setVisibility(View.VISIBLE);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        for (ParseObject photo : objects) {
                            mAdapter.addNewItem(photo);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    else {
                        // On a query error the slider stays as it was and the failure is only
                        // printed to standard output.
                        System.out.print("Error getting shopping items: " + e.getLocalizedMessage());
                    }
                    pbar.setVisibility(View.GONE);
                }
            });
        }
    }
    /**
     * Checks the form in order: name, designer, status, then dates. It shows only the first
     * problem found. If all pass, it writes every field into mJournalObject and saves it in the
     * background, and the save callback continues to saveLinkedImage or updateParseUser.
     */
    private void performSaveAction() {
        String name = mProjectNameEditText.getText().toString();
        String linenNotes = mLinenEditText.getText().toString();
        String projectNotes = mProjectNotesEditText.getText().toString();
        if (name.isEmpty()) {
            mMainActivity.errorDialog("Missing Info", "Please enter a name for the project.", "OK");
        }
        else if (mDesignerTextView.getTag() == null) {
            mMainActivity.errorDialog("Missing Info", "Please select a designer.", "OK");
        }
        else if (mStatusTextView.getTag() == null) {
            mMainActivity.errorDialog("Missing Info", "Please select a status.", "OK");
        }
        else {
            // The two dates are compared only when both are set. The save is refused if start is
            // after finish or equal to it, so the same day for both is rejected.
            if (!mStartDateTextView.getText().toString().isEmpty() &&  !mEndDateTextView.getText().toString().isEmpty())  {
                Date startDate, endDate;
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    // SimpleDateFormat accepts the unpadded M/d/yyyy text written by onDateSet
                    // when parsing, since digit counts in the pattern are not enforced when
                    // reading numbers.
                    startDate = formatter.parse(mStartDateTextView.getText().toString());
                    endDate = formatter.parse(mEndDateTextView.getText().toString());
                    if (startDate.after(endDate) || startDate.getTime() == endDate.getTime()) {
                        mMainActivity.errorDialog("Error", "Finish date cannot be earlier than start date.", "OK");
                        return;
                    }
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                    mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                    return;
                }
            }
            ParseUser user = ParseUser.getCurrentUser();
            // The current user is stored as owner, which is the field updateParseUser uses to find
            // this user's journals.
            mJournalObject.put("owner", user);
            mJournalObject.put("name", name);
            mJournalObject.put("designer", mDesignerObject);
            mJournalObject.put("status", mStatusObject);
            mJournalObject.put("notes", projectNotes);
            mJournalObject.put("linenNotes", linenNotes);
            // An empty date field leaves any stored "start" value untouched rather than clearing
            // it; the same holds for "finish" below.
            if (!mStartDateTextView.getText().toString().isEmpty()) {
                Date startDate;
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    startDate = formatter.parse(mStartDateTextView.getText().toString());
                    mJournalObject.put("start", startDate);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
            if (!mEndDateTextView.getText().toString().isEmpty()) {
                Date endDate;
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    endDate = formatter.parse(mEndDateTextView.getText().toString());
                    mJournalObject.put("finish", endDate);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
            pbar.setVisibility(View.VISIBLE);
            mJournalObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // A linked chart means its photos must be pointed at this journal first;
                        // saveLinkedImage ends by calling updateParseUser just like the other
                        // branch.
                        if (mChartObject != null) {
                            saveLinkedImage(mJournalObject, user);
                        }
                        else {
                            updateParseUser(user);
                        }
                    }
                    else {
                        // On failure the screen stays open with the entered values so the user can
                        // retry.
                        pbar.setVisibility(View.GONE);
                        mMainActivity.errorDialog("Error",
                                "Unable to save Journal item: " + e.getLocalizedMessage(), "OK");
                    }
                }
            });
        }
    }
    /**
     * Links every photo of mChartObject to the saved journal, and builds the journal thumbnail
     * from the first photo, which is the oldest by createdAt. The photo saves and the thumbnail
     * download are started in the background; updateParseUser is called right after they are
     * started, not after they finish.
     */
    private void saveLinkedImage(final ParseObject journalObject, final ParseUser user) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("photos_chart");
        query.whereEqualTo("parentItem", mChartObject);
        query.orderByAscending("createdAt");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> photos, ParseException ex) {
                if (ex == null) {
                    int index = 0;
                    for (ParseObject photo : photos) {
                        // Only index 0 is downloaded and scaled to 100x100 for the thumbnail.
                        // Every photo, the first one included, gets "parentJournal" set below.
                        if (index == 0) {
                            ParseFile imageFile = photo.getParseFile("photo");
                            imageFile.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    if (e == null) {
                                        byte[] imageData = mMainActivity.getScaledImage(data, 100, 100);
                                        ParseFile file = new ParseFile("thumbnail.png", imageData);
                                        journalObject.put("thumbnail", file);
                                        journalObject.saveInBackground();
                                    }
                                }
                            });
                        }
                        index++;
                        photo.put("parentJournal", journalObject);
                        photo.saveInBackground();
                    }
                    updateParseUser(user);
                }
                else {
                    // If the photo query fails the journal is still saved, so the stats update and
                    // screen close go ahead anyway.
                    updateParseUser(user);
                }
            }
        });
    }
    /**
     * Uploads a new photo as JPEG at quality 50, linked to this journal, and appends it to the
     * slider once the save succeeds. Nothing is added to the slider if the save fails.
     */
    private void saveImage(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        final byte[]largeImage = stream.toByteArray();
        ParseFile file = new ParseFile("imgnew.jpg", largeImage);
        final ParseObject photoObject = new ParseObject("photos_chart");
        photoObject.put("photo", file);
        photoObject.put("parentJournal", mJournalObject);
        pbar.setVisibility(View.VISIBLE);
        photoObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {
                if (ex == null) {
                    int index;
                    // An adapter size of one is the state right after onCreateView adds the
                    // placeholder with no photos loaded. In that case this upload is the first
                    // photo, so it also becomes the 100x100 thumbnail, made from the same bytes
                    // without downloading them again.
                    index = mAdapter.getItemList().size() - 1;
                    if (index == 0) {
                        byte[] imageData = mMainActivity.getScaledImage(largeImage, 100, 100);
                        ParseFile file = new ParseFile("thumbnail.png", imageData);
                        mJournalObject.put("thumbnail", file);
                        mJournalObject.saveInBackground();
                    }
                    // The count is read before the new item is appended, so the page moved to is
                    // count - 1.
                    int count = mAdapter.getCount();
                    mAdapter.addNewItem(photoObject);
                    mAdapter.notifyDataSetChanged();
                    mSliderView.setCurrentPagePosition(count - 1);
                }
                else {
                    mMainActivity.errorDialog("Error",
                            "Error saving new image: " + ex.getLocalizedMessage(), "OK");
                }
                pbar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Recounts all of the owner's journals (up to 3000, with status included so the status name
     * can be read) and stores four totals on the user. Status names are matched ignoring case. For
     * example, statuses Finished, started, Kitted and one other name give finished 1, started 1,
     * kitted 1, wish_list 0, and the other name is not counted.
     */
    private void updateParseUser(final ParseUser user) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("journal");
        query.whereEqualTo("owner", user);
        query.include("status");
        query.setLimit(3000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    int wishListCount = 0;
                    int kittedCount = 0;
                    int startedCount = 0;
                    int finishedCount = 0;
                    for (ParseObject journal : objects) {
                        ParseObject status = journal.getParseObject("status");
                        // Journals without a status are skipped, so the four counters can add up
                        // to less than the number of journals.
                        if (status != null) {
                            if (status.getString("status").equalsIgnoreCase("Finished")) {
                                finishedCount++;
                            }
                            else if (status.getString("status").equalsIgnoreCase("Started")) {
                                startedCount++;
                            }
                            else if (status.getString("status").equalsIgnoreCase("Kitted")) {
                                kittedCount++;
                            }
                            else if (status.getString("status").equalsIgnoreCase("Wish List")) {
                                wishListCount++;
                            }
                        }
                    }
                    user.put("wish_list", wishListCount);
                    user.put("kitted", kittedCount);
                    user.put("started", startedCount);
                    user.put("finished", finishedCount);
                    user.saveInBackground();
                }
                else {
                    System.out.print("Error updateParseUser info: " + e.getLocalizedMessage());
                }
                // Closes this screen whether or not the recount worked; both save and delete end
                // here.
                mMainActivity.getSupportFragmentManager().popBackStack();
                pbar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Writes the bitmap as a JPEG at quality 40 to a randomly named file from the activity's
     * getPhotoFileUri. It exposes the file through a FileProvider whose authority is the package
     * name, then opens a share chooser with the image and a text summary of the form.
     */
    private void sendShareRequest(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        String imageFileName = UUID.randomUUID().toString() + ".jpg";
        File imageFile = mMainActivity.getPhotoFileUri(imageFileName);
        // If the file cannot be written, nothing is shared and the error is only printed.
        try (FileOutputStream fo = new FileOutputStream(imageFile)) {
            imageFile.createNewFile();
            fo.write(bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri bmpUri = FileProvider.getUriForFile(mMainActivity,
                mMainActivity.getPackageName(), imageFile);
        String name = mProjectNameEditText.getText().toString();
        String status = mStatusTextView.getText().toString();
        String startDate = mStartDateTextView.getText().toString();
        String endDate = mEndDateTextView.getText().toString();
        String linenNotes = mLinenEditText.getText().toString();
        String projectNotes = mProjectNotesEditText.getText().toString();
        if (name == null) { name = "Unknown Name"; }
        if (status == null) { status = "Unknown Status"; }
        if (startDate == null) { startDate = ""; }
        if (endDate == null) { endDate = ""; }
        if (linenNotes == null) { linenNotes = ""; }
        if (projectNotes == null) { projectNotes = ""; }

        // One "Label: value" line per form field. Empty fields still get their label, followed by
        // nothing.
        StringBuffer stringBuffer= new StringBuffer("");
        stringBuffer.append("Name: " + name + "\n");
        stringBuffer.append("Status: " + status + "\n");
        stringBuffer.append("Start Date: " + startDate + "\n");
        stringBuffer.append("Finish Date: " + endDate + "\n");
        stringBuffer.append("Linen Notes: " + linenNotes + "\n");
        stringBuffer.append("Project Notes: " + projectNotes + "\n");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuffer.toString());
        shareIntent.setType("image/*");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringBuffer.toString());
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
    /**
     * Shares the slide currently shown. A real photo is first downloaded as a bitmap through Glide
     * and shared once ready. The placeholder, or a photo without a file or URL, is shared using
     * the bundled add-photo image instead.
     */
    private void shareAction() {
        ParseObject item = mAdapter.getItemAtPosition(mSliderView.getCurrentPagePosition());
        final Bitmap placeholderBitmap = BitmapFactory.decodeResource(mMainActivity.getResources(),
                R.drawable.addphoto);
        if (item.getString("emptyPhoto") == null) {
            ParseFile file = item.getParseFile("photo");
            if (file != null) {
                String imageUrl = file.getUrl();
                if (imageUrl != null) {
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.placeholder2);
                    options.diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide.with(this)
                            .asBitmap()
                            .load(imageUrl)
                            .apply(options)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Returning false lets Glide handle the failure as usual;
                                    // sendShareRequest is not called, so a failed download shares
                                    // nothing.
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    sendShareRequest(resource);
                                    return false;
                                }
                            })
                            .submit();
                }
                else {
                    sendShareRequest(placeholderBitmap);
                }
            }
            else {
                sendShareRequest(placeholderBitmap);
            }
        }
        else {
            sendShareRequest(placeholderBitmap);
        }
    }
    /**
     * Used before deleting the journal. Each of its photos that is also attached to a chart is
     * only unlinked, and every other photo is deleted. The loop starts these calls without waiting
     * for any of them.
     */
    private void deleteImages() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("photos_chart");
        query.whereEqualTo("parentJournal", mJournalObject);
        query.setLimit(1000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for(ParseObject photo : objects) {
                        if (photo.getParseObject("parentItem") != null) {
                            photo.remove("parentJournal");
                            photo.saveInBackground();
                        }
                        else {
                            photo.deleteInBackground();
                        }
                    }
                }
                else {
                    System.out.print("Error getting journal photos:: " + e.getLocalizedMessage());
                }
            }
        });
    }
    /**
     * Asks for confirmation before deleting. On confirm, photo cleanup is started and the journal
     * is deleted at the same time. Only a successful journal delete leads to the stats recount and
     * the screen closing.
     */
    private void deleteAction() {
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        dialog
                .setTitle("Confirm")
                .setTitleColor(R.color.colorBlack)
                .setMessage("Are you sure you want to delete this item?")
                .setMessageColor(R.color.pdlg_color_black)
                .addButton("Delete Forever", R.color.pdlg_color_white, R.color.pdlg_color_red,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                pbar.setVisibility(View.VISIBLE);
                                deleteImages();
                                mJournalObject.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        pbar.setVisibility(View.GONE);
                                        if (e == null) {
                                            // The recount runs after the journal is gone, so the
                                            // deleted entry is no longer counted.
                                            updateParseUser(ParseUser.getCurrentUser());
                                        }
                                        else {
                                            mMainActivity.errorDialog("Error",
                                                    "Unable to delete journal: " + e.getLocalizedMessage(), "OK");
                                        }
                                    }
                                });
                            }
                        })
                .setAnimationEnabled(true)
                .addButton("Cancel", R.color.pdlg_color_white, R.color.pdlg_color_blue,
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
    /**
     * Routes taps from the four selector views registered in onCreateView. Designer and status
     * open picker fragments, and the two date views open the date picker with tag 1 for start or 2
     * for finish.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectDesigner:
                projectDesignerFragment();
                break;
            case R.id.selectStatus:
                projectStatusFragment();
                break;
            case R.id.selectStart:
                showStartDate(1);
                break;
            case R.id.selectFinish:
                showStartDate(2);
                break;
        }
    }
    /**
     * Opens a date picker preselected with the stored start or finish date. The tag passed to show
     * becomes the dialog fragment's tag, and onDateSet reads it to know which date was picked.
     */
    private void showStartDate(int tag) {
        mSDatePickerDialog = DatePickerDialog.newInstance(this, mStartYear, mStartMonth, mStartDay);
        mSDatePickerDialog.setTitle("Start Date");
        if (tag == 2) {
            // For the finish date the start-date dialog built above is replaced before it is
            // shown.
            mSDatePickerDialog = DatePickerDialog.newInstance(this, mEndYear, mEndMonth, mEndDay);
            mSDatePickerDialog.setTitle("End Date");
        }
        mSDatePickerDialog.setAccentColor(ContextCompat.getColor(mMainActivity,R.color.colorPrimary));
        mSDatePickerDialog.setCancelColor(ContextCompat.getColor(mMainActivity,R.color.colorPrimary));
        mSDatePickerDialog.setOkColor(ContextCompat.getColor(mMainActivity,R.color.colorPrimary));
        mSDatePickerDialog.setThemeDark(false);
        mSDatePickerDialog.showYearPickerFirst(false);
        mSDatePickerDialog.show(mMainActivity.getSupportFragmentManager(), "" + tag);
    }
    /**
     * Opens the status picker on top of this screen, added to the back stack, and passes the
     * current status id, or an empty string if none is chosen. The callback stores the chosen
     * object and sets the text and the id tag that save validation needs.
     */
    private void projectStatusFragment() {
        String objectId = mStatusTextView.getTag() != null ?
                mStatusTextView.getTag().toString() : "";
        Bundle bundle = new Bundle();
        bundle.putString("KEY_SELECTED_OBJECTID", objectId);
        FragmentManager manager = mMainActivity.getSupportFragmentManager();
        FragProjectStatus fragment = new FragProjectStatus();
        fragment.setArguments(bundle);
        fragment.setFragmentCallBacks(new FragProjectStatus.FragmentCallBacks() {
            @Override
            public void onCallBack(ParseObject object) {
                mStatusObject = object;
                mStatusTextView.setText(object.getString("status"));
                mStatusTextView.setTag(object.getObjectId());
            }
        });
        manager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
    }
    /**
     * Works like projectStatusFragment for designers. It also passes the current header title,
     * which is the journal title set in onResume.
     */
    private void projectDesignerFragment() {
        String objectId = mDesignerTextView.getTag() != null ?
                mDesignerTextView.getTag().toString() : "";
        Bundle bundle = new Bundle();
        String name = mMainActivity.mHeadingText.getText().toString();
        bundle.putString("KEY_SELECTED_OBJECTID", objectId);
        bundle.putString("KEY_NAME", name);
        FragmentManager manager = mMainActivity.getSupportFragmentManager();
        FragDesignerList fragment = new FragDesignerList();
        fragment.setArguments(bundle);
        fragment.setFragmentCallBacks(new FragDesignerList.FragmentCallBacks() {
            @Override
            public void onCallBackForDesigner(ParseObject object) {
                mDesignerObject = object;
                mDesignerTextView.setText(object.getString("name"));
                mDesignerTextView.setTag(object.getObjectId());
            }
        });
        manager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
    }
    /**
     * Offers gallery, camera or cancel. Both the gallery and camera paths are started by the
     * activity; the camera gets a new random file name for each shot.
     */
    private void imageSelectionDialog(String message, String title, String cameraTitle, String galleryTitle) {
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        dialog
                .setTitle(title)
                .setTitleColor(R.color.colorBlack)
                .setMessage(message)
                .setMessageColor(R.color.pdlg_color_black)
                .addButton(galleryTitle, R.color.pdlg_color_white, R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                mMainActivity.onLaunchGallery();
                            }
                        })
                .setAnimationEnabled(true)
                .addButton(cameraTitle, R.color.pdlg_color_white, R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                String photoFileName = UUID.randomUUID().toString() + ".jpg";
                                mMainActivity.onLaunchCamera(photoFileName);
                            }
                        })
                .setAnimationEnabled(true)
                .addButton("Cancel", R.color.pdlg_color_white, R.color.pdlg_color_blue,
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
    /**
     * Stores the picked date and shows it as an unpadded M/d/yyyy string. For example, month index
     * 2, day 7 shows as 3/7 followed by the year. The tag is "1" for start and "2" for finish, and
     * any other tag is ignored.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String selectedDate = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
        if (view.getTag().toString().equalsIgnoreCase("1")) {
            mStartDay = dayOfMonth;
            mStartMonth = monthOfYear;
            mStartYear = year;
            mStartDateTextView.setText(selectedDate);
        }
        else if (view.getTag().toString().equalsIgnoreCase("2")) {
            mEndDay = dayOfMonth;
            mEndMonth = monthOfYear;
            mEndYear = year;
            mEndDateTextView.setText(selectedDate);
        }
    }
    /**
     * Entry point for a chosen or captured image. Only a non-null bitmap is uploaded; otherwise
     * the call does nothing.
     */
    public void uploadImage(String imagePath, Uri sourceUri, Bitmap bitmap) {
        if (bitmap != null) {
            saveImage(bitmap);
        }
    }
}
