/*
 * Edits one stored linen record passed in through the fragment arguments. The form is filled from
 * the record, and the record's photos are loaded from the Parse "photos_linen" class. The user can
 * add, view and remove photos, pick a maker, save the record or delete it. The host MainActivity's
 * shared header buttons are wired to save and delete in onResume and unwired in onPause. Photo
 * state lives in mLinenPhotoModel: populateImage fills it in creation order, saveImage appends to
 * it and the viewer's Remove shrinks it, with the image view and the record's thumbnail following
 * its last entry. Both a successful save and a successful delete end in updateLinenCount, which
 * recounts the user's linens and pops the back stack.
 */
package com.bellara.xstitchplus.fragments.inventory.linens;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.parseclasses.LinenMakerModel;
import com.bellara.xstitchplus.parseclasses.LinenModel;
import com.bellara.xstitchplus.parseclasses.LinenPhotoModel;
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
 * Implements View.OnClickListener so the photo view and the maker label share the single onClick
 * switch below.
 */
public class FragUpdateLinen extends Fragment implements View.OnClickListener {

    /**
     * Record being edited, read from the "KEY_SELECTED_LINEN" argument in onCreate. When it is
     * null, populateData and populateImage do nothing and performSaveAction refuses to save.
     */
    private LinenModel mLinenModel;

    /**
     * Set in onAttach by casting the context, so this fragment only works inside MainActivity. It
     * supplies the header widgets, dialogs, camera and gallery launchers, and image scaling.
     */
    private MainActivity mMainActivity;
    //  Widgets...
    private ImageView mImageView;
    private TextView mMakerTextView;
    private TextInputEditText mColorEditText;
    private TextInputEditText mThreadEditText;
    private TextInputEditText mCutEditText;
    private EditText mNotesEditText;
    private ProgressBar pbar;

