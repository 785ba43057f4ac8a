/*
 * Shows one saved bead embellishment for editing. It fills the form from the model passed in the
 * arguments and loads the item's photos into an image slider that also holds an add-photo tile.
 * The hosting activity's shared toolbar is rewired in onResume to share, delete and save, and
 * restored in onPause. Saving and deleting both run through Parse in the background and finish in
 * updateEmbellishmentCount, which refreshes the owner's item count and leaves the screen. New
 * photos come in through uploadImage and are stored as child photo records, and the first one also
 * becomes the item's thumbnail.
 */
package com.bellara.xstitchplus.fragments.inventory.beads;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.bellara.xstitchplus.parseclasses.EmbellishmentModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentPhotoModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentTypeModel;
import com.smarteist.autoimageslider.SliderView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

/**
 * Also acts as the click listener for the plus, minus and type views; onClick tells them apart by
 * view id.
 */
public class FragUpdateBeads extends Fragment implements View.OnClickListener {

    /**
     * Item being edited, read from the arguments in onCreate. Form edits are copied into it only
     * when saving, while type picks and thumbnail changes write to it directly.
     */
    private EmbellishmentModel mEmbellishmentModel;
    private TextInputEditText mItemNameEditText, mMFGNumberEditText, mMakerEditText;
    private EditText mNotesEditText;
    private TextView mNumberHandTextView, mTypeTextView;
    private ImageView mPlusImageView, mMinusImageView;
    private ProgressBar pbar;
    private MainActivity mMainActivity;
    private SliderView mSliderView;
    private SliderAdapter mAdapter;
    /**
     * Index of the photo shown in the zoom viewer, counted within the viewer's list of real photos
     * rather than the slider's list. It is set from the tapped position and updated on every page
     * change, so the remove button acts on the visible photo.
     */
    private int mSelectedImage;

