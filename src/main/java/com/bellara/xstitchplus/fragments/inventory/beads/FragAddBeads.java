/*
 * Add-bead form. It collects a name, maker number, maker, notes, a type picked from a list screen,
 * an on-hand count changed with plus and minus buttons, and photos shown in a slider that starts
 * with a placeholder entry. While resumed, it takes over MainActivity's shared header buttons so
 * the add button saves the form. Saving is a chain of background calls: performSaveAction stores
 * the item, then saveImage uploads each photo and sets a thumbnail from the first one. Finally
 * updateEmbellishmentCount recounts the user's items, stores the total on the user and closes the
 * form. uploadImage is the entry point for a photo returned from the camera or gallery.
 */
package com.bellara.xstitchplus.fragments.inventory.beads;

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
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.SliderLocalAdapter;
import com.bellara.xstitchplus.parseclasses.EmbellishmentModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentPhotoModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentTypeModel;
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

public class FragAddBeads extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by nearly every method for dialogs, the shared header controls,
     * photo file paths and image scaling, so it must be set before onResume or onCreateView run.
     */
    private MainActivity mMainActivity;
    private SliderView mSliderView;
    private SliderLocalAdapter mAdapter;
    private ProgressBar pbar;
    private TextInputEditText mItemNameEditText;
    private TextInputEditText mMFGNumberEditText;
    private TextInputEditText mMakerEditText;
    private EditText mNotesEditText;
    private TextView mTypeTextView;
    /**
     * Index of the photo tapped or currently shown in the viewer. It is used as the viewer's start
     * position and passed to the adapter's deleteItem when the viewer's remove button is pressed.
     */
    private int mSelectedImage;
    /**
     * Set to true by any failed photo upload and checked in updateEmbellishmentCount to hold back
     * the success dialog; no code in this class sets it back to false.
     */
    private boolean mImageFailed;

    /**
     * Holds the on-hand count as text; onClick and performSaveAction read it with
     * Integer.parseInt, so it must always contain a plain decimal integer. Its first value comes
     * from the layout.
     */
    private TextView mNumberHandTextView;
    private ImageView mPlusImageView;
    private ImageView mMinusImageView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause hides and resets these shared controls, so they are set up again each time the
        // form becomes visible; the add button turns into a save button.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.beads);
        mMainActivity.mAddButton.setVisibility(View.VISIBLE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.save);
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

        // Hide and reset the shared buttons and drop the save listener, so the next fragment does
        // not inherit a button that saves this form, nor one a save in progress left disabled.
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setImageResource(R.mipmap.addicon);
        mMainActivity.mAddButton.setOnClickListener(null);
        mMainActivity.mAddButton.setEnabled(true);
    }

    /**
     * Empty public constructor, which the framework uses to recreate the fragment.
     */
    public FragAddBeads() {
    }

    /**
     * Both parameters are ignored and the arguments bundle stays empty.
     */
    public static FragAddBeads newInstance(String param1, String param2) {
        FragAddBeads fragment = new FragAddBeads();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_embellishment_update, container, false);

        // Slider View
        mSliderView = view.findViewById(R.id.imageSlider);
        // Tapping the placeholder opens the camera/gallery chooser. Tapping a real photo copies
        // all photos to files and opens them in the full-screen viewer at the tapped position.
        mAdapter = new SliderLocalAdapter(mMainActivity, new SliderLocalAdapter.onClick() {
            @Override
            public void onItemClick(SliderImageModel item, int position) {
                // if empty photo item open gallery or camera
                if (item.getImageName() == "emptyPhoto") {
                    imageSelectionDialog("", "Select Option", "Camera", "Gallery");
                } else {
                    // Create an image viewer.
                    pbar.setVisibility(View.VISIBLE);
                    // Each real photo is re-encoded at JPEG quality 100 into a new UUID-named
                    // file, and the viewer is given those file paths. If one write fails, the
                    // viewer is not opened and the error is shown.
                    ArrayList<String> images = new ArrayList();
                    for (SliderImageModel sliderItem : mAdapter.getItemList()) {
                        if (sliderItem.getImageName() == "emptyPhoto") continue;
                        Bitmap bitmap = BitmapFactory.decodeFile(sliderItem.getImagePath());
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        // write the bytes in file
                        String uuid = UUID.randomUUID().toString();
                        String fileName = uuid + ".jpg";

                        File file = mMainActivity.getPhotoFileUri(fileName);
                        // Try-with-resources closes the stream whether or not the write throws.
                        try (FileOutputStream fo = new FileOutputStream(file)) {
                            file.createNewFile();
                            fo.write(bytes.toByteArray());
                            images.add(file.getPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                            pbar.setVisibility(View.GONE);
                            mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
                            return;
                        }
                    }
                    // Stored before the viewer opens, because showZoomImage reads it as the start
                    // position.
                    mSelectedImage = position;
                    showZoomImage(images);
                }
            }
        });

        mSliderView.setSliderAdapter(mAdapter);
        mSliderView.setIndicatorSelectedColor(Color.BLUE);
        mSliderView.setIndicatorUnselectedColor(Color.GRAY);
        // Auto-scroll interval of 4 seconds.
        mSliderView.setScrollTimeInSec(4); //set scroll min_value in seconds

        // The placeholder is added before any photo, so the adapter list always has one entry more
        // than there are photos. performSaveAction and saveImage both depend on that offset.
        SliderImageModel sliderImageModelEmptyItem = new SliderImageModel("emptyPhoto", "");
        mAdapter.addItem(sliderImageModelEmptyItem);

        pbar = view.findViewById(R.id.pbar);

        mItemNameEditText = view.findViewById(R.id.editText1);
        mMFGNumberEditText = view.findViewById(R.id.editText2);
        mMakerEditText = view.findViewById(R.id.editText3);
        mNotesEditText = view.findViewById(R.id.editText4);
        mTypeTextView = view.findViewById(R.id.selectType);

        mNumberHandTextView = view.findViewById(R.id.textView1);
        mPlusImageView = view.findViewById(R.id.ivAdd);
        mMinusImageView = view.findViewById(R.id.ivRemove);

        // This fragment handles clicks for the plus, minus and type views itself; onClick tells
        // them apart by view id.
        mPlusImageView.setOnClickListener(this);
        mMinusImageView.setOnClickListener(this);
        mTypeTextView.setOnClickListener(this);

        return view;
    }

    // Show image viewer view
    private void showZoomImage(ArrayList<String> images) {
        // Builds a full-screen viewer over the given file paths, with an overlay that holds cancel
        // and remove buttons. Glide loads each path fitted to the screen. The progress bar turned
        // on by the slider click is hidden once the viewer is shown.
        LayoutInflater inflater = LayoutInflater.from(mMainActivity);
        View overlayView = inflater.inflate(R.layout.alert_zoom_image, null);
        ImageView cancel = overlayView.findViewById(R.id.cancel);
        ImageView remove = overlayView.findViewById(R.id.remove);
        final StfalconImageViewer stfalconImageViewer = new StfalconImageViewer.Builder<String>(mMainActivity, images, new ImageLoader<String>() {
            @Override
            public void loadImage(ImageView imageView, String image) {
                Glide.with(imageView).load(image).fitCenter().into(imageView);
            }
        })
                .withOverlayView(overlayView)
                .withStartPosition(mSelectedImage)
                .withBackgroundColor(ContextCompat.getColor(mMainActivity, R.color.colorBlack))
                .withImageChangeListener(new OnImageChangeListener() {
                    // Keeps mSelectedImage in step with swiping, so remove deletes the photo on
                    // screen rather than the one first tapped.
                    @Override
                    public void onImageChange(int position) {
                        mSelectedImage = position;
                    }
                })
                .build();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stfalconImageViewer.dismiss();
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the slider entry is deleted; the viewer is then dismissed.
                mAdapter.deleteItem(mSelectedImage);
                stfalconImageViewer.dismiss();
            }
        });
        stfalconImageViewer.show();
        pbar.setVisibility(View.GONE);
    }

    // Perform save action
    private void performSaveAction() {
        // The name is the only required field; every other field is saved as whatever text it
        // holds, empty included.
        if (mItemNameEditText.getText().toString().isEmpty()) {
            mMainActivity.errorDialog(
                    "Missing Info",
                    "Please enter a name for the embellishment",
                    "OK");
        } else {
            final ParseUser user = ParseUser.getCurrentUser();
            final EmbellishmentModel embellishment = new EmbellishmentModel();
            embellishment.setName(mItemNameEditText.getText().toString());
            embellishment.setItemNumber(mMFGNumberEditText.getText().toString());
            embellishment.setType(mTypeTextView.getText().toString());
            embellishment.setMaker(mMakerEditText.getText().toString());
            // Parses the count text straight into an int; for example, "3" stores a count of 3.
            embellishment.setCount(Integer.parseInt(mNumberHandTextView.getText().toString()));
            embellishment.setNotes(mNotesEditText.getText().toString());
            embellishment.setOwner(user);

            pbar.setVisibility(View.VISIBLE);
            // The save button is off until the save ends, so a second tap cannot store a second
            // item.
            mMainActivity.mAddButton.setEnabled(false);
            embellishment.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        // check whether any photos were added besides the empty placeholder
                        if (mAdapter.getItemList().size() > 1) {
                            saveImage(embellishment, user);
                        } else {
                            updateEmbellishmentCount(user);
                        }

                    } else {
                        // On failure, the progress bar and the save button are restored so the
                        // user can try again; no photo upload or recount starts.
                        pbar.setVisibility(View.GONE);
                        mMainActivity.mAddButton.setEnabled(true);
                        mMainActivity.errorDialog(
                                "Error",
                                "Unable to save embellishment item: " + e.getLocalizedMessage(),
                                "OK");
                    }
                }
            });
        }
    }

    //Save image file in embellishment photo model
    private void saveImage(final EmbellishmentModel embellishment, final ParseUser user) {
        // Counts real photos only, from 0 in slider order. Each upload starts at once without
        // waiting for the previous one, and each callback captures its own photoIndex.
        int index = 0;
        for (SliderImageModel item : mAdapter.getItemList()) {
            if (item.getImageName() == "emptyPhoto") continue;
            Bitmap bitmap = BitmapFactory.decodeFile(item.getImagePath());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Each photo is uploaded as JPEG at quality 50; the same bytes are reused below to
            // make the thumbnail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream); //Compression quality 50, compressed data is written to stream
            final byte[] largeImage = stream.toByteArray();
            // Create the ParseFile
            ParseFile photoFile = new ParseFile("imgnew.jpg", largeImage);
            EmbellishmentPhotoModel photoModel = new EmbellishmentPhotoModel();
            photoModel.setPhoto(photoFile);
            // Links the photo record to the item saved in performSaveAction, which is why this
            // runs only after that save succeeded.
            photoModel.setParentItem(embellishment);
            final int photoIndex = index;
            photoModel.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // Only the photo with index 0 supplies the thumbnail. It is scaled to 100
                        // by 100 by getScaledImage and the item is saved again with no callback,
                        // so that save's outcome does not change the flow.
                        if (photoIndex == 0) {
                            // first time go here
                            byte[] scaledImage = mMainActivity.getScaledImage(largeImage, 100, 100);
                            // Create the ParseFile for thumnail and upload to surver.
                            ParseFile thumbnailFile = new ParseFile("thumbnail.png", scaledImage);
                            embellishment.setThumbnail(thumbnailFile);
                            embellishment.saveInBackground();
                        }
                    } else {
                        pbar.setVisibility(View.GONE);
                        // The item is kept and the form still closes, but without a success
                        // dialog over this error.
                        mImageFailed = true;
                        mMainActivity.errorDialog("Error", "Error saving new image: " + e.getLocalizedMessage(), "OK");
                    }

                    // call last time
                    if (photoIndex == mAdapter.getItemList().size() - 2) {
                        updateEmbellishmentCount(user);
                    }
                }
            });
            index++;
        }
    }

    // Update embellishment count
    private void updateEmbellishmentCount(final ParseUser user) {
        // Update count for inventory count
        ParseQuery query = ParseQuery.getQuery("embellishment");
        query.whereEqualTo("owner", user);
        query.setLimit(2000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.countInBackground(new CountCallback() {
            public void done(int count, ParseException e) {
                if (e == null) {
                    // The new total is written to the user's embellishmentCount and saved with no
                    // callback.
                    user.put("embellishmentCount", count);
                    user.saveInBackground();
                } else {
                    System.out.print("Error updateParseUser info: " + e.getLocalizedMessage());
                }
                // The success dialog and pop run whether or not the count succeeded. The item
                // itself was already saved by this point; a failed photo upload has shown its
                // error instead of the success dialog. Back may already have closed this form.
                if (!mImageFailed) {
                    mMainActivity.sucessDialog("Success", "Embellishment saved.", "OK");
                }
                // Popping only while still added keeps the back stack from being popped once the
                // form has already been left.
                if (isAdded()) {
                    mMainActivity.getSupportFragmentManager().popBackStack();
                }
                // Last step of the save chain, so the progress bar stays up from the first save
                // until the recount ends.
                pbar.setVisibility(View.GONE);
            }
        });
    }

    //on click of views
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivAdd:
                // Plus: parse the shown count, add one and write it back; for example, "4" becomes
                // "5".
                int counter = Integer.parseInt(mNumberHandTextView.getText().toString());
                counter = counter + 1;
                mNumberHandTextView.setText("" + counter);
                break;

            case R.id.ivRemove:
                int decrementCounter = Integer.parseInt(mNumberHandTextView.getText().toString());
                // Min value 0
                if (decrementCounter != 0) {
                    decrementCounter = decrementCounter - 1;
                    mNumberHandTextView.setText("" + decrementCounter);
                }
                break;
            case R.id.selectType:
                // Opne fragment to select bead type
                beadTypeFragment();
                break;
            default:
                break;
        }
    }

    //Go to beads list
    private void beadTypeFragment() {

        // Passes the current type text as the selected key, the header text as the name, and
        // KEY_NEW as true to the list screen.
        Bundle args = new Bundle();
        args.putString("KEY_SELECTED_OBJECTID", mTypeTextView.getText().toString());
        args.putString("KEY_NAME", mMainActivity.mHeadingText.getText().toString());
        args.putBoolean("KEY_NEW", true);

        // Begin the transaction
        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        FragBeadsList fragment = new FragBeadsList();
        fragment.setArguments(args);

        // When a type is chosen, its name is written into the type field, which performSaveAction
        // later saves as the item's type.
        fragment.setFragmentCallBacks(new FragBeadsList.FragmentCallBacks() {
            @Override
            public void onCallBackForDesigner(EmbellishmentTypeModel type) {
                mTypeTextView.setText(type.getName());
            }

        });

        // Adds the list on top of this fragment without removing it and records the change on the
        // back stack, so Back returns to this form with its fields intact.
        fm.beginTransaction()
                .add(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    // Show image selection dialog
    private void imageSelectionDialog(String message, String title, String camera, String gallery) {
        // Buttons appear in the order gallery, camera, Cancel. Each button
        // dismisses the dialog before acting.
        final PrettyDialog pDialog = new PrettyDialog(mMainActivity);
        // Title and button labels come from the caller; the message is empty in the one call here.
        pDialog.setTitle(title)
                .setTitleColor(R.color.colorBlack)
                .setMessage(message)
                .setMessageColor(R.color.pdlg_color_black)
                .addButton(
                        gallery,                    // button text
                        R.color.pdlg_color_white,        // button text color
                        R.color.pdlg_color_blue,        // button background color
                        new PrettyDialogCallback() {    // button OnClick listener
                            @Override
                            public void onClick() {
                                pDialog.dismiss();
                                mMainActivity.onLaunchGallery();
                            }

                        }).setAnimationEnabled(true).addButton(
                camera,                    // button text
                R.color.pdlg_color_white,        // button text color
                R.color.pdlg_color_blue,        // button background color
                new PrettyDialogCallback() {    // button OnClick listener
                    @Override
                    public void onClick() {
                        pDialog.dismiss();
                        // A new random file name for each camera launch, so no photo overwrites
                        // another.
                        String fileName = UUID.randomUUID().toString() + ".jpg";
                        mMainActivity.onLaunchCamera(fileName);
                    }
                }).setAnimationEnabled(true).addButton(
                "Cancel",                    // button text
                R.color.pdlg_color_white,        // button text color
                R.color.pdlg_color_blue,        // button background color
                new PrettyDialogCallback() {    // button OnClick listener
                    @Override
                    public void onClick() {
                        pDialog.dismiss();
                    }
                }).setAnimationEnabled(true)
                .setIcon(
                        R.drawable.pdlg_icon_info,
                        // icon resource
                        R.color.pdlg_color_blue,      // icon tint
                        new PrettyDialogCallback() {  // icon OnClick listener
                            @Override
                            public void onClick() {
                            }
                        })
                .show();
    }

    // Called when the user returns from the Camera/Gallery.
    public void uploadImage(String imagePath, Uri imageUri, Bitmap imageBitmap) {
        // A null bitmap adds nothing. imageUri is not used; the path is kept so the viewer and
        // saveImage can decode the file later.
        if (imageBitmap != null) {
            // Read before the new item is added, so it is the size that includes the placeholder
            // but not the new photo.
            int count = mAdapter.getCount();
            // Add item to slider
            SliderImageModel sliderImageModel = new SliderImageModel("notEmptyPhoto", imagePath);
            // add new item in adapter
            mAdapter.addNewItem(sliderImageModel);
            // scroll to last position
            mSliderView.setCurrentPagePosition(count - 1);
        }
    }
}
