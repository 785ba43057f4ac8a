/*
 * Shows one of four web pages, chosen by the KEY_TYPE argument, in a WebView with JavaScript
 * turned on, and loads a default page otherwise. onCreateView sets the activity's heading to match
 * the type. While this screen is resumed, the activity's shared reload button is shown and bound
 * to this WebView. A nested client keeps link navigation inside the view and drives the progress
 * bar.
 */
package com.bellara.xstitchplus.fragments.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bellara.xstitchplus.R;
import com.bellara.xstitchplus.activities.MainActivity;

public class FragSettingWebView extends Fragment
{
	private WebView mWebView;
	private ProgressBar pbar;
	private MainActivity mMainActivity;
	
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
		this.mMainActivity.mReloadButton.setVisibility(View.VISIBLE);
		// mWebView is assigned in onCreateView, which runs before onResume, so the reload listener
		// always has a view to act on.
		this.mMainActivity.mReloadButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mWebView.reload();
			}
		});
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		this.mMainActivity.mReloadButton.setVisibility(View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.webview, container, false);
		this.pbar = v.findViewById(R.id.pbar);
		this.pbar.setVisibility(View.VISIBLE);

		Bundle args = getArguments();
		// Used when there are no arguments or KEY_TYPE is outside 0..3; in that case the heading
		// text is left as it was.
		String url = "http://app-help.example/help";
		if(args != null)
		{
			// A bundle without KEY_TYPE reads as 0, so it shows the type-0 page rather than the
			// default.
			if(args.getInt("KEY_TYPE") == 0)
			{
				this.mMainActivity.mHeadingText.setText(R.string.privacy_info);
				url = "https://app-help.example/?page_id=10";
			}
			
			else if(args.getInt("KEY_TYPE") == 1)
			{
				this.mMainActivity.mHeadingText.setText(R.string.terms_of_use);
				url = "https://app-help.example/?page_id=69";
			}

			else if(args.getInt("KEY_TYPE") == 2)
			{
				this.mMainActivity.mHeadingText.setText(R.string.help_faq);
				url = "https://app-help.example/?page_id=45";
			}

			else if(args.getInt("KEY_TYPE") == 3)
			{
				this.mMainActivity.mHeadingText.setText(R.string.subscription_info);
				url = "https://app-help.example/?page_id=66";
			}
		}

		this.mWebView = v.findViewById(R.id.webView1);
		this.mWebView.setWebViewClient(new MyWebViewClient());
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		this.mWebView.loadUrl(url);
		
		return v;
	}
	
	
	private class MyWebViewClient extends WebViewClient 
	{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
            super.onPageStarted(view, url, favicon);
    		pbar.setVisibility(View.VISIBLE);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
    		// Every link loads in this same view; returning true tells the WebView that the
    		// navigation is already handled, so it does not load the link again.
    		pbar.setVisibility(View.VISIBLE);
    		view.loadUrl(url);
    		return true;
        }

        @Override
    	public void onPageFinished(WebView view, String url) 
        {
    	   super.onPageFinished(view, url);
           // Runs for every finished page, including pages reached by links and by the reload
           // button.
           pbar.setVisibility(View.GONE);
    	}
    }
}
