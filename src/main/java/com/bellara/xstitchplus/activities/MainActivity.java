/*
 * Hosts every tab fragment in content_frame and starts the other screens: sign-up, the camera and
 * the gallery. onClick maps the left button to popping one entry and the five tab ids to showTab,
 * which clears the whole back stack before replacing the frame; the fragments set the shared
 * top-bar views themselves. Photo results land in onActivityResult, which fills mPhotoFile and
 * hands its path, file Uri and bitmap to the current fragment's uploadImage by reflection.
 * mSubscriptionAction, set through isSubscriptionAction, gates three tabs, and
 * isHomeInventoryIndex carries one value into the next inventory or settings tab.
 */
package com.bellara.xstitchplus.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.fragments.home.FragHome;
import com.bellara.xstitchplus.fragments.inventory.FragInventory;
import com.bellara.xstitchplus.fragments.journal.FragJournal;
import com.bellara.xstitchplus.fragments.settings.FragSetting;
import com.bellara.xstitchplus.fragments.tools.FragTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The app's one screen after sign-up: a top bar that the fragments drive, the content frame and
 * five tabs. While the subscription state that FragHome reports is not active, the journal,
 * inventory and tools tabs do nothing.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onActivityResult checks the sign-up code first; the camera and gallery codes then share
     * every step after the gallery copy.
     */
    private static final int SIGNUP_REQUEST = 1;
    private static final int CAPTURE_IMAGE_REQUEST = 2;
    private static final int PICK_IMAGE_REQUEST = 3;

    public View mLeftButton, mRightButton, mReloadButton, mShareButton;
    public TextView mHeadingText;
    public ImageView mAddButton, mGridButton, mListButton, mIvTrash;
    /**
     * Read and reset to 0 by withFromHome, so a value set here reaches only the next inventory or
     * settings tab opened.
     */
    public int isHomeInventoryIndex = 0;
    /**
     * Null until a state is reported and again after startSignupActivity; any value but "active"
     * locks three tabs.
     */
    private String mSubscriptionAction;
    /**
     * Keeps a second sign-up screen from being started while one is still waiting for its result.
     */
    private boolean mSignupShown;
    /**
     * Set when the camera is launched or when a picked image is copied; onActivityResult reads it
     * once the other app returns.
     */
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mLeftButton = findViewById(R.id.leftButton);
        mHeadingText = findViewById(R.id.headingText);
        mAddButton = findViewById(R.id.addButton);
        mGridButton = findViewById(R.id.gridButton);
        mListButton = findViewById(R.id.listButton);
        mIvTrash = findViewById(R.id.ivTrash);
        mRightButton = findViewById(R.id.rightButton);
        mReloadButton = findViewById(R.id.reloadButton);
        mShareButton = findViewById(R.id.shareButton);
        mLeftButton.setOnClickListener(this);
        for (int id : new int[]{R.id.one, R.id.two, R.id.three, R.id.four, R.id.fifth}) {
            findViewById(id).setOnClickListener(this);
        }
        // After a re-creation the fragment manager restores the shown fragment, so adding home
        // again would replace it.
        if (savedInstanceState == null) {
            showHome();
        }
    }

    @Override
    public void onClick(View v) {
        // Compared from the constant's side, so a null state counts as not active.
        boolean active = "active".equals(mSubscriptionAction);
        switch (v.getId()) {
            case R.id.leftButton:
                // Pops one entry; tabs are shown without a back stack, so this only undoes screens
                // a fragment pushed, such as those opened from the tools tab.
                getSupportFragmentManager().popBackStack();
                break;
            case R.id.one:
                showHome();
                break;
            case R.id.two:
                if (active) {
                    showTab(new FragJournal());
                }
                break;
            case R.id.three:
                if (active) {
                    showTab(withFromHome(new FragInventory()));
                }
                break;
            case R.id.four:
                if (active) {
                    showTab(new FragTools());
                }
                break;
            case R.id.fifth:
                // Settings opens whatever the subscription state.
                showTab(withFromHome(new FragSetting()));
                break;
        }
    }

    /** FragHome reports "active", "expiredTrial" or "expiredSubscription". */
    public void isSubscriptionAction(String action) {
        mSubscriptionAction = action;
    }

    public void showHome() {
        showTab(new FragHome());
    }

    private void showTab(Fragment fragment) {
        // Clearing first means a tab switch never leaves the previous tab's screens to go back to.
        removeAllStack();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    private Fragment withFromHome(Fragment fragment) {
        Bundle bundle = new Bundle();
        // If isHomeInventoryIndex is 2 when the inventory tab is tapped, the new fragment gets
        // KEY_FROMHOME = 2 and the field drops to 0, so the next tab opened gets 0.
        bundle.putInt("KEY_FROMHOME", isHomeInventoryIndex);
        fragment.setArguments(bundle);
        isHomeInventoryIndex = 0;
        return fragment;
    }

    public void removeAllStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void startSignupActivity() {
        // Clearing the state locks the gated tabs until a new state is reported.
        mSubscriptionAction = null;
        if (!mSignupShown) {
            mSignupShown = true;
            startActivityForResult(new Intent(this, SignupActivity.class), SIGNUP_REQUEST);
        }
    }

    public File getPhotoFileUri(String fileName) {
        // The app's own pictures folder on external storage is created if absent; only the path of
        // the file is built, not the file.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, fileName);
    }

    public void onLaunchCamera(String fileName) {
        mPhotoFile = getPhotoFileUri(fileName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes through a FileProvider content Uri whose authority is the package
        // name, and the write grant lets it fill that file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), mPhotoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
    }

    public void onLaunchGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE_REQUEST);
    }

    /** The picture as a JPEG of the given size: the thumbnail. */
    public byte[] getScaledImage(byte[] data, int width, int height) {
        // Scales to exactly the width and height given, without keeping the aspect ratio, and
        // encodes at JPEG quality 100.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-up result, whatever its code, only clears the guard; nothing else happens for
        // it here.
        if (requestCode == SIGNUP_REQUEST) {
            mSignupShown = false;
            return;
        }
        // A cancelled camera or gallery pick ends here without any upload.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            if (requestCode == PICK_IMAGE_REQUEST) {
                // The picked picture is copied to a file of the app's own, as the camera's is.
                mPhotoFile = getPhotoFileUri(UUID.randomUUID().toString() + ".jpg");
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(mPhotoFile)) {
                    // Copied in 8 KB chunks until read reports the end of the stream.
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // Both sources are decoded the same way, from the file at full size.
            Bitmap bitmap = BitmapFactory.decodeFile(mPhotoFile.getPath());
            // Each picture screen has its own uploadImage(String, Uri, Bitmap), with no shared type.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // getMethod finds public methods only, so each picture screen's uploadImage must be
            // public with exactly these parameter types; otherwise NoSuchMethodException lands in
            // the catch below and shows as an error dialog, as does any exception thrown inside
            // uploadImage, which arrives wrapped in InvocationTargetException.
            fragment.getClass().getMethod("uploadImage", String.class, Uri.class, Bitmap.class)
                    .invoke(fragment, mPhotoFile.getPath(), Uri.fromFile(mPhotoFile), bitmap);
        } catch (IOException | ReflectiveOperationException e) {
            errorDialog("Error", e.getLocalizedMessage(), "Ok");
        }
    }
}
