/*
 * Builds the settings screen of eleven clickable rows and routes every tap through one onClick
 * dispatcher to an action. Account actions run in dialogs against the current ParseUser: display
 * name, email, password reset and logout. The image, subscription and web-page rows replace the
 * content frame with another settings fragment on the back stack. The MainActivity captured in
 * onAttach supplies the fragment manager, header widgets and result dialogs, so each action needs
 * the fragment to be attached. The shared progress bar is shown before a background Parse call and
 * hidden in that call's callback.
 */
package com.bellara.xstitchplus.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;

import java.util.List;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

public class FragSetting extends Fragment implements View.OnClickListener
{
	/**
	 * Cast from the attach context, so a host that is not MainActivity fails with a
	 * ClassCastException during attach.
	 */
	private MainActivity mMainActivity;
    /**
     * Shared by the background account actions: made visible before each Parse request and hidden
     * again in its callback.
     */
    private ProgressBar pbar;
	private View mRootView;
	/**
	 * A value of 10 makes the first view creation open the type-3 web page; -1 means no special
	 * entry.
	 */
	private int isFromHomeIndex=-1; 

	/**
	 * Returns a fragment with an empty argument bundle, so onCreate reads KEY_FROMHOME as 0 and no
	 * row is opened automatically.
	 */
	public static FragSetting newInstance(String param1, String param2) 
	{
		FragSetting fragment = new FragSetting();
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
		
		// The settings root hides the back button; the image and web-view screens opened from here
		// make it visible again in their own onResume.
		this.mMainActivity.mLeftButton.setVisibility(View.GONE);
		this.mMainActivity.mHeadingText.setText(R.string.settings);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle!=null)
		{
			// getInt yields 0 when the key is absent, and 0 matches no special entry.
			isFromHomeIndex = bundle.getInt("KEY_FROMHOME");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.mRootView = inflater.inflate(R.layout.frag_setting, container, false);
		
		this.pbar = this.mRootView.findViewById(R.id.pbar);

		LinearLayout line1 = mRootView.findViewById(R.id.line1);
		LinearLayout line2 = mRootView.findViewById(R.id.line2);
		LinearLayout line3 = mRootView.findViewById(R.id.line3);
		LinearLayout line4 = mRootView.findViewById(R.id.line4);
		LinearLayout line5 = mRootView.findViewById(R.id.line5);
		LinearLayout line6 = mRootView.findViewById(R.id.line6);
		LinearLayout line7 = mRootView.findViewById(R.id.line7);
		LinearLayout line8 = mRootView.findViewById(R.id.line8);
		LinearLayout line9 = mRootView.findViewById(R.id.line9);
		LinearLayout line10 = mRootView.findViewById(R.id.line10);
		LinearLayout line11 = mRootView.findViewById(R.id.line11);
		
		line1.setOnClickListener(this);
		line2.setOnClickListener(this);
		line3.setOnClickListener(this);
		line4.setOnClickListener(this);
		line5.setOnClickListener(this);
		line6.setOnClickListener(this);
		line7.setOnClickListener(this);
		line8.setOnClickListener(this);
		line9.setOnClickListener(this);
		line10.setOnClickListener(this);
		line11.setOnClickListener(this);
		
		// With versionName 1.2 and versionCode 7, the label reads as the app name followed by 1.2
		// (Build 7); if the package lookup fails, the label keeps its layout text.
		TextView tv = this.mRootView.findViewById(R.id.tv1);
		try 
		{
			PackageInfo pInfo = this.mMainActivity.getPackageManager().getPackageInfo(this.mMainActivity.getPackageName(), 0);
			String version = pInfo.versionName;
			int verCode = pInfo.versionCode;
			tv.setText(this.getString(R.string.app_name) + " " +version +" (Build " +verCode +")");
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		// The field is reset right after this check and onCreate does not run again when the view
		// is recreated from the back stack, so a return to this screen does not reopen the page.
		// The click goes through onClick like a user tap and pushes the type-3 web view.
		if(this.isFromHomeIndex == 10)
		{
			line7.performClick();
		}
		this.isFromHomeIndex = -1;
		
		return this.mRootView;
	}

	
	@Override
	public void onClick(View v) 
	{
		// Each row id maps to one action. The web rows pass the page type that FragSettingWebView
		// turns into a heading and address: line10 gives 0, line9 gives 1, line6 gives 2 and line7
		// gives 3. An id that matches no row does nothing.
		if(v.getId() == R.id.line1)
		{
			this.resetPassword();
		}

		else if(v.getId() == R.id.line2)
		{
			this.changeName();
		}

		else if(v.getId() == R.id.line3)
		{
			this.changeEmail();
		}
		
		else if(v.getId() == R.id.line4)
		{
			this.changeImageFragment();
		}
		
		else if(v.getId() == R.id.line5)
		{
			this.sendFeedback();
		}
		
		else if(v.getId() == R.id.line6)
		{
			this.showWebView(2);
		}

		else if(v.getId() == R.id.line7)
		{
			this.showWebView(3);
		}

		else if(v.getId() == R.id.line8)
		{
			this.subscriptionFragment();
		}

		
		else if(v.getId() == R.id.line9)
		{
			this.showWebView(1);
		}
		
		else if(v.getId() == R.id.line10)
		{
			this.showWebView(0);
		}
		else if(v.getId() == R.id.line11)
		{
			this.logout();
		}
	}
	
	/**
	 * replace plus addToBackStack lets Back, or the image screen's own popBackStack after a save,
	 * return to this settings list.
	 */
	private void changeImageFragment()
	{
		FragmentManager fm = this.mMainActivity.getSupportFragmentManager();

		FragSettingCImage fragment = new FragSettingCImage();
		fm.beginTransaction()
        	.replace(R.id.content_frame, fragment)
        	.addToBackStack(null)
        	.commit();
	}

	private void subscriptionFragment()
	{
		FragmentManager fm = this.mMainActivity.getSupportFragmentManager();

		FragSettingSubInfo fragment = new FragSettingSubInfo();
		fm.beginTransaction()
        	.replace(R.id.content_frame, fragment)
        	.addToBackStack(null)
        	.commit();
	}

	/**
	 * The index travels as KEY_TYPE; any value outside 0..3 makes the web view load its default
	 * page.
	 */
	private void showWebView(int index)
	{
		Bundle args = new Bundle();
		args.putInt("KEY_TYPE", index);
		
		FragmentManager fm = this.mMainActivity.getSupportFragmentManager();
		Fragment fragment = new FragSettingWebView();
		fragment.setArguments(args);
		fm.beginTransaction()
        	.replace(R.id.content_frame, fragment)
        	.addToBackStack(null)
        	.commit();
	}

	/**
	 * Builds an HTML block of app, OS and device details, flattens it to plain text, and opens a
	 * prefilled feedback mail with it.
	 */
	private void sendFeedback()
	{
		// Stays empty if the package lookup fails, so the mail body then carries no diagnostics.
		String msg = "";

		try 
		{
	        PackageInfo pInfo = this.mMainActivity.getPackageManager().getPackageInfo(this.mMainActivity.getPackageName(), 0);
	        String version = pInfo.versionName;
	        int verCode = pInfo.versionCode;
	        
	        // The <p> tags become paragraph breaks when Html.fromHtml turns this into plain text,
	        // which puts each detail on its own line in the body.
	        msg  = "App Version: " +version +" (Build "+verCode+")";
	        msg += "<p> Android Version: Android " +Build.VERSION.RELEASE;
	        msg += "<p> Hardware: " +Build.MANUFACTURER +" " +Build.MODEL;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		String body = "";
		// FROM_HTML_MODE_LEGACY exists only from API 24 (N); older releases take the one-argument
		// form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			body = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY).toString();
		}
		
		else
		{
			body = Html.fromHtml(msg).toString();
		}

		// Prefer the Gmail app; if it can't be targeted, fall back to any app handling SEND
		try 
		{
			Intent gmailIntent = new Intent(android.content.Intent.ACTION_SEND);
			gmailIntent.setType("text/html");

		    final PackageManager pm = this.mMainActivity.getPackageManager();
		    final List<ResolveInfo> matches = pm.queryIntentActivities(gmailIntent, 0);        

		    String className = null;
		    // Stops at the first activity from the checked package that has a non-empty class
		    // name; if none matches, className can stay null.
		    for (final ResolveInfo info : matches) 
		    {
		      if (info.activityInfo.packageName.equals("com.google.android.gm")) 
		      {
		    	  className = info.activityInfo.name;

		          if(className != null && !className.isEmpty())
		        	  break;
		      }
		    }

		    // Any exception raised while targeting this component or starting it sends control to
		    // the generic send intent in the catch block.
		    gmailIntent.setClassName("com.google.android.gm", className);
			gmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-help.example"});
			gmailIntent.putExtra(Intent.EXTRA_SUBJECT, "X-Stitch Plus Feedback");
			gmailIntent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(gmailIntent);   
			
		} 
		catch (Exception e) 
		{
			// This intent has no component and is typed text/plain, so any app that handles
			// ACTION_SEND can take it; an exception here is not caught.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-help.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "X-Stitch Plus Feedback");
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
			emailIntent.setType("text/plain");
			startActivity(emailIntent);
		}
	}

	/**
	 * Prefills the current display name, or an empty field when there is no user or no value, and
	 * saves an edited non-empty name in the background.
	 */
	private void changeName()
	{
		final ParseUser user = ParseUser.getCurrentUser();
		String displayName = null;
		if(user != null)
		{
			Object obj = user.get("displayName");
			if(obj != null)
				displayName = obj.toString();
		}
		
		if(displayName == null)
			displayName = "";
		
		final EditText etDisplayName = new EditText(this.mMainActivity);
		etDisplayName.setText(displayName);

		final AlertDialog alertDialog = new AlertDialog.Builder(this.mMainActivity).create();
		alertDialog.setTitle("Edit");
		// Not cancelable, so Back and outside taps do not close it; only the two buttons do.
		alertDialog.setCancelable(false);
		alertDialog.setView(etDisplayName, 50, 0, 50, 0);
		alertDialog.setMessage("Your Display Name");

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// An empty entry or a missing user lets the dialog close without saving and
				// without any message.
				if(!etDisplayName.getText().toString().isEmpty() && user != null)
				{
					pbar.setVisibility(View.VISIBLE);
					user.put("displayName", etDisplayName.getText().toString());

					user.saveInBackground(new SaveCallback() 
					{
						@Override
						public void done(ParseException e) 
						{
							pbar.setVisibility(View.GONE);
							if(e == null)
							{
								mMainActivity.sucessDialog("Success", "Display name changed", "OK");
							}
							else
							{
								mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
							}
						}
					});
				}
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Unlike changeName, this returns without showing a dialog when no user is logged in.
	 */
	private void changeEmail()
	{
		final ParseUser user = ParseUser.getCurrentUser();
		String email = null;
		if(user != null)
		{
			email = user.getUsername();
			if(email == null)
			{
				email = "";
			}
		}
		else
		{
			return;
		}
		
		final EditText etEmail = new EditText(this.mMainActivity);
		etEmail.setText(email);

		final AlertDialog alertDialog = new AlertDialog.Builder(this.mMainActivity).create();
		alertDialog.setTitle("Edit");
		alertDialog.setCancelable(false);
		alertDialog.setView(etEmail, 50, 0, 50, 0);
		alertDialog.setMessage("Your Email");

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(!etEmail.getText().toString().isEmpty() && user != null)
				{
	                pbar.setVisibility(View.VISIBLE);
					// Username and email get the same lowercased text, so the login name follows
					// the email; mixed-case input is stored in lower case in both fields.
					user.setUsername(etEmail.getText().toString().toLowerCase());
					user.setEmail(etEmail.getText().toString().toLowerCase());

					user.saveInBackground(new SaveCallback() 
					{
						@Override
						public void done(ParseException e) 
						{
						    pbar.setVisibility(View.GONE);
							if(e == null)
							{
								mMainActivity.sucessDialog("Success", "Email changed", "OK");
							}
							else
							{
								mMainActivity.errorDialog("Error", e.getLocalizedMessage(), "OK");
							}
						}
					});
				}
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}


	/**
	 * Prefills the current user's email and hands a lowercased, non-empty entry to the overload
	 * that validates it and sends the request.
	 */
	private void resetPassword()
	{
		final EditText etEmail = new EditText(this.mMainActivity);
		etEmail.setText(ParseUser.getCurrentUser().getEmail());
		etEmail.setHint(R.string.Email2);

		final AlertDialog alertDialog = new AlertDialog.Builder(this.mMainActivity).create();
		alertDialog.setTitle("Reset Password");
		alertDialog.setCancelable(false);
		alertDialog.setView(etEmail, 50, 0, 50, 0);
		alertDialog.setMessage("Please enter the e-mail address for your account.");

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Submit", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(!etEmail.getText().toString().isEmpty())
				{
					String email = etEmail.getText().toString().toLowerCase();

					resetPassword(email);
				}
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	private void resetPassword(String emailTo)
	{
		mMainActivity.hideSoftKeyboard();
		// Validation uses the platform email pattern; input that fails the match shows an error
		// and sends no request.
		if(!Patterns.EMAIL_ADDRESS.matcher(emailTo).matches())
		{
			mMainActivity.errorDialog("Missing Info", "Please enter a valid email address", "OK");
		}
		else
		{
            pbar.setVisibility(View.VISIBLE);
			ParseUser.requestPasswordResetInBackground(emailTo, e -> {

				if(e == null)
				{
					// A success only means the request was accepted; the wording does not confirm
					// that the address belongs to an account.
					mMainActivity.sucessDialog("Info", "If the email is a valid login, password reset instructions will be sent to "+emailTo, "OK");
				}
				else
				{
					mMainActivity.errorDialog("Error", "Unable to process your password reset request. Please try again.", "OK");
				}
				pbar.setVisibility(View.GONE);
			});
		}
	}
	
	/**
	 * Opens a confirmation dialog in which only the Log Out button acts; the icon callback does
	 * nothing.
	 */
	private void logout()
	{
		final PrettyDialog dialog = new PrettyDialog(this.mMainActivity);
		
		dialog
        	.setTitle("Confirm")
        	.setTitleColor(R.color.colorBlack)
        	.setMessage("Are you sure you want to log out?")
        	.setMessageColor(R.color.pdlg_color_black)
        	.addButton(
            	"Log Out",
	            R.color.pdlg_color_white,
	            R.color.pdlg_color_blue,
            	new PrettyDialogCallback() {
            		@Override
            		public void onClick() 
            		{
                		pbar.setVisibility(View.VISIBLE);
		                ParseUser.logOutInBackground(new LogOutCallback() {
							@Override
							public void done(ParseException e) 
							{
								// e is not checked, so this cleanup runs after any outcome: cached
								// query results are cleared, the activity's stack is emptied, and
								// home is shown.
								ParseQuery.clearAllCachedResults();
								
								pbar.setVisibility(View.GONE);
								mMainActivity.removeAllStack();
								mMainActivity.showHome();
								
								dialog.dismiss();
							}
						});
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
}
