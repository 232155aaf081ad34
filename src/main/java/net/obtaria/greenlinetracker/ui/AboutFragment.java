/*
 * Shows an about screen with version and developer text above a WebView that loads a URL given
 * through newInstance or setUrl. The instance is retained, so the inflated layout and WebView
 * outlive activity recreation, and onCreateView reuses them instead of inflating again. Every link
 * tap goes through the WebViewClient: web links open in an external activity, mailto links start a
 * send intent, premium links go to the host's requestPremium, and anything else loads in place.
 * The host's loading indicator is shown when the page starts loading and hidden in onPageFinished,
 * but only when the host implements MainInterface.
 */
package net.obtaria.greenlinetracker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import net.obtaria.greenlinetracker.R;
import net.obtaria.greenlinetracker.interfaces.MainInterface;

public class AboutFragment extends Fragment {

	/**
	 * Key that newInstance stores the URL under and that onCreate reads it back from.
	 */
	private static String BUNDLE_URL = "bundle_url";
	
	private MainInterface mMainInterface = null;
	private WebView mWebView = null;
	private View mLayout = null;
	private String mWebURL = null;
	
	// getWebView() only hands out the WebView while this is true
	private boolean mIsWebViewAvailable = false;
    
	private TextView mVersion;
	private TextView mDeveloper;
	private Context mContext;
	
	// ************************************************************************************************************
	// creation.                                                                                           
	// ************************************************************************************************************
	public static AboutFragment newInstance(String url) {
		AboutFragment fragment = new AboutFragment();
		Bundle args = new Bundle();
		args.putString(BUNDLE_URL, url);
		fragment.setArguments(args);
		return fragment;
	}
		
	
    // ************************************************************************************************************
    // lifecycle.
    // ************************************************************************************************************
    @Override
    public void onAttach (Activity activity) {
    	mContext = activity;
    	// A host that is not a MainInterface gets this fragment removed, and mMainInterface stays
    	// null, so showLoading and requestPremium do nothing.
    	if (activity instanceof MainInterface) {
    		mMainInterface = (MainInterface)getActivity();
	    } else {	       
	    	// this fragment is inside other activity not implementing mainInterface, 
	    	// so this fragment MUST be removed 
	    	getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	    }
    	super.onAttach(activity);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);   
    	
    	// Load args if available
    	if (getArguments () != null) {
	    	mWebURL = getArguments ().getString(BUNDLE_URL);
	    }
	    
    	// Becomes true only when onCreateView finds a WebView in the inflated layout.
    	mIsWebViewAvailable = false;
    	
        // Keeps mLayout and mWebView across activity recreation, which the reuse branch in
        // onCreateView depends on.
        setRetainInstance(true);
    }
    
    /**
     * The URL is only loaded when the layout is first inflated, so a call after that has no effect
     * on the page already shown.
     */
    public void setUrl(String url) {
    	mWebURL = url;
    }

    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	// A retained layout is still attached to the old activity's container, and a view can have
    	// only one parent, so it is detached before being returned again.
    	if (mLayout != null) {		
			if (mLayout.getParent() != null) {
				((ViewGroup)mLayout.getParent()).removeView(mLayout);
			}
		} else {
			mLayout = inflater.inflate(R.layout.about_fragment, container, false);
			
			mVersion = (TextView)mLayout.findViewById(R.id.version);
			// The version text is formatted from the R.string.version pattern with a fixed version
			// string.
			mVersion.setText(mContext.getResources().getString(R.string.version,
                    "1.51"));

			mDeveloper = (TextView)mLayout.findViewById(R.id.developer);
            mDeveloper.setText(mContext.getResources().getString(R.string.developer,
                    mContext.getResources().getString(R.string.author_name)));

			mWebView = (WebView) mLayout.findViewById(R.id.webview);
			if (mWebView != null) {
				mIsWebViewAvailable = true;

				mWebView.setLayerType (View.LAYER_TYPE_SOFTWARE, null);
		
				// Configure the client to use when opening URLs
				mWebView.getSettings().setJavaScriptEnabled(true);
				
				// Every navigation returns true, so the WebView never follows a link by itself,
				// and only the last branch loads a page in place.
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.startsWith("http://") || url.startsWith("https://")) { // link
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));		    
						    startActivity(i);
						}
						else if (url.startsWith("mailto:")) { // send email
						    // MailTo splits the link into recipient and subject, and EXTRA_EMAIL
						    // takes an array, so the single recipient is wrapped in one.
						    MailTo mt = MailTo.parse(url);
						    Intent i = new Intent(Intent.ACTION_SEND);
						    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
						    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
						    i.setType("message/rfc822");
						    // If no app handles message/rfc822, a toast is shown instead of the
						    // chooser.
						    try {
						        startActivity(i);
						    } catch (ActivityNotFoundException e) {
						        Toast.makeText(mContext, R.string.no_email_app, Toast.LENGTH_SHORT).show();
						    }
						}
						
						else if (url.startsWith("premium:")) { // ask for premium
						    requestPremium();
						}
						else {
						    view.loadUrl(url); 
						}
						return true;
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
						showLoading(false);
					}
				});		
				
				// Shown before the load starts and hidden by onPageFinished above.
				showLoading(true);
				mWebView.loadUrl(mWebURL);		
			}			
		}
    
        return mLayout;
    }
	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Has menu items.
	    setHasOptionsMenu(true);
	 }
	
	private void requestPremium() {
		if (mMainInterface != null) {
			mMainInterface.requestPremium();
		}
	}
	
	private void showLoading(boolean show) {
		if (mMainInterface != null) {
			mMainInterface.showLoading(show);
		}
	}
	
	@Override
    public void onPause() {
        super.onPause();
        if(mWebView != null) {
        	mWebView.onPause();        
        }
    }

    @Override
    public void onResume() {
        if(mWebView != null) {
        	mWebView.onResume();
        }
        super.onResume();
    }
	
	@Override
	public void onDestroy() {
		// The WebView is destroyed here rather than when the view goes away, because the retained
		// layout is reused. After this, getWebView returns null.
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
			mIsWebViewAvailable = false;
		}
		super.onDestroy();
	}

	/**
	 * Returns null before a WebView has been found and after onDestroy.
	 */
	public WebView getWebView() {
        return mIsWebViewAvailable ? mWebView : null;
    }
}
