/*
 * Edits one chart record stored with the Parse SDK. It fills a name, designer and notes form and a
 * photo slider from the chart, and can save, share or delete the chart or turn it into a journal
 * entry. The host MainActivity's shared toolbar buttons are wired to these actions in onResume and
 * unwired in onPause. Photos are separate photos_chart records linked to the chart through
 * parentItem, and the slider keeps a placeholder item that opens the camera or gallery, with
 * uploadImage as the entry point for the resulting bitmap. Save and delete both end in
 * updateParseUser, which recounts the user's charts and pops this screen off the back stack.
 */
package com.bellara.xstitchplus.fragments.inventory.charts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.parse.CountCallback;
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
import com.bellara.xstitchplus.fragments.journal.FragDesignerList;
import com.bellara.xstitchplus.fragments.journal.FragUpdateJournal;
import com.smarteist.autoimageslider.SliderView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

/**
 * Implements View.OnClickListener only for the designer label; the toolbar buttons get their own
 * anonymous listeners in onResume.
 */
public class FragUpdateChart extends Fragment implements View.OnClickListener{

    //Properties
    private ParseObject mChartObject;
    /**
     * Designer chosen for the chart, set from the loaded chart or from the designer list callback;
     * performSaveAction writes it to the chart, while the label's tag holds its object id for the
     * missing-designer check.
     */
    private ParseObject mDesignerObject;
    private MainActivity mMainActivity;
    private TextInputEditText mProjectNameEditText;
    private TextView mDesignerTextView;
    private EditText mNotesEditText;
    private SliderView mSliderView;
    private SliderAdapter mAdapter;
    /**
     * Progress indicator shown before each background request and hidden in that request's
     * callback.
     */
    private ProgressBar pbar;

    /**
     * Index of the photo the viewer acts on: set from the tapped slider position, updated on every
     * page change in the viewer, and read by the remove button.
     */
    private int mSelectedImage;
    /**
     * When true, populateData and populateImage leave the form and slider empty.
     */
    private boolean isNew;

    public FragUpdateChart() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity, whose toolbar views and helper methods
        // are used throughout.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the shared toolbar buttons and restores their default icons so the next screen
        // starts from a neutral bar.
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mIvTrash.setVisibility(View.GONE);

        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mGridButton.setImageResource(R.mipmap.gridicon);
        mMainActivity.mListButton.setImageResource(R.mipmap.listicon);

        // Listeners are cleared so taps on the shared buttons can no longer reach this fragment's
        // save, share or delete actions once it leaves the foreground.
        mMainActivity.mGridButton.setOnClickListener(null);
        mMainActivity.mListButton.setOnClickListener(null);
        mMainActivity.mAddButton.setOnClickListener(null);
        mMainActivity.mIvTrash.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the activity's generic buttons this screen's meaning: add becomes save, grid
        // becomes share, list becomes add-to-journal, and trash deletes.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.chart);
        mMainActivity.mGridButton.setVisibility(View.VISIBLE);
        mMainActivity.mListButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mIvTrash.setVisibility(View.VISIBLE);

        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
        mMainActivity.mGridButton.setImageResource(R.mipmap.shareicon);
        mMainActivity.mIvTrash.setImageResource(R.mipmap.trash);
        mMainActivity.mListButton.setImageResource(R.mipmap.icons8addbook);

