/*
 * Collects a new chart's name, notes, designer and photos, then stores them as Parse objects.
 * While the fragment is resumed, it takes over the host activity's header buttons and makes the
 * add button run performSaveAction. Saving runs as a chain of background callbacks: the chart
 * object is saved first, then each photo through saveImage, then updateParseUser recounts the
 * owner's charts and pops the back stack. The slider adapter starts with one placeholder item:
 * tapping it opens a camera/gallery chooser, and uploadImage appends the photo that results.
 * Tapping any other item opens a zoom viewer, where that photo can be removed.
 */
package com.bellara.xstitchplus.fragments.inventory.charts;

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
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.SliderLocalAdapter;
import com.bellara.xstitchplus.fragments.journal.FragDesignerList;
import com.bellara.xstitchplus.fragments.journal.FragUpdateJournal;
import com.bellara.xstitchplus.parseclasses.SliderImageModel;
import com.smarteist.autoimageslider.SliderView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

/**
 * Implements View.OnClickListener only for the designer field; the header buttons and slider items
 * get their own anonymous listeners.
 */
public class FragAddChat extends Fragment implements View.OnClickListener {
    private MainActivity mMainActivity;
    private TextInputEditText mProjectNameEditText;
    private EditText mNotesEditText;
    private TextView mDesignerTextView;
    private ProgressBar pbar;
    /**
     * The designer picked for the chart, set from the arguments or from the designer list
     * callback; performSaveAction stores it as the chart's "designer" pointer.
     */
    private ParseObject mDesignerObject;

    public FragAddChat() {
    }


    /*************
     * imageslider
     ************/
    private SliderView mSliderView;
    /**
     * Holds the placeholder item and the picked photos; both the save path and the zoom viewer
     * read its list.
     */
    private SliderLocalAdapter mAdapter;
    /**
     * Position of the photo shown in the zoom viewer; the remove button deletes the adapter item
     * at this position.
     */
    private int mSelectedImage;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the context because every header button and the dialog helpers live on
        // MainActivity; attaching this fragment to any other activity type throws
        // ClassCastException.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Header setup is redone on every resume because onPause resets the shared buttons for
        // whichever screen comes next.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);

        mMainActivity.mHeadingText.setText(R.string.chart);

