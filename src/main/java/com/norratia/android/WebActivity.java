/*
 * Hosts an OAuth sign-in page in a WebView. It builds a scribe OAuthService from the launching
 * Intent's extras and attaches an OAuth 1 or OAuth 2 WebViewClient, which receives the callback
 * URL, the service and this activity. It records analytics when the page is shown and when the
 * user backs out. Both the title back button and the system back key go through onBackPressed,
 * which reports the failure to the service.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.norratia.org.scribe.builder.ServiceBuilder;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

import org.json.JSONObject;

public class WebActivity extends Activity {

	private OAuthService oauthService;
	private ImageView backButton;
	
	/**
	 * Creates a WebView that shows the page given by the "url" extra.
	 * "oauth" selects OAuth 2 ("2") or OAuth 1 (anything else);
	 * "token" holds the token used by OAuth 1.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are resolved by name at run time instead of through R constants.
		setContentView(Util.getResourceIdByName(getPackageName(), "layout", "z_norratia_activity_web"));

		// Parse the Intent arguments 
		Intent i = getIntent();
		// Back button
		backButton = findViewById(Util.getResourceIdByName(getPackageName(), "id", "title_back_button"));
		backButton.setOnTouchListener(new BackTouchListener());
		backButton.setOnClickListener(new BackClickListener(this));
		
		// Attach web view
		WebView web = findViewById(Util.getResourceIdByName(getPackageName(), "id", "webView"));
        WebSettings webSettings = web.getSettings();
        // Enabled because the provider's login page is loaded unmodified.
        webSettings.setJavaScriptEnabled(true);
		
        if(i.getStringExtra("oauth").equals("2")){
            // Creates an OAuth2 service.
            oauthService = new ServiceBuilder()
                .provider((Class) i.getSerializableExtra("class"))
                .apiKey(i.getStringExtra("apiKey"))
                .apiSecret(i.getStringExtra("apiSecret"))
                .scope(i.getStringExtra("scope"))
                .callback(i.getStringExtra("callback"))
                .build();
            web.setWebViewClient(new OAuth2WebViewClient(i.getStringExtra("callback"),
                oauthService, this));
        } else {
            // Creates an OAuth1 service.
            oauthService = new ServiceBuilder()
                .provider((Class) i.getSerializableExtra("class"))
                .apiKey(i.getStringExtra("apiKey"))
                .apiSecret(i.getStringExtra("apiSecret"))
                .callback(i.getStringExtra("callback"))
                .build();

            // Only the OAuth 1 client receives this token from the extras; the OAuth 2 path uses
            // none.
            Token t = (Token)i.getSerializableExtra("token");
            web.setWebViewClient(new OAuth1WebViewClient(i.getStringExtra("callback"),
                    oauthService,
                    t,
                    this));
       }
       JSONObject props = new JSONObject();

       try {
           props.put("Shared on " + oauthService.getNetworkName(), "Yes");
           props.put("Login Type", "OAuth");
       } catch (Exception e) {}

       Norratia.track("LoginPresented", props, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);

       web.loadUrl(i.getStringExtra("url"));
       web.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home action is reported as not handled, so nothing happens here for it.
                handled = false;
                break;
            default:
            	handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
	
	@Override
    public void onBackPressed() {
        JSONObject props = new JSONObject();
		
		try {
			props.put("Shared on " + oauthService.getNetworkName(), "Yes");
			props.put("Success", "No");
			props.put("Reason", "Closed webview");
		} catch (Exception e) {}
		
		// Backing out always counts as an unsuccessful share for the network the service names.
		Norratia.track("ShareCredentialsCompleted", props, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);
		
		if (oauthService != null) {
			// Tells the service that sign-in ended without success before the activity finishes.
			oauthService.notifyFailure();
		}
        super.onBackPressed();
    }
	
	final class BackClickListener implements View.OnClickListener { 
    	
        private Activity activity;
        
        BackClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
                // Routes taps through onBackPressed so the tracking and failure notice run just as
                // for the system back key.
                activity.onBackPressed();
        }
	}
	
	final class BackTouchListener implements View.OnTouchListener {
    	
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Dims the button while pressed; up or cancel restores full opacity.
                    v.getBackground().setAlpha(0x80);
                    break;
                }        
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    v.getBackground().setAlpha(0xFF);
                    v.invalidate();
                    break;
                }        
            }

            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        }
	}

}