    public FragUpdateBeads() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; every toolbar, dialog, camera and gallery
        // call in this class goes through this reference.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar belongs to the activity and is shared between screens, so its icons and
        // actions are switched to save, share and trash each time this screen comes to the front.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.beads);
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
        // Clearing the listeners stops another screen's toolbar from calling save, share or delete
        // here after this fragment pauses; the icons go back to add, grid and list, and the add
        // button is enabled again if a save in progress left it off.
        mMainActivity.mGridButton.setOnClickListener(null);
        mMainActivity.mListButton.setOnClickListener(null);
        mMainActivity.mAddButton.setOnClickListener(null);
        mMainActivity.mAddButton.setEnabled(true);
    }


    public static FragUpdateBeads newInstance(String param1, String param2) {
        FragUpdateBeads fragment = new FragUpdateBeads();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments or no parcel under this key the model stays null, and populateData
            // and populateImage then leave the form and slider empty.
            mEmbellishmentModel = args.getParcelable("KEY_UPDATE_EMBELLISHMENT");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_embellishment_update, container, false);

        mSliderView = v.findViewById(R.id.imageSlider);

        // Create an instance of the adapter
        mAdapter = new SliderAdapter(mMainActivity, new SliderAdapter.onClick() {
            @Override
            public void onItemClick(ParseObject item, int which) {
                // If user clicks on empty field, start dialog to allow user to choose photo option
                if (item.getString("emptyPhoto") != null) {
                    imageSelectionDialog("", "Select Option", "Camera", "Gallery");
                }
                // Otherwise, view image in expanded mode
                else {
                    // Shown while the viewer list is built; showZoomImage hides it again after the
                    // viewer is displayed.
                    pbar.setVisibility(View.VISIBLE);

                    // Create new list to hold images
                    ArrayList<ParseObject> imageLists = new ArrayList<>();
                    // Only records with an uploaded file and a URL go to the viewer, so the
                    // placeholder is dropped. For example, a slider of [A, B, add tile] gives a
                    // viewer list [A, B], and tapping B opens the viewer at index 1.
                    for (ParseObject pObject : mAdapter.getItemList()) {
                        if (pObject.getString("emptyPhoto") == null) {
                            ParseFile file = (ParseFile) pObject.get("photo");
                            if (file != null) {
                                String photoURL = file.getUrl();
                                if (photoURL != null) {
                                    imageLists.add(pObject);
                                }
                            }
                        }
                    }

                    // Set selected image
                    mSelectedImage = which;

                    // Create photo viewer
                    showZoomImage(imageLists);
                }
            }
        });

        mSliderView.setSliderAdapter(mAdapter);
        mSliderView.setIndicatorSelectedColor(Color.BLUE);
        mSliderView.setIndicatorUnselectedColor(Color.GRAY);
        mSliderView.setScrollTimeInSec(4); //set scroll delay in seconds :

        // Add empty field to slider - last field for user to pick an image from camera or gallery
        ParseObject pObject = new ParseObject("photos_chart");
        // Added before any photo is fetched. Nothing in this class saves this object; it only
        // marks the tile where the user picks a new image.
        pObject.put("emptyPhoto", "emptyPhoto");
        mAdapter.addItem(pObject);

        pbar = v.findViewById(R.id.pbar);
        mItemNameEditText = v.findViewById(R.id.editText1);
        mMFGNumberEditText = v.findViewById(R.id.editText2);
        mMakerEditText = v.findViewById(R.id.editText3);
        mNotesEditText = v.findViewById(R.id.editText4);

        mTypeTextView = v.findViewById(R.id.selectType);
        mNumberHandTextView = v.findViewById(R.id.textView1);
        mPlusImageView = v.findViewById(R.id.ivAdd);
        mMinusImageView = v.findViewById(R.id.ivRemove);

        mPlusImageView.setOnClickListener(this);
        mMinusImageView.setOnClickListener(this);
        mTypeTextView.setOnClickListener(this);

        // populateData fills the fields at once from the model, while populateImage starts a
        // network query whose callback adds the photos later. Until then the slider shows only the
        // add tile.
        populateData();
        populateImage();

        return v;
    }


    private void showZoomImage(ArrayList<ParseObject> imageLists) {
        // The overlay is drawn on top of the viewer and supplies the close and remove buttons that
        // are wired below.
        View overlayView = LayoutInflater.from(mMainActivity).inflate(R.layout.alert_zoom_image, null);
        ImageView cancelButton = overlayView.findViewById(R.id.cancel);
        ImageView deleteButton = overlayView.findViewById(R.id.remove);

        // Each page is loaded through Glide from the file URL when the viewer needs it; a page
        // with no file or no URL stays blank.
        StfalconImageViewer.Builder<ParseObject> builder = new StfalconImageViewer.Builder<>(mMainActivity, imageLists, new ImageLoader<ParseObject>() {
            @Override
            public void loadImage(ImageView imageView, ParseObject image) {
                ParseFile file = (ParseFile) image.get("photo");
                if (file != null) {
                    String photoURL = file.getUrl();
                    if (photoURL != null) {
                        Glide.with(imageView).load(photoURL).fitCenter().into(imageView);
                    }
                }
            }
        });

        StfalconImageViewer stfalconImageViewer = builder
                .withOverlayView(overlayView)
                .withStartPosition(mSelectedImage)
                .withBackgroundColor(ContextCompat.getColor(mMainActivity, R.color.colorBlack))
                .withImageChangeListener(new OnImageChangeListener() {
                    @Override
                    public void onImageChange(int pos) {
                        mSelectedImage = pos;
                    }
                })
                .build();

        // Close the image viewer
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stfalconImageViewer.dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbar.setVisibility(View.VISIBLE);

                // Delete image form server
                imageLists.get(mSelectedImage).deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        pbar.setVisibility(View.GONE);
                        if (e != null) {
                            mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                        }
                    }
                });

                // Delete image from list
                mAdapter.deleteItem(mSelectedImage);

                // If deleted the first image object, change thumbnail to the second image
                if (mSelectedImage == 0) {
                    // Delete current thumbnail image
                    mEmbellishmentModel.remove("thumbnail");
                    // The thumbnail is cleared and saved first, so the item has none if no other
                    // photo remains or the download below fails.
                    mEmbellishmentModel.saveInBackground();

                    // If there is at least one more image, set it as the new thumbnail
                    if (mAdapter.getItemList().size() > 1) {
                        // The size includes the add tile, so more than 1 means a real photo is
                        // left. Deleting A from [A, B, tile] leaves [B, tile] with size 2, and B
                        // becomes the thumbnail. Deleting from [A, tile] leaves only the tile, and
                        // no thumbnail is set.
                        pbar.setVisibility(View.VISIBLE);

                        // Use the second image, now the first image
                        ParseFile file = (ParseFile) mAdapter.getItemAtPosition(0).get("photo");
                        // The photo's bytes are downloaded and shrunk to 100 by 100 through the
                        // activity, the same size saveImage uses when the first upload sets a
                        // thumbnail.
                        file.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if (e == null) {
                                    // Get scaled image
                                    byte[] image = mMainActivity.getScaledImage(data, 100, 100);

                                    // Save as the new thumbnail
                                    ParseFile thumbnailImage = new ParseFile("thumbnail.png", image);
                                    mEmbellishmentModel.put("thumbnail",thumbnailImage);
                                    mEmbellishmentModel.saveInBackground();
                                }
                                pbar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                // Dismiss current image viewer
                stfalconImageViewer.dismiss();
            }
        });

        // Show the new viewer
        stfalconImageViewer.show();

        // Hides the bar shown by the tap handler once the viewer is up; it does not track the
        // loading of the pages themselves.
        pbar.setVisibility(View.GONE);
    }

    private void populateData() {
        // Each field is set only when the model has a value for it, so a missing value leaves the
        // field at its layout default.
        if (mEmbellishmentModel != null) {
            String name = mEmbellishmentModel.getName();
            if (name != null) {
                mItemNameEditText.setText(name);
            }

            String mfg = mEmbellishmentModel.getItemNumber();
            if (mfg != null) {
                mMFGNumberEditText.setText(mfg);
            }

            String maker = mEmbellishmentModel.getMaker();
            if (maker != null) {
                mMakerEditText.setText(maker);
            }

            String type = mEmbellishmentModel.getType();
            if (type != null) {
                mTypeTextView.setText(type);
            }

            String notes = mEmbellishmentModel.getString("notes");
            if (notes != null) {
                mNotesEditText.setText(notes);
            }

            int count = mEmbellishmentModel.getCount();
            // A stored count of 0 is shown as 1, so saving such an item unchanged writes 1; for
            // example, 0 shows 1 and 5 shows 5.
            if (count != 0) {
                mNumberHandTextView.setText(count+"");
            }
            else {
                mNumberHandTextView.setText("1");
            }
        }
    }

    private void populateImage() {
        // Fetch the item's photos from online database
        if (mEmbellishmentModel != null) {
            // Photos are linked to the item by the parentItem pointer and sorted oldest first, so
            // the earliest upload, the one saveImage made the thumbnail, comes first.
            ParseQuery<EmbellishmentPhotoModel> query = ParseQuery.getQuery("photos_embellishment");
            query.whereEqualTo("parentItem", mEmbellishmentModel);
            query.orderByAscending("createdAt");
            // At most 100 photos are fetched. With NETWORK_ELSE_CACHE, a failed network call falls
            // back to a cached result if one exists before an error is reported.
            query.setLimit(100);
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            pbar.setVisibility(View.VISIBLE);
            query.findInBackground(new FindCallback<EmbellishmentPhotoModel>() {
                public void done(List<EmbellishmentPhotoModel> objects, ParseException e) {
                    if (e == null) {
                        for (ParseObject obj : objects) {
                            // Fetched photos go in through addNewItem, while the placeholder was
                            // added with addItem; the change is published once, after the loop.
                            mAdapter.addNewItem(obj);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        System.out.print("Error getting shopping items: " + e.getLocalizedMessage());
                        mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                    }
                    // Remove progress bar after search
                    pbar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void performSaveAction() {
        // A blank name stops the save with a dialog. Only emptiness is checked, so a name made
        // only of spaces passes.
        if (mItemNameEditText.getText().toString().isEmpty()) {
            mMainActivity.errorDialog("Missing Info", "Please enter a name for the embellishment", "OK");
        }
        else {
            // Get current user
            final ParseUser user = ParseUser.getCurrentUser();

            // Save content to online database
            mEmbellishmentModel.setName(mItemNameEditText.getText().toString());
            mEmbellishmentModel.setItemNumber(mMFGNumberEditText.getText().toString());
            mEmbellishmentModel.setType(mTypeTextView.getText().toString());
            mEmbellishmentModel.setMaker(mMakerEditText.getText().toString());
            // The count text is set only by populateData and by the plus and minus buttons, which
            // all write integers, so it parses here.
            mEmbellishmentModel.setCount(Integer.parseInt(mNumberHandTextView.getText().toString()));
            mEmbellishmentModel.setNotes(mNotesEditText.getText().toString());
            // The owner is set to the current user on every save; updateEmbellishmentCount later
            // counts items by this same owner field.
            mEmbellishmentModel.setOwner(user);

            // Save to server, with the save button off until the save ends
            pbar.setVisibility(View.VISIBLE);
            mMainActivity.mAddButton.setEnabled(false);
            mEmbellishmentModel.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The screen does not close here on success. updateEmbellishmentCount
                        // shows the success dialog, pops back and hides the progress bar once the
                        // count returns.
                        updateEmbellishmentCount(user);

                    } else {
                        pbar.setVisibility(View.GONE);
                        mMainActivity.mAddButton.setEnabled(true);
                        mMainActivity.errorDialog("Error", "Unable to save embellishment item: " + e.getLocalizedMessage(), "OK");
                    }
                }
            });
        }
    }


    /**
     * Compresses the bitmap to JPEG at quality 50 and uploads it as a photo record pointing at
     * this item; on success it adds the record to the slider. The compressed bytes, not the
     * bitmap, feed the thumbnail.
     */
    private void saveImage(@NonNull final Bitmap bitmap) {
        // Create a ByteArrayOutputStream object
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Convert bitmap to ByteArrayOutputStream to allow parse to save image
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] imageFile = stream.toByteArray();

        // Save image url into remote database
        final ParseFile photoFile = new ParseFile("imgnew.jpg", imageFile);

        // The record carries the file and a pointer to the item, the same pointer that
        // populateImage and deleteImages query on.
        final EmbellishmentPhotoModel photo = new EmbellishmentPhotoModel();
        photo.setPhoto(photoFile);
        photo.setParentItem(mEmbellishmentModel);

        pbar.setVisibility(View.VISIBLE);

        photo.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {

                    // If this is the first uploaded image of the item, then set it as the thumbnail image
                    if ((mAdapter.getItemList().size() - 1) == 0) {

                        // Scale the image down for the thumbnail
                        byte[] newImage = mMainActivity.getScaledImage(imageFile, 100, 100);

                        // Size minus one is the number of real photos besides the add tile. A list
                        // of [tile] gives 0, so the first upload sets the thumbnail, while [A,
                        // tile] gives 1 and leaves the thumbnail as it is.
                        ParseFile thumbnailImage = new ParseFile("thumbnail.png", newImage);
                        mEmbellishmentModel.setThumbnail(thumbnailImage);
                        mEmbellishmentModel.saveInBackground();
                    }

                    // Save current size before adding image
                    int size = mAdapter.getCount();

                    // Add new image to model array Adapter
                    mAdapter.addNewItem(photo);
                    // The count was read before the add, so size - 1 is the last index of the old
                    // list. With two photos and the tile, size is 3 and the slider moves to page
                    // 2.
                    mAdapter.notifyDataSetChanged();

                    // Visible the additional image just added
                    mSliderView.setCurrentPagePosition(size - 1);
                }
                else {
                    mMainActivity.errorDialog("Error", "Error saving new image: " + e.getLocalizedMessage(), "OK");
                }

                // Hidden after both outcomes. On failure no record is added to the slider and
                // nothing is retried.
                pbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shared last step of save and delete: it counts the user's embellishment records on the
     * server and stores the number on the user object as embellishmentCount.
     */
    private void updateEmbellishmentCount(final ParseUser user) {
        // Update app user embellishment count
        ParseQuery<EmbellishmentModel> embQuery = ParseQuery.getQuery("embellishment");
        embQuery.whereEqualTo("owner", user);
        embQuery.setLimit(2000);  // set to a high value
        // NETWORK_ONLY makes the count come from the server, so it includes the save or delete
        // just made instead of a cached result.
        embQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        embQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    user.put("embellishmentCount", count);
                    // The user save is not awaited, and a failure there is not reported.
                    user.saveInBackground();
                } else {
                    System.out.print("Error updateParseUser info: " + e.getLocalizedMessage());
                }

                // Runs after both save and delete. The dialog and the return to the previous
                // screen happen even when the count fails, unless Back already left this screen.
                mMainActivity.sucessDialog("Success", "Embellishment saved.", "OK");
                if (isAdded()) {
                    mMainActivity.getSupportFragmentManager().popBackStack();
                }

                pbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A null bitmap shares only the item name as plain text. Otherwise the image is written to a
     * uniquely named JPEG at quality 40 and shared through a FileProvider URI together with the
     * name.
     */
    private void sendShareRequest(Bitmap bitmap) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
            String filename = UUID.randomUUID().toString() + ".jpg";

            // Save file in local phone storage
            File file = mMainActivity.getPhotoFileUri(filename);
            // Try-with-resources closes the stream after writing. An IO error is printed and the
            // share is dropped without any message to the user.
            try (FileOutputStream fo = new FileOutputStream(file)) {
                file.createNewFile();
                fo.write(bytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // The FileProvider authority is the package name, so the provider declared for the app
            // must use that same authority or getUriForFile throws.
            Uri uri_path = FileProvider.getUriForFile(mMainActivity, mMainActivity.getPackageName(), file);
            intent.putExtra(Intent.EXTRA_STREAM, uri_path);
            intent.setType("image/*");
        }
        else {
            intent.setType("text/plain");
        }

        String name = mItemNameEditText.getText().toString();
        if (name == null) {
            name = "Unknown Name";
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, name);
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Shares the photo on the slider's current page. For the add tile, or a record without a file
     * or URL, it shares only the name as text.
     */
    private void shareAction() {
        ParseObject item = mAdapter.getItemAtPosition(mSliderView.getCurrentPagePosition());

        if (item.getString("emptyPhoto") == null) {
            ParseFile file = (ParseFile) item.get("photo");
            if (file != null) {
                String photoURL = file.getUrl();
                if (photoURL != null) {
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.placeholder2);
                    requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

                    // submit makes Glide fetch the bitmap off the main thread, using its disk
                    // cache. Sharing starts in onResourceReady, and a failed load shares nothing
                    // because onLoadFailed only returns false.
                    Glide.with(this).asBitmap().load(photoURL).apply(requestOptions).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            sendShareRequest(resource);
                            return false;
                        }
                    }).submit();
                }
                else {
                    sendShareRequest(null);
                }
            }
            else {
                sendShareRequest(null);
            }
        }
        else {
            sendShareRequest(null);
        }
    }



    /**
     * Finds up to 1000 photo records of the item with a fresh network query and deletes each one
     * in the background. deleteAction does not wait for this, so these deletes run alongside the
     * item's own delete and their results are not checked.
     */
    private void deleteImages() {
        // Fetch the item's photos from online database
        ParseQuery<EmbellishmentPhotoModel> query = ParseQuery.getQuery("photos_embellishment");
        query.whereEqualTo("parentItem", mEmbellishmentModel);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.setLimit(1000);

        query.findInBackground(new FindCallback<EmbellishmentPhotoModel>() {
            public void done(List<EmbellishmentPhotoModel> objects, ParseException e) {
                if (e == null) {
                    for (EmbellishmentPhotoModel obj : objects) {
                        obj.deleteInBackground();
                    }
                } else {
                    System.out.print("Error getting journal photos:: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Asks for confirmation first. Only Delete Forever removes the photos and the item; Cancel
     * just closes the dialog, and the icon does nothing.
     */
    private void deleteAction() {
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        dialog.setTitle("Confirm")
                .setTitleColor(R.color.colorBlack)
                .setMessage("Are you sure you want to delete this item?")
                .setMessageColor(R.color.pdlg_color_black)
                .addButton("Delete Forever",
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_red,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss(); // optional
                                pbar.setVisibility(View.VISIBLE);

                                // Delete all images related to the item
                                deleteImages();

                                // Delete item
                                mEmbellishmentModel.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        pbar.setVisibility(View.GONE);
                                        if (e == null) {
                                            // After a successful delete, the same count refresh as
                                            // saving runs, which also shows its dialog and closes
                                            // this screen.
                                            updateEmbellishmentCount(ParseUser.getCurrentUser());
                                        }
                                        else {
                                            mMainActivity.errorDialog("Error", "Unable to delete journal: " + e.getLocalizedMessage(), "OK");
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
                        new PrettyDialogCallback() {  // icon OnClick listener
                            @Override
                            public void onClick() {

                            }
                        })
                .show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectType:
                beadTypeFragment();
                break;

            case R.id.ivAdd:
                // Plus has no upper bound here; for example, 4 becomes 5.
                int counter = Integer.parseInt(mNumberHandTextView.getText().toString());
                counter++;
                mNumberHandTextView.setText(counter+"");
                break;

            case R.id.ivRemove:
                int decrementCounter = Integer.parseInt(mNumberHandTextView.getText().toString());
                // Minus stops at zero: 1 goes to 0, and a further tap leaves 0. A saved 0 is later
                // shown as 1 by populateData.
                if (decrementCounter != 0) {
                    decrementCounter--;
                    mNumberHandTextView.setText(decrementCounter+"");
                }
                break;
        }
    }


    /**
     * Opens the bead type list over this screen. The list reports the chosen type through the
     * callback, which updates both the model and the label without saving.
     */
    private void beadTypeFragment() {
        Bundle args = new Bundle();
        // The current label text is passed as the selected value, together with the heading text;
        // KEY_NEW false marks an existing item.
        args.putString("KEY_SELECTED_OBJECTID", mTypeTextView.getText().toString());
        args.putString("KEY_NAME", mMainActivity.mHeadingText.getText().toString());
        args.putBoolean("KEY_NEW", false);

        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        FragBeadsList frag = new FragBeadsList();
        frag.setArguments(args);
        frag.setFragmentCallBacks(new FragBeadsList.FragmentCallBacks() {
            @Override
            public void onCallBackForDesigner(EmbellishmentTypeModel type) {
                mEmbellishmentModel.setType(type.getName());
                mTypeTextView.setText(type.getName());
            }
        });
        // Using add rather than replace keeps this fragment in place under the list, and the back
        // stack entry lets Back return to it with the form as it was.
        fm.beginTransaction()
                .add(R.id.content_frame, frag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The gallery and camera buttons only start the activity's picker flows; this method receives
     * no image itself.
     */
    private void imageSelectionDialog(String msg, String title, String camera, String gallery) {
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        dialog.setTitle(title)
                .setTitleColor(R.color.colorBlack)
                .setMessage(msg)
                .setMessageColor(R.color.pdlg_color_black)
                .addButton(gallery,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                mMainActivity.onLaunchGallery(); // Launching the gallery to pick image
                            }
                        })
                .setAnimationEnabled(true)
                .addButton(
                        camera,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                // Gives each camera launch a new random .jpg name.
                                String imageName = UUID.randomUUID().toString() + ".jpg";
                                mMainActivity.onLaunchCamera(imageName);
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
                        new PrettyDialogCallback() {  // icon OnClick listener
                            @Override
                            public void onClick() {

                            }
                        })
                .show();
    }

    /**
     * Only the bitmap is used; the path and URI are ignored, and a null bitmap uploads nothing.
     */
    public void uploadImage(String imagePath, Uri photoUri, Bitmap bitmap) {
        if (bitmap != null) {
            saveImage(bitmap);
        }
    }
}