        mMainActivity.mGridButton.setVisibility(View.GONE);
        mMainActivity.mListButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);

        mMainActivity.mListButton.setImageResource(R.mipmap.icons8addbook);
        mMainActivity.mAddButton.setImageResource(R.mipmap.save);

        // The add button doubles as the save button while this fragment is visible; onPause clears
        // the listener so a later screen cannot trigger this save.
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSaveAction();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the shared header buttons, restores their default icons and detaches their
        // listeners, undoing what onResume set up.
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

    public static FragAddChat newInstance(String param1, String param2) {
        FragAddChat fragment = new FragAddChat();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller may pass a preselected designer under "KEY_SELECTED_DESIGNER"; onCreateView
        // then shows it in the designer field.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mDesignerObject = bundle.getParcelable("KEY_SELECTED_DESIGNER");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.frag_chat_update, container, false);

        mSliderView = rootView.findViewById(R.id.imageSlider);
        // Item taps are split by image name: the placeholder opens the source chooser, and any
        // other item opens the full-screen viewer.
        mAdapter = new SliderLocalAdapter(mMainActivity, new SliderLocalAdapter.onClick() {
            @Override
            public void onItemClick(SliderImageModel item, int position) {
                if (item.getImageName() == "emptyPhoto") {
                    //show chooser dialog
                    imageSelectionDialog("", "Select Option", "Camera", "Gallery");
                } else {
                    // The progress bar stays visible while the images are copied; showZoomImage
                    // hides it once the viewer is shown.
                    pbar.setVisibility(View.VISIBLE);
                    ArrayList<String> imagePath = new ArrayList<>();
                    // Every photo item, not just the tapped one, is re-encoded into a new file, so
                    // the viewer can page through all of them in adapter order.
                    for (SliderImageModel imageModel : mAdapter.getItemList()) {
                        if (imageModel.getImageName() != "emptyPhoto") {
                            Bitmap takenImage = BitmapFactory.decodeFile(imageModel.getImagePath());
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // Quality 100 keeps the viewer copy close to the source; the upload in
                            // saveImage uses 50 instead.
                            takenImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                            String copiedPhotoName = UUID.randomUUID().toString() + ".jpg";
                            File copiedPhoto = mMainActivity.getPhotoFileUri(copiedPhotoName);
                            // The stream is closed by try-with-resources even when the write
                            // fails.
                            try (FileOutputStream fo = new FileOutputStream(copiedPhoto)) {
                                copiedPhoto.createNewFile();
                                fo.write(bytes.toByteArray());
                                imagePath.add(copiedPhoto.getPath());
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If any copy fails, the viewer is not opened at all; the progress
                                // bar is hidden and the error shown.
                                pbar.setVisibility(View.GONE);
                                mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                                return;
                            }
                        }
                    }
                    // The tapped position becomes the viewer's start page; this lines up with the
                    // paths list only while the placeholder sits after the photos.
                    mSelectedImage = position;
                    showZoomImage(imagePath);
                }
            }
        });
        mSliderView.setSliderAdapter(mAdapter);

        mSliderView.setIndicatorSelectedColor(Color.BLUE);
        mSliderView.setIndicatorUnselectedColor(Color.GRAY);
        mSliderView.setScrollTimeInSec(4);

        // The placeholder is added once here; saveImage's size checks count on exactly one
        // non-photo item in the list.
        SliderImageModel item = new SliderImageModel("emptyPhoto", "");
        mAdapter.addItem(item);
        pbar = rootView.findViewById(R.id.pbar);

        mProjectNameEditText = rootView.findViewById(R.id.editText1);
        mNotesEditText = rootView.findViewById(R.id.editText2);

        mDesignerTextView = rootView.findViewById(R.id.selectDesigner);
        mDesignerTextView.setOnClickListener(this);

        // The designer's objectId goes into the view tag, and performSaveAction treats a null tag
        // as no designer selected.
        if (mDesignerObject != null) {
            mDesignerTextView.setText(mDesignerObject.getString("name"));
            mDesignerTextView.setTag(mDesignerObject.getObjectId());
        }
        return rootView;
    }

    /**
     * Shows the copied images full screen, with an overlay holding cancel and remove buttons;
     * paths must already be built because the viewer is created from that list.
     */
    private void showZoomImage(ArrayList<String> paths) {
        //this will use on zoom image pop up
        View overlayView = LayoutInflater.from(mMainActivity).inflate(R.layout.alert_zoom_image, null);
        ImageView cancel = overlayView.findViewById(R.id.cancel);
        ImageView remove = overlayView.findViewById(R.id.remove);

        final StfalconImageViewer stfalconImageViewer = new StfalconImageViewer.Builder<>(mMainActivity, paths, new ImageLoader<String>() {
            @Override
            public void loadImage(ImageView imageView, String image) {

                Glide.with(imageView).load(image).fitCenter().into(imageView);
            }
        }).withOverlayView(overlayView).withStartPosition(mSelectedImage).withBackgroundColor(ContextCompat.getColor(mMainActivity, R.color.colorBlack)).withImageChangeListener(new OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                mSelectedImage = position;
            }
        }).build();

        //cancel zoom alert
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stfalconImageViewer.dismiss();
            }
        });
        //removes image from Alert
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the adapter item at the viewer position; the temporary copies in paths
                // are left on disk.
                mAdapter.deleteItem(mSelectedImage);
                stfalconImageViewer.dismiss();
            }
        });
        stfalconImageViewer.show();
        // Ends the progress indicator that the item tap turned on.
        pbar.setVisibility(View.GONE);
    }

    private void performSaveAction() {

        // check the user entered a name
        if (mProjectNameEditText.getText().toString().isEmpty()) {
            mMainActivity.errorDialog("Missing Info", "Please enter a name for the chart.", "OK");
            return;
        }
        // ensure a designer is selected
        else if (mDesignerTextView.getTag() == null) {
            mMainActivity.errorDialog("Missing Info", "Please select a designer.", "OK");
            return;
        }

        final ParseUser user = ParseUser.getCurrentUser();

        // start saving the main chart object...
        final ParseObject newChart = new ParseObject("chart");
        newChart.put("owner", user);
        newChart.put("name", mProjectNameEditText.getText().toString());
        newChart.put("designer", mDesignerObject);
        newChart.put("notes", mNotesEditText.getText().toString());
        pbar.setVisibility(View.VISIBLE);
        // Nothing after this call waits for the save; each next step starts from the callback.
        newChart.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                if (e == null) {
                    // A size above 1 means at least one photo besides the placeholder; with only
                    // the placeholder, no images are saved and the code goes straight to the user
                    // update.
                    if (mAdapter.getItemList().size() > 1) {
                        saveImage(newChart, user);
                    }

                    else {
                        updateParseUser(user);
                    }

                } else {
                    pbar.setVisibility(View.GONE);
                    mMainActivity.errorDialog("Error", "Unable to save Chart item: " + e.getLocalizedMessage(), "OK");
                }
            }
        });
    }

    private void saveImage(final ParseObject chartObject, final ParseUser user) {
        // save each of the chart photos.
        int index = 0;
        for (SliderImageModel imageModel : mAdapter.getItemList()) {
            if (imageModel.getImageName() != "emptyPhoto") {
                Bitmap takenImage = BitmapFactory.decodeFile(imageModel.getImagePath());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Quality 50 gives a smaller upload than the viewer copy; the same bytes are also
                // the source for the thumbnail.
                takenImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
                final byte[] largeImage = bytes.toByteArray();
                final ParseFile parseFile = new ParseFile("imgnew.jpg", largeImage);
                final ParseObject newPhoto = new ParseObject("photos_chart");
                newPhoto.put("photo", parseFile);
                newPhoto.put("parentItem", chartObject);
                // A final copy of the loop counter so each save callback knows which photo it
                // belongs to.
                final int photoIndex = index;

                newPhoto.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Only the first photo's callback builds a 100 by 100 thumbnail and
                            // attaches it to the chart, and only if that photo saved.
                            if (photoIndex == 0) {
                                byte[] thumbnailBytes = mMainActivity.getScaledImage(largeImage, 100, 100);
                                final ParseFile thumbnailFile = new ParseFile("thumbnail.png", thumbnailBytes);
                                chartObject.put("thumbnail", thumbnailFile);
                                chartObject.saveInBackground();
                            }

                        } else {
                            pbar.setVisibility(View.GONE);
                            mMainActivity.errorDialog("Error", "Error saving new image: " + e.getLocalizedMessage(), "OK");
                        }

                        // With N photos the list holds N + 1 items, so the last photo's index is
                        // size minus 2; for 3 photos, size is 4 and the check matches photoIndex
                        // 2. It runs whether or not that save failed, and it tracks loop order,
                        // not the order in which callbacks arrive.
                        if (photoIndex == (mAdapter.getItemList().size() - 2)) {
                            // we're at the last one. update the user and
                            // dismiss
                            updateParseUser(user);
                        }
                    }
                });

                index++;
            }
        }
    }

    private void updateParseUser(final ParseUser user) {
        // Counts the user's charts on the server instead of adding one to a local value, so the
        // stored count matches the chart rows that exist.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("chart");
        query.whereEqualTo("owner", user);
        query.setLimit(10000);
        // NETWORK_ONLY keeps the count from coming from a cached result that would miss the chart
        // just saved.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    user.put("chartCount", count);
                    user.saveInBackground();
                } else {
                    System.out.print("Error updateParseUser info: " + e.getLocalizedMessage());
                }

                // Returns to the previous screen even when the count fails; the failure is only
                // printed.
                mMainActivity.getSupportFragmentManager().popBackStack();

                pbar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.selectDesigner) {
            projectDesignerFragment();
        }
    }

    private void projectDesignerFragment() {
        // Passes the current selection, or an empty string if there is none, so the list can mark
        // the chosen designer.
        String selectedObjectId = mDesignerTextView.getTag() != null ? mDesignerTextView.getTag().toString() : "";
        Bundle bundle = new Bundle();
        bundle.putString("KEY_SELECTED_OBJECTID", selectedObjectId);
        // These flags and the current heading text go to the designer list along with the
        // selection.
        bundle.putBoolean("KEY_NEW", true);
        bundle.putString("KEY_NAME", mMainActivity.mHeadingText.getText().toString());
        FragmentManager fragmentManager = this.mMainActivity.getSupportFragmentManager();
        FragDesignerList fragment = new FragDesignerList();
        fragment.setArguments(bundle);
        // The picked designer comes back through this callback, which updates the field, its tag
        // and the saved designer object together.
        fragment.setFragmentCallBacks(new FragDesignerList.FragmentCallBacks() {

            @Override
            public void onCallBackForDesigner(ParseObject designerObject) {
                mDesignerObject = designerObject;
                mDesignerTextView.setText(designerObject.getString("name"));
                mDesignerTextView.setTag(designerObject.getObjectId());
                // Restores this screen's heading, which the designer list may have changed while
                // it was shown.
                mMainActivity.mHeadingText.setText(R.string.chart);
            }
        });
        // Uses add rather than replace, so this fragment and its typed input remain underneath the
        // designer list.
        fragmentManager
                .beginTransaction()
                .add(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens the journal editor for an existing object, with flags saying it is not new and comes
     * from a chart; it replaces the current content instead of adding on top of it.
     */
    private void updateJournal(ParseObject object) {
        Bundle bundle = new Bundle();

        bundle.putParcelable("KEY_UPDATE_JOURNAL", object);
        bundle.putBoolean("KEY_NEW", false);
        bundle.putBoolean("KEY_FROMCHART", true);
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
        Fragment fragment = new FragUpdateJournal();
        fragment.setArguments(bundle);
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Despite the parameter order, the gallery button is added first. The camera button is added second
     * and opens the camera with a fresh UUID file name.
     */
    private void imageSelectionDialog(String msg, String title, String camera, String gallery) {
        // Each button dismisses the dialog before starting its action; Cancel only dismisses it.
        PrettyDialog prettyDialog = new PrettyDialog(mMainActivity);
        prettyDialog.setTitle(title)
                .setTitleColor(R.color.colorBlack)
                .setMessage(msg)
                .setMessageColor(R.color.pdlg_color_black)
                .addButton(
                        gallery,           // button text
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
                        camera,           // button text
                        R.color.pdlg_color_white,        // button text color
                        R.color.pdlg_color_blue,        // button background color
                        new PrettyDialogCallback() {        // button OnClick listener
                            @Override
                            public void onClick() {
                                prettyDialog.dismiss();
                                // A random file name gives each capture its own file, so a new
                                // photo does not overwrite an earlier one.
                                String photoFileName = UUID.randomUUID().toString() + ".jpg";
                                mMainActivity.onLaunchCamera(photoFileName);
                            }
                        }
                )
                .setAnimationEnabled(true)
                .addButton(
                        "Cancel",           // button text
                        R.color.pdlg_color_white,        // button text color
                        R.color.pdlg_color_blue,        // button background color
                        new PrettyDialogCallback() {        // button OnClick listener
                            @Override
                            public void onClick() {
                                prettyDialog.dismiss();
                            }
                        }
                )
                .setAnimationEnabled(true)
                .setIcon(
                        R.drawable.pdlg_icon_info,     // icon resource
                        R.color.pdlg_color_blue,      // icon tint
                        new PrettyDialogCallback() {    // icon OnClick listener
                            @Override
                            public void onClick() {
                            }
                        })
                .show();
    }


    // image upload
    public void uploadImage(String destinationPath, Uri galleryUri, Bitmap takenImage) {

        //set default image in array list
        if (takenImage != null) {
            // The count is read before the item is added; the slider then moves to count minus 1,
            // which is 0 when only the placeholder was present. A null bitmap adds nothing.
            int count = mAdapter.getCount();
            SliderImageModel imageModel = new SliderImageModel("notEmptyPhoto", destinationPath);
            mAdapter.addNewItem(imageModel);
            mSliderView.setCurrentPagePosition(count - 1);
        }
    }
}
