/*
 * Shows one news story in a WebView: the story url comes from the launching intent, gets a
 * configured postfix appended and is reloaded on every resume. On creation, a video-viewing event
 * fires once if the url matches a configured award video for the current language. Links to http
 * or https pages are intercepted and, after confirmation, opened outside the app. When the page
 * asks for a custom view such as full-screen video, the chrome client swaps the activity content
 * for a black container. The back key, pause, destroy and configuration changes all restore the
 * normal layout first.
 */
package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.api.event.VideoEvent;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.bravenix.hfresistancenetwork.util.AlertUtil;
import com.bravenix.hfresistancenetwork.util.SharingUtil;

import java.util.List;

public class NewsDetailActivity extends Activity {
    private static final String tag = NewsDetailActivity.class.getSimpleName();
    WebView webView;
    RelativeLayout loadingView;

    /**
     * Kept as fields so lifecycle callbacks can ask the chrome client to leave full-screen mode.
     */
    private MyWebChromeClient mWebChromeClient = null;
    private MyWebViewClient mWebViewClient = null;

    /**
     * Full-screen state shared with MyWebChromeClient: the page's custom view, the normal content
     * root it replaces, the black container that holds it, and the callback that tells the WebView
     * the view was hidden.
     */
    private View mCustomView;
    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Before onCreate has made the client, or before any full-screen view was shown, there is
        // nothing to restore.
        if( mCustomViewContainer == null || mWebChromeClient == null) return; //do nothing if view not initiated

        // Leaves full-screen mode on any configuration change, such as a rotation.
        mWebChromeClient.onHideCustomView();
        Log.d(tag, "onConfigurationChanged");
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_news_detail);

        Intent i = getIntent();
        final String title = i.getStringExtra("title");
        final String uri = i.getStringExtra("url");
        // Matched against the trimmed url without the postfix.
        checkVideoAward(uri.trim());

        webView = (WebView) findViewById(R.id.webView);
        // JavaScript is switched on for the loaded story pages.
        webView.getSettings().setJavaScriptEnabled(true);

        // From Lollipop the WebView blocks mixed content by default; this lets http resources load
        // inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        mWebViewClient = new MyWebViewClient();
        webView.setWebViewClient(mWebViewClient);

        mWebChromeClient = new MyWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);

        Button btn_share = (Button)findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the title and url separated by a blank line, with an empty first
                // argument.
                SharingUtil.share("", title + "\n\n" + uri, NewsDetailActivity.this);
            }
        });


        TextView tv = (TextView) findViewById(R.id.tv_heading);
        tv.setTypeface(FontFactory.get(this).getHomefrontFont());


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 120 is acted on; it fires the sharing-content event regardless of the
        // result.
        if (requestCode == SharingUtil.REQUEST_CODE_SHARE) {
            HomefrontApi.getInstance(this).fireSharingContentEvent();
        }
    }

    void checkVideoAward(String uri){
        // The award list is looked up by the current app language; no list for that language means
        // no event.
        List<VideoEvent> vList = HomefrontApi.getInstance(this).getHomefrontConfig().getVideoUrlAwardMap().get(HomefrontApi.getInstance(this).getAppLanguage());

        if(vList != null) {
            for (int i = 0; i < vList.size(); i++) {
                VideoEvent ve = vList.get(i);
                // Comparison ignores case; only the first matching entry fires, then the method
                // returns.
                if (ve.mUrl.equalsIgnoreCase(uri)) {
                    HomefrontApi.getInstance(this).fireVideoViewingEvent(ve);
                    return;
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        Intent i = getIntent();
        String title = i.getStringExtra("title");
        String uri = i.getStringExtra("url");

        // Reloads on every resume, so returning from the browser or share sheet resets the page; a
        // url u with postfix p loads u directly followed by p, with no separator added.
        String url = uri + HomefrontApi.getInstance(this).getHomefrontConfig().getNewsFeedStoryPostfix();

        webView.loadUrl(url);
        Log.d(tag, "Resume, title:" + title + ", url: " + url + ", webview: " + webView.toString());
        HomefrontApplication.setCurrentActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        HomefrontApplication.setCurrentActivity(null);

        // mCustomViewContainer stays non-null after a normal hide, but onHideCustomView returns
        // early when no custom view is showing, so repeated calls do nothing.
        if (mCustomViewContainer != null && mWebChromeClient != null) mWebChromeClient.onHideCustomView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCustomViewContainer != null && mWebChromeClient != null) mWebChromeClient.onHideCustomView();

    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen video, then steps back through WebView history, and only
        // then closes the activity.
        if( mCustomView != null && mWebChromeClient != null) {
            mWebChromeClient.onHideCustomView();
            // Leaving the video also drops its container.
            mCustomViewContainer = null;
            findViewById(R.id.fragment_root).setVisibility(View.VISIBLE);
        }else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void showLoading(){
        if(this != null){
            loadingView = (RelativeLayout) findViewById(R.id.loading);
            // Skipped while already visible, so repeated onPageStarted calls do not restart the
            // animation; it starts at 20% opacity and 80% scale and grows to full size and
            // opacity.
            if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setAlpha(0.2f);
                loadingView.setScaleX(0.8f);
                loadingView.setScaleY(0.8f);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.animate().scaleX(1).scaleY(1).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
                loadingView.animate().alpha(1).setDuration(1000).start();
            }
        }
    }

    public void hideLoading(){
        if(this != null) {
            loadingView = (RelativeLayout) findViewById(R.id.loading);
            if (loadingView != null) {
                // Cancels any running fade or scale before hiding, then makes sure the content
                // root is visible again.
                loadingView.animate().cancel();
                loadingView.setVisibility(View.GONE);
            }

            View fragmentRoot = findViewById(R.id.fragment_root);
            if (fragmentRoot != null) fragmentRoot.setVisibility(View.VISIBLE);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Shows the WebView's error description as a short toast; the page itself is left as
            // it is.
            Toast.makeText(NewsDetailActivity.this, description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideLoading();
            webView.getUrl();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            boolean handled = false;

            // Returning true for any http or https link keeps the WebView from navigating; the
            // user is asked first, and the link then opens in an external app through ACTION_VIEW.
            // Other schemes return false and are left to the WebView.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                AlertUtil.showAlert(
                        NewsDetailActivity.this,
                        getString(R.string.you_are_about_to_leave),
                        getString(R.string.open_browser),
                        getString(R.string.open),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        },
                        getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Do nothing
                            }
                        }
                );
                handled = true;
            }

            return handled;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one custom view at a time: a second request is declined at once through its own
            // callback.
            if(mCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            // Hides the normal content root and replaces the activity content with a black,
            // match-parent container holding the page's view.
            mContentView = (RelativeLayout) findViewById(R.id.fragment_root);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(NewsDetailActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            // Keeps the callback so onHideCustomView can report the view as hidden.
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            setContentView(mCustomViewContainer);
        }

        public void resetView(){
            mContentView = (RelativeLayout) findViewById(R.id.fragment_root);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(NewsDetailActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            mCustomView.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(mCustomView);
            mCustomViewContainer.setVisibility(View.VISIBLE);
            setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is showing.
            if (mCustomView == null) return;

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // Tells the WebView the view is gone, then puts the saved content root back as the
            // activity content.
            mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility(View.VISIBLE);
            setContentView(mContentView);
        }
    }


}
