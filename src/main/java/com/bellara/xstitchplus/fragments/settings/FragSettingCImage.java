/*
 * Lets the user view and replace the home-screen image stored on the current ParseUser under
 * home_image. The view loads the stored image through Glide, and tapping it asks MainActivity to
 * open the gallery. uploadImage holds a chosen bitmap as the pending image and previews it. The
 * activity's right header button, bound in onResume and hidden in onPause, calls saveImage.
 * saveImage uploads the pending bitmap as a JPEG and pops back only on success, or pops right away
 * when nothing was chosen.
 */
package com.bellara.xstitchplus.fragments.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;

import java.io.ByteArrayOutputStream;

public class FragSettingCImage extends Fragment
{
	/**
	 * Pending image set by uploadImage; null means there is nothing new to save.
	 */
	private Bitmap mBitMap;
	private ImageView mIvPhoto;
	
	private MainActivity mMainActivity;
    private ProgressBar pbar;
	
	public static FragSettingCImage newInstance(String param1, String param2) 
	{
		FragSettingCImage fragment = new FragSettingCImage();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		this.mMainActivity = (MainActivity) context;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		this.mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
		this.mMainActivity.mRightButton.setVisibility(View.VISIBLE);
		this.mMainActivity.mHeadingText.setText(R.string.home_screen_image);
		
		// Rebound on every resume because the header button is shared between screens, so its
		// action must point at this fragment while it is shown.
		this.mMainActivity.mRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				saveImage();
			}
		});
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		this.mMainActivity.mRightButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.frag_change_home_image, container, false);

		this.pbar = v.findViewById(R.id.pbar);

		this.mIvPhoto = v.findViewById(R.id.imageView1);
		this.mIvPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mMainActivity.onLaunchGallery();
			}
		});
		
		ParseUser user = ParseUser.getCurrentUser();
		if(user != null)
		{
			ParseFile photoFile = (ParseFile) user.get("home_image");
			if (photoFile != null)
			{
				RequestOptions options = new RequestOptions();
        		options.placeholder(R.mipmap.xstitchlogo);
        		options.diskCacheStrategy(DiskCacheStrategy.ALL);
        		options.override(mIvPhoto.getHeight());
        		
        		// Loads the file by its URL with the logo as a placeholder, and keeps both
        		// original and resized data in the disk cache.
        		Glide.with(mMainActivity).load(photoFile.getUrl()).apply(options).into(this.mIvPhoto);
			}
		}

		return v;
	}

	private void saveImage()
	{
		if(this.mBitMap != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
			// Quality 50 of 100 gives a smaller upload at some loss of detail; each save stores a
			// new ParseFile under the fixed name img.jpg.
			this.mBitMap.compress(Bitmap.CompressFormat.JPEG, 50, stream); 
			byte[] byteArray = stream.toByteArray();
			final ParseFile parseFile = new ParseFile("img.jpg", byteArray);

			ParseUser user = ParseUser.getCurrentUser();
			if(user != null)
			{
                pbar.setVisibility(View.VISIBLE);
				user.put("home_image", parseFile);
				user.saveInBackground(new SaveCallback() 
				{
					@Override
					public void done(ParseException e) 
					{
	                    pbar.setVisibility(View.GONE);
						if(e == null)
						{
							// The screen closes only on a successful save. On failure the user
							// stays here, with the progress bar hidden and the error shown.
							mMainActivity.getSupportFragmentManager().popBackStack();
						}
						else
						{
							mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
						}
					}
				});
			}
		}
		else
		{
			// With no new bitmap, the button only closes the screen and leaves the stored image as
			// it is.
			this.mMainActivity.getSupportFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Only a non-null bitmap replaces the pending image. imagePath and uri are not read
	 * here.
	 */
	public void uploadImage(String imagePath, Uri uri, Bitmap bm)
	{
		if(bm != null)
		{
			this.mBitMap = bm;
			this.mIvPhoto.setImageBitmap(bm);
		}
	}

}
