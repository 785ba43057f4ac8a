/*
 * Creates a new linen record for the current Parse user from a form with a color, thread count,
 * cut, notes, a maker and an optional photo. While resumed, it takes over the activity's shared
 * header and turns the add button into a save button. The maker is either handed in through the
 * arguments or picked from FragMakerList, whose callback writes into this fragment's fields. The
 * photo arrives through uploadImage. Saving runs as a chain of background callbacks: first the
 * linen row, then the photo row and thumbnail when a photo exists, and finally a recount of the
 * user's linen that stores linenCount, shows a success dialog and pops the back stack.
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

import com.google.android.material.textfield.TextInputEditText;
import com.parse.CountCallback;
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

public class FragAddLinen extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by every later callback for dialogs, header views and fragment
     * transactions.
     */
    private MainActivity mMainActivity;
    private ImageView mImageView;
    private ProgressBar pbar;
    private TextInputEditText mColorEditText, mThreadEditText, mCutEditText;
    private EditText mNotesEditText;
    private TextView mMakerTextView;
    /**
     * Photos waiting to be saved. Only the first one is uploaded. An empty list means no photo was
     * chosen, which makes a tap on the image open the picker instead of the viewer.
     */
    private List<Bitmap> mPhotoBitmaps;
    /**
     * Must be set before saving. It comes either from the arguments or from the maker list
     * callback.
     */
    private LinenMakerModel mLinenMakerModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Because of this cast, the fragment can only be hosted by MainActivity.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header views belong to the activity and are shared with other fragments, so they are
        // set up again on every resume rather than once.
        mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
        mMainActivity.mHeadingText.setText(R.string.linen);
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
        mMainActivity.mLeftButton.setVisibility(View.GONE);
        mMainActivity.mAddButton.setVisibility(View.GONE);
        // Dropping the listener stops a tap on the shared button from saving this screen after
        // another fragment takes over the header; a save in progress left the button disabled.
        mMainActivity.mAddButton.setOnClickListener(null);
        mMainActivity.mAddButton.setEnabled(true);
    }

    public static FragAddLinen newInstance(String param1, String param2) {
        FragAddLinen fragment = new FragAddLinen();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // FragLinen puts its maker filter under this key when it opens this screen, so a new
            // item starts with that maker. Without the key, the maker stays null until one is
            // picked.
            mLinenMakerModel = bundle.getParcelable("KEY_SELECTED_MAKER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_linen_update, container, false);
        mImageView = view.findViewById(R.id.projectImage);
        pbar = view.findViewById(R.id.pbar);
        mColorEditText = view.findViewById(R.id.editText1);
        mThreadEditText = view.findViewById(R.id.editText2);
        mCutEditText = view.findViewById(R.id.editText3);
        mNotesEditText = view.findViewById(R.id.editText4);
        mMakerTextView = view.findViewById(R.id.selectMaker);
        mMakerTextView.setOnClickListener(this);
        mImageView.setOnClickListener(this);

        // The list is created here, so uploadImage and the click handlers expect the view to exist
        // first. Recreating the view drops any photo picked before.
        mPhotoBitmaps = new ArrayList<>();
        populateData();
        return view;
    }

    private void populateData() {
        // Only the maker label is filled in; the text fields of a new item start empty.
        if (mLinenMakerModel != null) {
            String name = mLinenMakerModel.getName();
            if (name != null) {
                mMakerTextView.setText(name);
            }
        }

    }

    /**
     * ZOOM IMAGE
     * <p>
     * @description to zoom the imageView
     */
    private void showZoomImage() {
        // The overlay view carries the cancel and remove buttons drawn over the full-screen
        // viewer, which always opens at the first photo.
        LayoutInflater inflater = LayoutInflater.from(mMainActivity);
        View view = inflater.inflate(R.layout.alert_zoom_image, null);
        ImageView cancelImageView = view.findViewById(R.id.cancel);
        ImageView removeImageView = view.findViewById(R.id.remove);
        StfalconImageViewer stfalconImageViewer = new StfalconImageViewer.Builder<>(mMainActivity, mPhotoBitmaps, new ImageLoader<Bitmap>() {
            @Override
            public void loadImage(ImageView imageView, Bitmap image) {
                imageView.setImageBitmap(image);
            }
        }).withOverlayView(view)
                .withStartPosition(0)
                .withBackgroundColor(ContextCompat.getColor(mMainActivity, R.color.colorBlack))
                .withImageChangeListener(new OnImageChangeListener() {
                    @Override
                    public void onImageChange(int pos) {

                    }
                })
                .build();

        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stfalconImageViewer.dismiss();
            }
        });
        removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every photo and restoring the placeholder means the next tap on the
                // image opens the picker again, and a later save skips the photo step.
                mPhotoBitmaps.clear();
                mImageView.setImageResource(R.drawable.addphoto);
                stfalconImageViewer.dismiss();
            }
        });
        stfalconImageViewer.show();
    }

    /**
     * Precondition: mPhotoBitmaps is non-empty and linenModel is already saved, since the photo
     * row points to it as its parent. The thumbnail is set only after the photo row saves.
     */
    private void saveImage(LinenModel linenModel){
        Bitmap bmp = mPhotoBitmaps.get(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The photo is stored as JPEG at quality 50. The same compressed bytes are later handed to
        // the activity's scaler with 100 and 100 to make the thumbnail.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] byteArray = stream.toByteArray();
        ParseFile parseFile = new ParseFile( "imgnew.jpg", byteArray);

        LinenPhotoModel photoModel = new LinenPhotoModel();
        photoModel.setPhoto(parseFile);
        photoModel.setParentItem(linenModel);
        photoModel.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null){
                    byte[] thumb = mMainActivity.getScaledImage(byteArray, 100, 100);
                    final ParseFile thumbnail = new ParseFile("thumbnail.png", thumb);
                    linenModel.setThumbnail(thumbnail);
                    // This thumbnail save has no callback, so its outcome does not affect the
                    // steps that follow.
                    linenModel.saveInBackground();
                } else {
                    mMainActivity.errorDialog("Error", "Error saving new image: " + e.getLocalizedMessage(), "OK");
                }
                // Runs after either outcome of the photo save, so this is the single point where
                // the photo branch of the chain ends.
                updateLinenCount(ParseUser.getCurrentUser());
            }
        });

    }

    /**
     * Counts the linen rows owned by the user and stores the number as linenCount on the user, so
     * the stored count follows each add. NETWORK_ELSE_CACHE lets the count fall back to a cached
     * result when the network query fails.
     */
    private void updateLinenCount(final ParseUser currentUser){
        ParseQuery<LinenModel> query = ParseQuery.getQuery("linen");
        query.whereEqualTo("owner", currentUser);
        query.setLimit(3000);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    currentUser.put("linenCount", count);
                    currentUser.saveInBackground();
                } else {
                    System.out.print("Error updateParseUser info: " + e.getLocalizedMessage());
                }
                // The dialog, the pop and hiding the progress bar run whatever the count result
                // is, so the screen closes once the linen row has been saved.
                mMainActivity.sucessDialog("Success", "Linen saved.", "OK");
                // Back may already have closed this screen; then popping would close another one.
                if (isAdded()) {
                    mMainActivity.getSupportFragmentManager().popBackStack();
                }
                pbar.setVisibility(View.GONE);
            }
        });
    }

    private void performSaveAction() {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // The checks run in the order color, maker, user, and only the first one that fails is
        // reported. Nothing is saved until all three pass.
        if (mColorEditText.getText().toString().isEmpty()) {
            mMainActivity.errorDialog("Missing Info", "Please enter color.", "OK");
        } else if (mLinenMakerModel == null) {
            mMainActivity.errorDialog("Error", "Linen maker can't be empty.  Please select a maker.", "OK");
        } else if (currentUser == null) {
            mMainActivity.errorDialog("Error", "Unable to get user info.  Please log out and back in.", "OK");
        } else {
            // Hidden again either in updateLinenCount or in the failure branch below. The save
            // button is off meanwhile, so a second tap cannot store a second item.
            pbar.setVisibility(View.VISIBLE);
            mMainActivity.mAddButton.setEnabled(false);
            final LinenModel linenModel = new LinenModel();
            // The color text is stored as the record's name, which FragLinen sorts by. The other
            // text fields are stored as typed, whether empty or not.
            linenModel.setName(mColorEditText.getText().toString());
            linenModel.setMaker(mLinenMakerModel);
            linenModel.setThreadCount(mThreadEditText.getText().toString());
            linenModel.setCut(mCutEditText.getText().toString());
            linenModel.setNotes(mNotesEditText.getText().toString());
            linenModel.setOwner(currentUser);
            linenModel.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null){
                        // With a photo, the chain goes through the photo and thumbnail step, which
                        // itself ends in updateLinenCount. Without one, it goes straight to the
                        // count.
                        if (mPhotoBitmaps.size() > 0){
                            saveImage(linenModel);
                        } else {
                            updateLinenCount(currentUser);
                        }
                    } else {
                        pbar.setVisibility(View.GONE);
                        mMainActivity.mAddButton.setEnabled(true);
                        mMainActivity.errorDialog("Error", "Unable to save linen item: " + e.getLocalizedMessage(), "OK");
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the two views registered in onCreateView, matched by id.
        switch (v.getId()) {
            case R.id.selectMaker:
                projectMakerFragment();
                break;
            case R.id.projectImage:
                if (mPhotoBitmaps.size() == 0) {
                    imageSelectionDialog("", "Select Option", "Camera", "Gallery");
                } else {
                    showZoomImage();
                }
                break;
        }
    }

    //---------------- Maker selection ------------------------
    private void projectMakerFragment() {
        // An empty string stands for no current maker.
        String currentmaker = "";
        if (mLinenMakerModel != null){
            currentmaker = mLinenMakerModel.getObjectId();
        }
        Bundle bundle = new Bundle();
        bundle.putString("KEY_SELECTED_OBJECTID", currentmaker );
        // The maker list receives the current maker's objectId, a new-item flag and the current
        // heading text.
        bundle.putBoolean("KEY_NEW", true);
        bundle.putString("KEY_NAME", mMainActivity.mHeadingText.getText().toString() );
        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        FragMakerList fragmentLoadList = new FragMakerList();
        fragmentLoadList.setArguments(bundle);
        // The callback replaces the chosen maker, updates the maker label and puts the linen
        // heading back into the shared header.
        fragmentLoadList.setFragmentCallBacks(new FragMakerList.FragmentCallBacks() {
            @Override
            public void onCallBackForDesigner(LinenMakerModel makerModel) {
                mLinenMakerModel = makerModel;
                mMakerTextView.setText(makerModel.getString("name"));
                mMainActivity.mHeadingText.setText(R.string.linen);
            }
        });
        // Using add rather than replace keeps this fragment and its view in place beneath the
        // list, so the typed fields are still there when the list closes.
        fm.beginTransaction().add(R.id.content_frame, fragmentLoadList).addToBackStack(null).commit();
    }

    //----------------------Image Selection-----------------------------------------------

    private void imageSelectionDialog(final String report, String title, String camera, String gallery) {
        // The gallery and camera buttons close the dialog and then launch the activity's pickers,
        // while Cancel only closes it. The report text becomes the dialog message.
        final PrettyDialog dialog = new PrettyDialog(mMainActivity);
        dialog
                .setTitle(title)
                .setTitleColor(R.color.colorBlack)
                .setMessage(report)
                .setMessageColor(R.color.pdlg_color_black)
                .addButton(
                        gallery,
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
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
                                // A random UUID gives each camera capture its own file name.
                                String imageName = UUID.randomUUID().toString() + ".jpg";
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
                        R.drawable.pdlg_icon_info, R.color.pdlg_color_blue,
                        new PrettyDialogCallback() {
                            @Override
                            public void onClick() {
                            }

                        }
                )
                .show();
    }

    /**
     * imagePath and imageUri are not used here. A null bitmap leaves the photo and preview unchanged.
     */
    public void uploadImage(String imagePath, Uri imageUri, Bitmap bitmap) {
        // Each bitmap is appended and shown in the preview, so the preview shows the newest one
        // while saving uses the first.
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
            mPhotoBitmaps.add(bitmap);
        }
    }

}