        mMainActivity.mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAction();
            }
        });

        mMainActivity.mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a new, unsaved journal record that copies only the chart's name, designer
                // and notes that are set; the values come from mChartObject, so text typed into
                // the form but not yet saved is not copied.
                ParseObject journalObject = new ParseObject("journal");

                String name = mChartObject.getString("name");
                if (name != null) { journalObject.put("name", name); }

                ParseObject designerObject = mChartObject.getParseObject("designer");
                if (designerObject != null) { journalObject.put("designer", designerObject); }

                String notes = mChartObject.getString("notes");
                if (notes != null) { journalObject.put("notes", notes); }

                updateJournal(journalObject);
            }
        });

        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSaveAction();
            }
        });

        mMainActivity.mIvTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAction();
            }
        });
    }

    /**
     * Returns a fragment whose argument bundle holds no keys, so onCreate reads a null chart and
     * false for KEY_NEW.
     */
    public static FragUpdateChart newInstance(String param1, String param2) {
        FragUpdateChart fragment = new FragUpdateChart();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chart arrives as a parcelable ParseObject; with no arguments both fields keep their
        // defaults of null and false.
        Bundle bundle = getArguments();
        if(bundle != null){
            mChartObject = bundle.getParcelable("KEY_UPDATE_CHART");
            isNew = bundle.getBoolean("KEY_NEW");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_chat_update, container, false);

        //Slider + Adapter
        mSliderView = view.findViewById(R.id.imageSlider);
        // Tapping a slider item either starts adding a photo, for the placeholder marked with
        // emptyPhoto, or opens the full-screen viewer.
        mAdapter = new SliderAdapter(mMainActivity, new SliderAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject itemObject, int position) {
                String emptyPhotoString = itemObject.getString("emptyPhoto");
                if (emptyPhotoString != null) {
                    imageSelectionDialog("", "Select Option", "Camera", "Gallery");
                } else {
                    pbar.setVisibility(View.VISIBLE);
                    // The viewer receives only items that are not placeholders and whose photo
                    // file has a URL; for example, a slider holding the placeholder plus three
                    // uploaded photos yields a list of three.
                    ArrayList<ParseObject> updatedList = new ArrayList<>();
                    for (ParseObject itemObj : mAdapter.getItemList()) {
                        String localEmptyPhotoString = itemObj.getString("emptyPhoto");
                        if (localEmptyPhotoString == null) {
                            ParseFile parseFile = (ParseFile) itemObj.get("photo");
                            if (parseFile != null) {
                                String fileUrl = parseFile.getUrl();
                                if (fileUrl != null) {
                                    updatedList.add(itemObj);
                                }
                            }
                        }
                    }
                    // Stored before showZoomImage because both the viewer's start position and a
                    // later removal read this field.
                    mSelectedImage = position;
                    showZoomImage(updatedList);
                }
            }
        });
        mSliderView.setSliderAdapter(mAdapter);
        mSliderView.setIndicatorSelectedColor(Color.BLUE);
        mSliderView.setIndicatorUnselectedColor(Color.GRAY);
        mSliderView.setScrollTimeInSec(4);

        // Placeholder item with no photo file; its emptyPhoto key is what the tap handler and the
        // viewer filter test to tell it apart from real photos.
        ParseObject newObject = new ParseObject("photos_chart");
        newObject.put("emptyPhoto", "emptyPhoto");
        mAdapter.addItem(newObject);

        //Label + EditText
        pbar = view.findViewById(R.id.pbar);
        mProjectNameEditText = view.findViewById(R.id.editText1);
        mNotesEditText = view.findViewById(R.id.editText2);
        mDesignerTextView = view.findViewById(R.id.selectDesigner);
        mDesignerTextView.setOnClickListener(this);

        // The form fields must be bound before populateData, and the adapter must exist before
        // populateImage adds fetched photos to it.
        populateData();
        populateImage();
        return view;
    }

    //Zoom Image (open viewer)
    private void showZoomImage(ArrayList<ParseObject> updatedList)
    {
        // The overlay drawn over the viewer supplies the close and remove buttons.
        View overlayView = LayoutInflater.from(mMainActivity).inflate(R.layout.alert_zoom_image, null);

        ImageView cancel = overlayView.findViewById(R.id.cancel);
        ImageView remove = overlayView.findViewById(R.id.remove);

        // Pages load lazily: for each one the loader takes the photo file's URL and lets Glide
        // fetch it, leaving the page blank when the file or URL is missing.
        final StfalconImageViewer stfalconImageViewer = new StfalconImageViewer.Builder<>(mMainActivity, updatedList, new ImageLoader<ParseObject>() {
            @Override
            public void loadImage(ImageView imageView, ParseObject image) {
                ParseFile parseFile = (ParseFile) image.get("photo");
                if (parseFile != null) {
                    String fileUrl = parseFile.getUrl();
                    if (fileUrl != null)
                        Glide.with(imageView).load(fileUrl).fitCenter().into(imageView);
                }
            }
        }).withOverlayView(overlayView).withStartPosition(mSelectedImage).withBackgroundColor(ContextCompat.getColor(mMainActivity, R.color.colorBlack)).withImageChangeListener(new OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                // Keeps mSelectedImage on the page currently shown, so remove acts on that photo.
                mSelectedImage = position;
            }
        }).build();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stfalconImageViewer.dismiss();
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal: a photo still referenced by a journal through parentJournal only loses
                // its chart link; otherwise the photo record is deleted.
                pbar.setVisibility(View.VISIBLE);
                ParseObject imageObject = updatedList.get(mSelectedImage);
                imageObject.getObjectId();
                ParseObject journalObject = imageObject.getParseObject("parentJournal");
                if (journalObject != null) {
                    imageObject.remove("parentItem");
                    imageObject.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            pbar.setVisibility(View.GONE);
                            if (e != null) {
                                mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                            }
                        }
                    });
                }else{
                    imageObject.deleteInBackground(new DeleteCallback() {
                        public void done(ParseException e) {
                            pbar.setVisibility(View.GONE);
                            if (e != null) {
                                mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                            }
                        }
                    });
                }

                // The slider item is dropped right away, before the background save or delete
                // completes.
                mAdapter.deleteItem(mSelectedImage);

                //Change main photo
                if (mSelectedImage == 0) {
                    // Cleared and saved first, so the chart has no thumbnail while a replacement
                    // downloads or when too few items remain.
                    mChartObject.remove("thumbnail");
                    mChartObject.saveInBackground();
                    //Set new thumbnail
                    int totalSize = mAdapter.getItemList().size();
                    // Example: with three items before removal, two remain, so totalSize is 2 and
                    // the new item at 0 provides the thumbnail; with one left, the thumbnail stays
                    // cleared.
                    if (totalSize > 1) {
                        pbar.setVisibility(View.VISIBLE);
                        ParseObject itemObject = mAdapter.getItemAtPosition(0);
                        ParseFile originalImageFile = (ParseFile) itemObject.get("photo");
                        // Downloads the full image bytes and passes them to getScaledImage with
                        // 100 and 100, storing the result as a new thumbnail file; on a download
                        // error the chart keeps no thumbnail.
                        originalImageFile.getDataInBackground(new GetDataCallback() {
                            public void done(byte[] data, ParseException e) {
                                if (e == null) {
                                    byte[] thumbnailScaledData = mMainActivity.getScaledImage(data, 100, 100);
                                    ParseFile thumbnailFile = new ParseFile("thumbnail.png", thumbnailScaledData);
                                    mChartObject.put("thumbnail", thumbnailFile);
                                    mChartObject.saveInBackground();
                                }
                                pbar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                // The viewer closes after each removal, so the next removal starts from a fresh
                // viewer and a rebuilt list.
                stfalconImageViewer.dismiss();
            }
        });

        stfalconImageViewer.show();
        // Hides the indicator shown by the slider tap that opened the viewer.
        pbar.setVisibility(View.GONE);
    }

    //Populate Data
    private void populateData() {
        // Only existing charts are loaded; the designer's object id goes into the label's tag,
        // which performSaveAction checks and projectDesignerFragment passes on as the current
        // selection.
        if (mChartObject != null && !isNew) {
            String nameString = mChartObject.getString("name");
            if (nameString != null) {
                mProjectNameEditText.setText(nameString);
            }

            ParseObject designerObject = this.mChartObject.getParseObject("designer");
            if (designerObject != null) {
                mDesignerObject = designerObject;
                String designerString = designerObject.getString("name");
                mDesignerTextView.setText(designerString);
                mDesignerTextView.setTag(designerObject.getObjectId());
            }

            String itemNote = mChartObject.getString("notes");
            if (itemNote != null) {
                mNotesEditText.setText(itemNote);
            }
        }
    }

    //Populate image
    private void populateImage() {
        if (mChartObject != null && !isNew) {
            // Fetches up to 1000 photo records linked to this chart through parentItem, oldest
            // first, falling back to the local cache when the network request fails.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("photos_chart");
            query.whereEqualTo("parentItem", mChartObject);
            query.orderByAscending("createdAt");
            query.setLimit(1000);
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

            //Get items
            pbar.setVisibility(View.VISIBLE);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        for (ParseObject item : objects) {
                            // Items are appended one by one and the adapter is refreshed once
                            // after the loop; on error the slider keeps only its placeholder and
                            // the message goes to standard output.
                            mAdapter.addNewItem(item);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        System.out.print("Error getting shopping items: " + e.getLocalizedMessage());
                    }
                    pbar.setVisibility(View.GONE);
                }
            });
        }
    }

    //******************************************************************************************************************************************************
    // Save/Update Chart
    //******************************************************************************************************************************************************

    private void performSaveAction() {
        // Validation runs in order, name first and then the designer tag, so only the first
        // missing field is reported.
        if (mProjectNameEditText.getText().toString().isEmpty()){
            mMainActivity.errorDialog("Missing Info", "Please enter a name for the chart.", "OK");
        } else if (mDesignerTextView.getTag() == null){
            mMainActivity.errorDialog("Missing Info", "Please select a designer.", "OK");
        } else {
            //Update ParseObject
            ParseUser user = ParseUser.getCurrentUser();
            // Owner is set to the current user on every save, and notes are stored even when
            // empty.
            mChartObject.put("owner", user);
            mChartObject.put("name", mProjectNameEditText.getText().toString());
            mChartObject.put("designer", mDesignerObject);
            mChartObject.put("notes", mNotesEditText.getText().toString());

            //Save item
            pbar.setVisibility(View.VISIBLE);
            // On success the flow continues in updateParseUser, which keeps the progress bar up
            // until the count finishes and then leaves the screen; on failure the user stays on
            // the form.
            mChartObject.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        updateParseUser(user);
                    } else {
                        pbar.setVisibility(View.GONE);
                        mMainActivity.errorDialog("Error", "Unable to save Chart item: " + e.getLocalizedMessage(), "OK");
                    }
                }
            });
        }
    }

    //Save image
    private void saveImage(Bitmap imageToSave) {
        //Compress
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 50 before upload; the file name is fixed and the record is
        // linked to the chart through parentItem.
        imageToSave.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] data = stream.toByteArray();
        final ParseFile file = new ParseFile("imgnew.jpg", data);
        final ParseObject imageObject = new ParseObject("photos_chart");
        imageObject.put("photo", file);
        imageObject.put("parentItem", mChartObject);

        //Save image
        pbar.setVisibility(View.VISIBLE);
        imageObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On failure the new photo is not added to the slider and only an error dialog is
                // shown.
                if (e == null) {
                    //Set thumbnail if needed
                    if (mAdapter.getItemList().size() - 1 == 0) {
                        byte[] thumbnailByteData = mMainActivity.getScaledImage(data, 100, 100);
                        ParseFile thumbnailFile = new ParseFile("thumbnail.png", thumbnailByteData);
                        mChartObject.put("thumbnail", thumbnailFile);
                        mChartObject.saveInBackground();

                    }

                    //Add new item to the adapter
                    int totalSize = mAdapter.getCount();
                    mAdapter.addNewItem(imageObject);
                    mAdapter.notifyDataSetChanged();
                    mSliderView.setCurrentPagePosition(totalSize - 1);
                } else {
                    mMainActivity.errorDialog("Error", "Error saving new image: " + e.getLocalizedMessage(), "OK");
                }
                pbar.setVisibility(View.GONE);
            }
        });
    }

    //Update user
    private void updateParseUser(final ParseUser user) {
        // Counts chart records owned by the user from the network only, up to the 10000 limit, and
        // stores the number on the user as chartCount.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("chart");
        query.whereEqualTo("owner", user);
        query.setLimit(10000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

        query.countInBackground(new CountCallback() {
            public void done(int i, ParseException e) {
                if (e == null) {
                    user.put("chartCount", i);
                    user.saveInBackground();
                } else {
                    System.out.print("Error updateParseUser info: " + e.getLocalizedMessage());
                }
                // Leaves this screen whether or not the count succeeded; the user save runs in the
                // background with no callback.
                mMainActivity.getSupportFragmentManager().popBackStack();
                pbar.setVisibility(View.GONE);
            }
        });
    }

    //******************************************************************************************************************************************************
    // Listener/Callbacks
    //******************************************************************************************************************************************************

    //Share action
    private void shareAction() {
        // Share text comes from the form as currently typed, not from the stored chart.
        String name = mProjectNameEditText.getText().toString();
        String designer = mDesignerTextView.getText().toString();
        String note = mNotesEditText.getText().toString();

        String finalName = name == null ? "Unknown Name" : name;
        String finalDesigner = designer == null ? "Unknown Status" : designer;
        String finalNote = note == null ? "" : note;

        StringBuffer shareBody = new StringBuffer();
        shareBody.append("");
        shareBody.append("Chart Name: " + finalName + "\n");
        shareBody.append("Designer: " + finalDesigner + "\n");
        shareBody.append("Notes: " + finalNote + "\n");

        // Sends the three-line summary as plain text through the system chooser.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody.toString());
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    private void deleteImages() {
        // Fetches the chart's photos over the network only; each photo also referenced by a
        // journal keeps its record but loses its chart link, the rest are deleted, and none of
        // these calls has a callback.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("photos_chart");
        query.whereEqualTo("parentItem", mChartObject);
        query.setLimit(1000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

        //Get images
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (ParseObject imageObj : objects) {
                        ParseObject journalObject = imageObj.getParseObject("parentJournal");
                        if (journalObject != null) {
                            imageObj.remove("parentItem");
                            imageObj.saveInBackground();
                        }else {
                            imageObj.deleteInBackground();
                        }
                    }
                } else {
                    System.out.print("Error getting journal photos:: " + e.getLocalizedMessage());
                }
            }
        });
    }

    //Delete action
    private void deleteAction() {
        // Confirmation dialog in which only Delete Forever starts deletion; Cancel just dismisses
        // it and the icon tap does nothing.
        final PrettyDialog pDialog = new PrettyDialog(mMainActivity);
        pDialog
                .setTitle("Confirm")
                .setTitleColor(R.color.colorBlack)
                .setMessage("Are you sure you want to delete this item?")
                .setMessageColor(R.color.pdlg_color_black)
                .addButton("Delete Forever", R.color.pdlg_color_white, R.color.pdlg_color_red, new PrettyDialogCallback() {
                    @Override
                    public void onClick() {
                        pDialog.dismiss();
                        //Delete photos (those still used by a journal are only unlinked)
                        pbar.setVisibility(View.VISIBLE);
                        // Photo cleanup starts and runs alongside the chart delete; the progress
                        // bar is hidden by the chart delete callback, not by deleteImages.
                        deleteImages();
                        //Delete chart
                        mChartObject.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                pbar.setVisibility(View.GONE);
                                if (e == null) {
                                    //Update count
                                    updateParseUser(ParseUser.getCurrentUser());
                                } else {
                                    mMainActivity.errorDialog("Error", "Unable to delete journal: " + e.getLocalizedMessage(), "OK");
                                }
                            }
                        });
                    }
                })
                .setAnimationEnabled(true)
                .addButton("Cancel", R.color.pdlg_color_white, R.color.pdlg_color_blue, new PrettyDialogCallback() {
                    @Override
                    public void onClick() {
                        pDialog.dismiss();
                    }
                })
                .setAnimationEnabled(true)
                .setIcon(R.drawable.pdlg_icon_info, R.color.pdlg_color_blue, new PrettyDialogCallback() {
                    @Override
                    public void onClick() {
                    }
                })
                .show();
    }

    //Listener
    @Override
    public void onClick(View view) {
        // Only the designer label is registered with this listener; any other id falls through.
        switch (view.getId()) {
            case R.id.selectDesigner:
                projectDesignerFragment();
                break;
            default:
                break;
        }
    }

    //******************************************************************************************************************************************************
    // Designer selection
    //******************************************************************************************************************************************************

    //Project Designer Fragment
    private void projectDesignerFragment() {
        // An empty string tells the list that no designer is selected yet.
        String selectedObjectId = "";
        if (mDesignerTextView.getTag() != null) {
            selectedObjectId = mDesignerTextView.getTag().toString();
        }

        Bundle bundle = new Bundle();
        bundle.putString("KEY_SELECTED_OBJECTID", selectedObjectId);
        // Passes the current toolbar heading on to the list screen under KEY_NAME.
        String titleString = mMainActivity.mHeadingText.getText().toString();
        bundle.putString("KEY_NAME", titleString);

        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        FragDesignerList dialogFrag = new FragDesignerList();
        dialogFrag.setArguments(bundle);
        // The callback writes the chosen designer into both mDesignerObject and the label tag, the
        // two values performSaveAction relies on.
        dialogFrag.setFragmentCallBacks(new FragDesignerList.FragmentCallBacks() {
            public void onCallBackForDesigner(ParseObject designerObject) {
                mDesignerObject = designerObject;
                String designerName = designerObject.getString("name");
                mDesignerTextView.setText(designerName);
                mDesignerTextView.setTag(designerObject.getObjectId());
            }
        });
        // Added on top of this fragment rather than replacing it, so this fragment is not removed
        // while the list is shown.
        fm.beginTransaction().add(R.id.content_frame, dialogFrag).addToBackStack(null).commit();
    }

    //Update Journal function
    private void updateJournal(ParseObject journalObject){
        // Opens the journal editor for the unsaved journal record, passing the chart as well, with
        // KEY_NEW false and KEY_FROMCHART true.
        Bundle arguments = new Bundle();
        arguments.putParcelable("KEY_UPDATE_JOURNAL", journalObject);
        arguments.putParcelable("KEY_UPDATE_CHAT", mChartObject);
        arguments.putBoolean("KEY_NEW", false);
        arguments.putBoolean("KEY_FROMCHART", true);
        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        Fragment fragment = new FragUpdateJournal();
        fragment.setArguments(arguments);
        // Replaces this fragment and records the step on the back stack, so going back recreates
        // this view and refills it from mChartObject.
        fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * Offers gallery, camera or cancel; the dialog only starts the chosen source through
     * MainActivity, and uploadImage is the entry point for the picked image.
     */
    private void imageSelectionDialog(String message, String title, String cam, String gallery) {
        final PrettyDialog pDialog = new PrettyDialog(mMainActivity);
        pDialog
                .setTitle(title)
                .setTitleColor(R.color.colorBlack)
                .setMessage(message)
                .setMessageColor(R.color.pdlg_color_black)
                .addButton(
                        gallery,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                pDialog.dismiss();
                                mMainActivity.onLaunchGallery();
                            }
                        })
                .setAnimationEnabled(true)
                .addButton(
                        cam,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                pDialog.dismiss();
                                // Camera output gets a random UUID file name with a .jpg suffix,
                                // so each capture gets a distinct name.
                                String unique = UUID.randomUUID().toString();
                                String imgName = unique + ".jpg";
                                mMainActivity.onLaunchCamera(imgName);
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
                                pDialog.dismiss();
                            }
                        })
                .setAnimationEnabled(true)
                .setIcon(R.drawable.pdlg_icon_info, R.color.pdlg_color_blue, new PrettyDialogCallback() {
                    @Override
                    public void onClick() {
                    }
                })
                .show();
    }

    //******************************************************************************************************************************************************
    // Media Callbacks from main activity
    //******************************************************************************************************************************************************

    public void uploadImage(String imagePath, Uri selectedImageUri, Bitmap bitmap) {
        // Only the bitmap is used; the path and URI are ignored, and a null bitmap means nothing
        // is uploaded.
        if (bitmap != null) {
            saveImage(bitmap);
        }
    }
}