    /**
     * Photos of the record in display order. An empty list makes a tap on the image open the
     * Camera/Gallery picker instead of the viewer. It is created in onCreateView before
     * populateImage can append to it.
     */
    private List<LinenPhotoModel> mLinenPhotoModel;
    /**
     * Position shown in the zoom viewer. It is reset to 0 on every open, updated by the image
     * change listener and read by Remove to choose which photo to delete.
     */
    private int mSelectedImage;

//  New selected Linen maker...
    private LinenMakerModel mLinenMakerModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        this.mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header buttons belong to MainActivity and are shared by screens, so on every resume
        // they are shown, given this screen's icons and given fresh listeners that call
        // performSaveAction and deleteAction.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.linen);
        //  Edit...
        mMainActivity.mIvTrash.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mIvTrash.setImageResource(R.mipmap.trash);
        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
        //  Save...
        mMainActivity.mAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                performSaveAction();
            }});
        //  Delete action...
        mMainActivity.mIvTrash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteAction();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the shared buttons and clears their listeners so a later tap cannot reach this
        // fragment's save or delete once another screen is in front.
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mIvTrash.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        //  Delete action...
        mMainActivity.mIvTrash.setOnClickListener(null);
        mMainActivity.mAddButton.setOnClickListener(null);
        //  A save in progress left the shared button disabled...
        mMainActivity.mAddButton.setEnabled(true);
    }

    /**
     * Both parameters are ignored and the bundle stays empty. A fragment made this way has no
     * record until a caller puts a LinenModel under "KEY_SELECTED_LINEN" in its arguments.
     */
    public static FragUpdateLinen newInstance(String param1,
                                               String param2) {
        FragUpdateLinen fragment = new FragUpdateLinen();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Only source of mLinenModel; without this key every edit action is blocked.
            mLinenModel = args.getParcelable("KEY_SELECTED_LINEN");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_linen_update, container, false);

        //  Setup controls...
        mImageView = rootView.findViewById(R.id.projectImage);
        pbar = rootView.findViewById(R.id.pbar);
        mColorEditText = rootView.findViewById(R.id.editText1);
        mThreadEditText = rootView.findViewById(R.id.editText2);
        mCutEditText = rootView.findViewById(R.id.editText3);
        mNotesEditText = rootView.findViewById(R.id.editText4);
        mMakerTextView = rootView.findViewById(R.id.selectMaker);
        mMakerTextView.setOnClickListener(this);

        //  Images...
        mImageView.setOnClickListener(this);
        // Created here, before populateImage starts its query, because the query callback appends
        // to it.
        mLinenPhotoModel = new ArrayList<>();

        //  Populate data...
        populateData();
        // Runs after all views are found, since both methods write into them. populateImage
        // returns at once and fills the image later from its background callback.
        populateImage();

        return rootView;
    }

    private void populateData() {
        if (mLinenModel != null) {
            //  Maker...
            mLinenMakerModel = (LinenMakerModel) mLinenModel.getMaker();
            if (mLinenMakerModel != null) {
                String name = mLinenMakerModel.getName();
                if (name != null) {
                    mMakerTextView.setText(name);
                }
            }

            //  color...
            String color = mLinenModel.getName();
            if (color != null) {
                mColorEditText.setText(color);
            }

            //  thread count...
            String thread = mLinenModel.getThreadCount();
            if (thread != null) {
                mThreadEditText.setText(thread);
            }

            //  Cut...
            String cut = mLinenModel.getCut();
            if (cut != null) {
                mCutEditText.setText(cut);
            }

            //  Additional Notes...
            String addNotes = mLinenModel.getNotes();
            if (addNotes != null) {
                mNotesEditText.setText(addNotes);
            }
        }
    }

    private void populateImage() {
        //  Query for linen photos associated with this linen
        if (mLinenModel != null) {
            // Get the object...
            ParseQuery<LinenPhotoModel> query = ParseQuery.getQuery("photos_linen");
            //  Use 'whereEqualTo' to filter on certain attributes
            query.whereEqualTo("parentItem", mLinenModel);
            // Sort the results in ascending order by creation date
            query.orderByAscending("createdAt");
            //  Set the maximum records...
            query.setLimit(100);
            //  Get data from cache or network...
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            //  Spin thread...
            pbar.setVisibility(View.VISIBLE);
            // The spinner shown before the query is hidden at the end of this callback, on success
            // and on failure alike.
            query.findInBackground(new FindCallback<LinenPhotoModel>() {
                public void done(List<LinenPhotoModel> photoList, ParseException e) {
                    if (e == null) {
                        // Photos arrive oldest first. Each Glide load into mImageView replaces the
                        // previous one, so the view ends up showing the newest photo with a file.
                        // For example, with three photos the third is the one displayed.
                        for (LinenPhotoModel photoModel : photoList) {
                            // This does not require a network access.
                            ParseFile image = photoModel.getPhoto();
                            if (image != null) {
                                //  Add photo model to array...
                                mLinenPhotoModel.add(photoModel);
                                String parsePicURL = image.getUrl();
                                // Set hard disk cache so the images don't have to be downloaded each time.
                                RequestOptions options = new RequestOptions();
                                options.placeholder(R.drawable.addphoto);
                                options.diskCacheStrategy(DiskCacheStrategy.ALL);
                                // Passing a single value asks Glide for a square image whose side
                                // equals the view's current height in pixels.
                                options.override(mImageView.getHeight());
                                //  Load using Glide...
                                Glide.with(mMainActivity)
                                        .load(parsePicURL)
                                        .apply(options)
                                        .into(mImageView);
                            }
                            else {
                                // A photo record without a file is not added to the list, so it
                                // can neither be viewed nor removed here; the view just shows the
                                // add-photo placeholder.
                                mImageView.setImageResource(R.drawable.addphoto);
                            }
                        }
                    }
                    else {
                        // On failure the error is shown and the list stays empty, so tapping the
                        // image offers Camera and Gallery instead of the viewer.
                        System.out.print("Error getting shopping items: " + e.getLocalizedMessage());
                        mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                    }
                    //  Stop spin...
                    pbar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Opens a full-screen viewer over every loaded photo, starting at the first. The overlay
     * layout supplies the Cancel and Remove buttons; Remove acts on the photo shown.
     */
    private void showZoomImage() {
        // The viewer always opens at position 0 and the listener fires only on a change, so
        // without this reset Remove could act on a position left over from an earlier viewing.
        mSelectedImage = 0;

        //  Setup custom layout...
        LayoutInflater layoutInflater = LayoutInflater.from(mMainActivity);
        // The overlay is inflated with no parent and handed to the viewer builder. Its Cancel and
        // Remove views are looked up now so their listeners can be set after build.
        View viewDialog = layoutInflater.inflate(R.layout.alert_zoom_image, null);
        ImageView ivCancel =  viewDialog.findViewById(R.id.cancel);
        ImageView ivRemove =  viewDialog.findViewById(R.id.remove);
        //  Pass the custom layout into the image loader...
        StfalconImageViewer stfalconImageViewer = new StfalconImageViewer.Builder<LinenPhotoModel>(mMainActivity, mLinenPhotoModel, new ImageLoader<LinenPhotoModel>() {
            @Override
            public void loadImage(ImageView imageView, LinenPhotoModel image) {
                ParseFile imageFile = image.getPhoto();
                if (imageFile != null) {
                    String url = imageFile.getUrl();
                    if (url != null) {
                        // Photos with no file or no URL are left blank in the viewer rather than
                        // failing.
                        Glide.with(imageView).load(url).fitCenter().into(imageView);
                    }
                }
            }
        }).withOverlayView(viewDialog).withStartPosition(0).withBackgroundColor(ContextCompat.getColor(mMainActivity, R.color.colorBlack)).withImageChangeListener(new OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                // Keeps the position in step with swipes so Remove deletes the photo on screen.
                mSelectedImage = position;
            }
        }).build();
        //  Cancel without deleting image...
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                stfalconImageViewer.dismiss();
            }
        });
        //  Delete image...
        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //  Get the photo object...
                pbar.setVisibility(View.VISIBLE);
                //  Delete photo data on Parse...
                mLinenPhotoModel.get(mSelectedImage).deleteInBackground(new DeleteCallback() {
                    // The server delete finishes after the list, the image view and the viewer
                    // have already been updated below. A failure here only shows an error, and the
                    // photo stays gone from the list.
                    public void done(ParseException e) {
                        //  Turn off spinner.
                        pbar.setVisibility(View.GONE);
                        if (e != null) {
                            mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                        }
                    }
                });
                //  Remove photo object from array...
                mLinenPhotoModel.remove(mSelectedImage);
                // The image view and the thumbnail show the newest photo, the last in the list.
                if (mLinenPhotoModel.isEmpty()) {
                    //  Clear out image view...
                    mImageView.setImageResource(R.drawable.addphoto);
                    //  Remove thumbnail...
                    mLinenModel.remove("thumbnail");
                    // With no photos left, the thumbnail field is removed from the record so it no
                    // longer carries an image.
                    mLinenModel.saveInBackground();
                }
                else if (mSelectedImage == mLinenPhotoModel.size()) {
                    //  The newest photo went, so the one before it is shown and gives the thumbnail...
                    ParseFile image = mLinenPhotoModel.get(mSelectedImage - 1).getPhoto();
                    Glide.with(mMainActivity).load(image.getUrl()).into(mImageView);
                    // Example: with three photos and the viewer on index 2, Remove leaves size 2,
                    // which equals mSelectedImage, so index 1 becomes the shown image and the new
                    // thumbnail. Removing index 0 leaves size 2 but mSelectedImage 0, so the view
                    // and thumbnail are kept because the newest photo is unchanged.
                    image.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] data, ParseException e) {
                            if (e == null) {
                                mLinenModel.setThumbnail(new ParseFile("thumbnail.png", mMainActivity.getScaledImage(data, 100, 100)));
                                mLinenModel.saveInBackground();
                            }
                        }
                    });
                }
                //  Turn off spinner.
                pbar.setVisibility(View.GONE);
                //  Close viewer...
                stfalconImageViewer.dismiss();
            }
        });
        // Shown last, after both overlay buttons have their listeners.
        stfalconImageViewer.show();
    }

    /**
     * Uploads a bitmap as a new photo of the record. The image is JPEG-compressed at quality 50
     * and saved as a LinenPhotoModel. On success the photo is appended to the list, shown in the
     * image view and scaled into the record's thumbnail.
     */
    private void saveImage(Bitmap bitmap) {
        // Convert it to byte
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compress image to lower quality scale 1 - 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        // The same compressed bytes feed both the uploaded file and, later, the 100 by 100
        // thumbnail.
        byte[] largeImage = stream.toByteArray();
        // Create the ParseFile
        ParseFile file = new ParseFile("imgnew.jpg", largeImage);
        // Upload the image into Parse Cloud
        final LinenPhotoModel linenPhotoModel = new LinenPhotoModel();
        linenPhotoModel.setPhoto(file);
        // Linking the photo to the record through parentItem is what lets populateImage and
        // deleteImages find it.
        linenPhotoModel.setParentItem(mLinenModel);
        //  Show spinning progress bar...
        pbar.setVisibility(View.VISIBLE);
        //  Save object in background...
        linenPhotoModel.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The list changes only after the server save succeeds, so a failed upload leaves
                // the photo state untouched.
                if (e == null) {
                    //  Add photo model to array...
                    mLinenPhotoModel.add(linenPhotoModel);
                    //  Display the new image...
                    ParseFile image = linenPhotoModel.getPhoto();
                    if (image != null) {
                        String parsePicURL = image.getUrl();
                        RequestOptions options = new RequestOptions();
                        options.placeholder(R.drawable.addphoto);
                        options.diskCacheStrategy(DiskCacheStrategy.ALL);
                        options.override(mImageView.getHeight());
                        //  Load using glide...
                        Glide.with(mMainActivity)
                                .load(parsePicURL)
                                .apply(options)
                                .into(mImageView);
                    }
                    else {
                        mImageView.setImageResource(R.drawable.addphoto);
                    }
                    //  Scale image to thumbnail...
                    byte[] thumbnailImage = mMainActivity.getScaledImage(largeImage, 100, 100);
                    ParseFile tnImage = new ParseFile("thumbnail.png", thumbnailImage);
                    // The record is saved again without a callback; its outcome is not reported.
                    mLinenModel.setThumbnail(tnImage);
                    //  Save thumbnail...
                    mLinenModel.saveInBackground();
                }
                else {
                    //  Error...
                    mMainActivity.errorDialog("Error", "Error saving new image: " + e.getLocalizedMessage(), "OK");
                }
                pbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Counts the user's linen records on the network only and stores the count in the user's
     * "linenCount" field. Both a successful save and a successful delete call this, and it
     * finishes the screen.
     */
    private void updateLinenCount(final ParseUser user)
    {
        // Function for updating linen count...
        // Update Parse user info with the new linen count...
        ParseQuery query = ParseQuery.getQuery("linen");
        //  Use 'whereEqualTo' to filter on certain attributes
        query.whereEqualTo("owner", user);
        //  Set the maximum records...
        query.setLimit(3000);
        //  Execute network query...
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        //  Create the callback...
        CountCallback linenCountCallback = new CountCallback() {
            // Called with the number of the user's linens or an error
            public void done(int count, ParseException e) {
                // When the count fails, only a message is printed and linenCount keeps its old
                // value.
                if (e == null) {
                    // The count runs after the save or delete has completed, so it already
                    // includes or excludes this record.
                    user.put("linenCount", count);
                    user.saveInBackground();
                }
                else {
                    System.out.print("Error updateParseUser info: " + e.getLocalizedMessage());
                }
                //  Show success dialog...
                //  Show update successful...
                mMainActivity.sucessDialog("Success", "Linen saved.", "OK");
                //  Back may already have closed this screen; then popping would close another one...
                if (isAdded()) {
                    // The success dialog above is shown whether or not the count worked, because
                    // callers only get here once the record change itself succeeded.
                    mMainActivity.getSupportFragmentManager().popBackStack();
                }
                //  Stop progress bar...
                pbar.setVisibility(View.GONE);
            }
        };
        // Start the query in the background.
        query.countInBackground(linenCountCallback);

    }

    /**
     * Deletes every photo whose parentItem is this record. The query is network-only so cached
     * results cannot skip photos stored on the server. Each delete runs without a callback, and a
     * failed query is only printed.
     */
    private void deleteImages() {
        //  Query for linen photos associated with this linen
        ParseQuery<LinenPhotoModel> query = ParseQuery.getQuery("photos_linen");
        //  Use 'whereEqualTo' to filter on certain attributes
        query.whereEqualTo("parentItem", mLinenModel);
        //  Set to network only...
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.findInBackground(new FindCallback<LinenPhotoModel>() {
            public void done(List<LinenPhotoModel> photoList, ParseException e) {
                if (e == null) {
                    //  Delete each photo...
                    for (LinenPhotoModel photoModel : photoList) {
                        // Deletes start one after another without waiting, and their results are
                        // not checked.
                        photoModel.deleteInBackground();
                    }
                } else {
                    System.out.print("Error getting journal photos:: " + e.getLocalizedMessage());
                }
            }
        });
    }

    private void deleteAction() {
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        dialog.setTitle("Confirm")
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
                                // The dialog closes first. Then photo deletion and record deletion
                                // both start in the background and run independently of each
                                // other.
                                dialog.dismiss();

                                //  Show spinning progress bar...
                                pbar.setVisibility(View.VISIBLE);

                                //  Delete linen photos in Parse...
                                deleteImages();

                                //  Call the delete in the background...
                                mLinenModel.deleteInBackground(new DeleteCallback() {
                                    public void done(ParseException e) {
                                        //  Hide progress bar...
                                        pbar.setVisibility(View.GONE);
                                        //  Error handling...
                                        if (e == null) {
                                            // A successful delete goes through the same count,
                                            // success dialog and back-stack pop as a save.
                                            updateLinenCount(ParseUser.getCurrentUser());
                                        }
                                        else {
                                            mMainActivity.errorDialog("Error", "Unable to delete linen object: " + e.getLocalizedMessage(), "OK");
                                        }
                                    }
                                });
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
                                dialog.dismiss();
                            }
                        }
                )
                .setAnimationEnabled(true)
                .setIcon(
                        R.drawable.pdlg_icon_info,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            // The icon's tap handler does nothing; it is only passed because
                            // setIcon takes a callback.
                            @Override
                            public void onClick() {

                            }
                        }
                )
                .show();
    }

    /**
     * Validates in a fixed order: color, record, maker, user. The first failing check shows its
     * dialog and nothing is saved. Only when every check passes are the form values copied into
     * the record and saved.
     */
    private void performSaveAction() {

        //  Parse callback...
        final ParseUser user = ParseUser.getCurrentUser();

        //  Color / name required...
        if (mColorEditText.getText().toString().isEmpty()) {
            mMainActivity.errorDialog("Missing Info", "Please enter color.", "OK");
        }
        //  Protect against null...
        else if (mLinenModel == null) {
            mMainActivity.errorDialog("Error", "Unable to save linen.  Please try again.", "OK");
        }
        else if (mLinenMakerModel == null) {
            mMainActivity.errorDialog("Error", "Linen maker can't be empty.  Please select a maker.", "OK");
        }
        else if (user == null) {
            mMainActivity.errorDialog("Error", "Unable to get user info.  Please log out and back in.", "OK");
        }
        else {
            //  Show spinning progress bar, with the save button off until the save ends...
            pbar.setVisibility(View.VISIBLE);
            // Disabling the shared save button stops a second tap from starting another save. It
            // is re-enabled on failure, and onPause also re-enables it if the screen is left
            // mid-save.
            mMainActivity.mAddButton.setEnabled(false);
            //  Save linen...
            mLinenModel.setName(mColorEditText.getText().toString());
            mLinenModel.setMaker(mLinenMakerModel);
            mLinenModel.setThreadCount(mThreadEditText.getText().toString());
            mLinenModel.setCut(mCutEditText.getText().toString());
            mLinenModel.setNotes(mNotesEditText.getText().toString());
            // The owner is set on every save so updateLinenCount's owner query counts this record.
            mLinenModel.setOwner(user);
            mLinenModel.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The spinner stays visible here; updateLinenCount hides it when its count
                        // returns.
                        updateLinenCount(user);
                    }
                    else {
                        //  Hide the thread...
                        pbar.setVisibility(View.GONE);
                        // On failure the form keeps the user's edits, so the user can tap save
                        // again.
                        mMainActivity.mAddButton.setEnabled(true);
                        mMainActivity.errorDialog("Error", "Unable to save linen item: " + e.getLocalizedMessage(), "OK");
                    }
                }
            });
        }

    }

    // Handle all onclicks for this screen...
    @Override
    public void onClick(View v) {
        // Time for a switch...
        switch (v.getId()) {
            // The photo view acts as an add button while there are no photos and as a viewer once
            // there is at least one.
            case R.id.projectImage:
                if (mLinenPhotoModel.size() == 0) {
                    //  Show select photo dialog...
                    imageSelectionDialog("", "Select Option", "Camera", "Gallery");
                }
                //  Project photo selector...
                else {
                    //  Show image zoom dialog...
                    showZoomImage();
                }
                break;
            // The maker label opens the maker list, which reports the chosen maker back through a
            // callback.
            case R.id.selectMaker:
                // Launch designers list...
                projectMakerFragment();
                break;
        }
    }

    //  FRAGMENT MANAGEMENT...
    //  Launch designer fragment...
    private void projectMakerFragment() {
        //  Get object ID...
        String objectID = "";
        // Without a current maker an empty object ID is sent, so the list opens with no
        // preselected maker.
        if (mLinenMakerModel != null) {
            objectID = mLinenMakerModel.getObjectId();
        }
        Bundle args = new Bundle();
        args.putString("KEY_SELECTED_OBJECTID", objectID);
        args.putBoolean("KEY_NEW", false);
        // The current heading text is passed along, and the callback below resets the heading to
        // the linen title after a choice.
        args.putString("KEY_NAME", mMainActivity.mHeadingText.getText().toString());
        FragmentManager fragmentManager = mMainActivity.getSupportFragmentManager();
        FragMakerList makerListFragment = new FragMakerList();
        makerListFragment.setArguments(args);
        makerListFragment.setFragmentCallBacks(new FragMakerList.FragmentCallBacks() {
            @Override
            public void onCallBackForDesigner(LinenMakerModel maker) {
                // Replaces the maker only in memory; it reaches the server on the next
                // performSaveAction.
                mLinenMakerModel = maker;
                //  Populate the name...
                mMakerTextView.setText(maker.getString("name"));
                mMainActivity.mHeadingText.setText(R.string.linen);
            }
        });
        // The list is added on top of this fragment, not in place of it, and put on the back stack
        // so Back returns here with the form intact.
        fragmentManager.beginTransaction().add(R.id.content_frame, makerListFragment).addToBackStack(null).commit();
    }

    //  Show an image selection dialog...
    private void imageSelectionDialog(String message, String title, String camera, String gallery) {
        // Buttons appear in the order gallery, camera, cancel; the dismiss happens before each
        // launch.
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        dialog.setTitle(title)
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
                                // The first button is gallery, which the call in onClick passes as
                                // "Gallery".
                                dialog.dismiss();
                                //  Launch image gallery...
                                mMainActivity.onLaunchGallery();
                            }
                        }
                )
                .setAnimationEnabled(true)
                .addButton(
                        camera,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                //  Create a filename for the image...
                                UUID uuid = (UUID.randomUUID());
                                // A random UUID gives each capture its own file name, so repeated
                                // captures do not overwrite one another.
                                String imageName = uuid.toString() + ".jpg";
                                //  Launch camera...
                                mMainActivity.onLaunchCamera(imageName);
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
                                dialog.dismiss();
                            }
                        }
                )
                .setAnimationEnabled(true)
                .setIcon(
                        R.drawable.pdlg_icon_info,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {

                            }
                        }
                )
                .show();
    }

    /**
     * Only a non-null bitmap is uploaded through saveImage; a null bitmap leaves everything
     * unchanged.
     */
    public void uploadImage(String imagePath, Uri imageUri, Bitmap bitmap){
        //  Save image to Parse...
        if (bitmap != null) {
            saveImage(bitmap);
        }
    }

}
