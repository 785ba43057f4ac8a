/*
 * Subscription screen in the settings tab: onCreateView reads the current user's dates once and
 * fills the plan and state labels, while onResume shows MainActivity's back button and sets its
 * heading. A paid expirationDate wins; without it the plan reads free trial and
 * trialExpirationDate supplies the date.
 */
package com.bellara.xstitchplus.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.parse.ParseUser;
import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the current user's subscription state as FragHome checks it: a paid subscription
 * (expirationDate) first, else the free trial (trialExpirationDate), active or expired and the date.
 */
public class FragSettingSubInfo extends Fragment
{
	private MainActivity mMainActivity;

	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		// The cast requires the host to be MainActivity, whose shared top bar onResume changes.
		this.mMainActivity = (MainActivity) context;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		this.mMainActivity.mLeftButton.setVisibility(View.VISIBLE);
		this.mMainActivity.mHeadingText.setText(R.string.my_subscription);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.frag_setting_sub_info, container, false);
		TextView tvPlan = v.findViewById(R.id.tvPlan);
		TextView tvState = v.findViewById(R.id.tvState);

		ParseUser user = ParseUser.getCurrentUser();
		Date date = null;
		// With no logged-in user the plan label keeps its layout text and the state reads not
		// started.
		if(user != null)
		{
			date = user.getDate("expirationDate");
			tvPlan.setText(date != null ? R.string.paid_subscription : R.string.free_trial);
			if(date == null)
			{
				date = user.getDate("trialExpirationDate");
			}
		}

		if(date == null)
		{
			tvState.setText(R.string.not_started);
		}
		else
		{
			String day = DateFormat.getDateInstance(DateFormat.LONG).format(date);
			// A date already past gives expired_on, anything else active_until, both with the date
			// in the device locale's long format; an expiry equal to the current moment still
			// counts as active, since after is strict.
			tvState.setText(this.getString(new Date().after(date) ? R.string.expired_on : R.string.active_until, day));
		}

		return v;
	}
}
