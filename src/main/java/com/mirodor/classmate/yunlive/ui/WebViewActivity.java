/*
 * Shows one web page, taken from the intent's "path" extra, in a WebView, and sends a fixed
 * Referer header with every load it starts, including links the page follows. The WebViewClient
 * stores each finished URL in nowUrl. onSaveInstanceState saves that value and onCreate reloads it
 * when the activity is recreated. After each page finishes, SleepAsyncTask waits one second and
 * then injects script that plays every video element. MyChromeClient swaps the WebView for the
 * page's fullscreen view and back, drives the progress bar and copies the page title into the
 * header. The back key needs two presses within two seconds to close the screen.
 */
package com.mirodor.classmate.yunlive.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirodor.classmate.yunlive.R;
import com.mirodor.classmate.yunlive.common.MyApplication;
import com.mirodor.classmate.yunlive.ui.widget.WebViewNoZoomControls;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends Activity {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    private WebSettings webSettings;

    private WebViewNoZoomControls webView;
    private LinearLayout webviewLayout;
    private ProgressBar progressBar;

    private TextView titleTv;

    private ProgressDialog submitPd;

    /**
     * The address loaded in onCreate: the intent's "path" extra, or the saved "nowUrl" when the
     * activity is being recreated.
     */
    private String url;
    /**
     * The last URL whose load finished. It stays null until the first page finishes, and that null
     * is what gets saved if the activity is stopped before then.
     */
    private String nowUrl;
    /**
     * The page's fullscreen view while one is shown. A non-null value means the WebView has been
     * taken out of its layout.
     */
    private View myView = null;
    private WebChromeClient.CustomViewCallback myCallBack = null;

    private RelativeLayout rootLayout = null;
    private WebChromeClient chromeClient = null;

    /**
     * Time in milliseconds of the back press that last showed the toast. Its starting value of 0
     * means the first press always shows the toast, because the elapsed time is then far above
     * 2000.
     */
    private long exitTime = 0;

    private Map<String, String> extraHeaders;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // Built before the first load, because both loadUrl and shouldOverrideUrlLoading pass
        // these headers on every request.
        extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://www.classroom.example");
        url = intent.getStringExtra("path");
        setContentView(R.layout.activity_webview);
        titleTv = (TextView) findViewById(R.id.aw_tv_title);
        // Caps the header title at half of MyApplication.SCREEN_WIDTH, so 1080 gives 540.
        titleTv.setMaxWidth(MyApplication.SCREEN_WIDTH / 2);

        // The saved URL overrides the intent's one. Bundle.getString returns the default when the
        // saved value is null, so a save made before any page finished falls back to the intent
        // URL.
        if (null != savedInstanceState) {
            url = savedInstanceState.getString("nowUrl", url);
        }

        rootLayout = (RelativeLayout) findViewById(R.id.aw_root);
        webviewLayout = (LinearLayout) findViewById(R.id.wv_aw_ll);
        webView = (WebViewNoZoomControls) findViewById(R.id.wv_aw_webview);
        progressBar = (ProgressBar) findViewById(R.id.pb_aw_progressBar);
        webSettings = webView.getSettings();

        // This setting exists only from API 17. Turning it off lets the injected play() calls
        // start video without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // JavaScript must be on for the video-playing script injected by SleepAsyncTask to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);

        webSettings.setBuiltInZoomControls(true);
        // Every load goes to the network and ignores the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);

        chromeClient = new MyChromeClient();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clears the previous page's title so it does not show until onReceivedTitle
                // supplies the new one.
                if (null != titleTv) {
                    titleTv.setText("");
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                nowUrl = url;
                // Every finished load starts its own delayed task, so pages that finish one after
                // another each trigger a separate play script.
                new SleepAsyncTask().execute();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true in every case stops the WebView from navigating by itself. The
                // URL is reloaded here with the Referer header, and a URL containing "114so" is
                // simply not loaded at all.
                if (!url.contains("114so")){
                    view.loadUrl(url,extraHeaders);
                }
                return true;
            }
        });
        webView.setWebChromeClient(chromeClient);
        loadUrl(url);
    }

    /**
     * Does nothing for a null or empty URL, for example when the intent carried no "path" extra.
     */
    private void loadUrl(String mUrl) {
        if (!TextUtils.isEmpty(mUrl)) {
            if (webView != null) {
                webView.loadUrl(mUrl,extraHeaders);
            }
        }
    }

    public class MyChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.e(TAG, "onShowCustomView");
            // Only one fullscreen view is allowed at a time. A second request is told at once that
            // it was hidden, and it is ignored.
            if (myView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The WebView leaves its container while fullscreen is shown, and onHideCustomView
            // puts it back.
            webviewLayout.removeView(webView);
            rootLayout.addView(view);
            view.setBackgroundColor(getResources().getColor(R.color.video_bg));

            // The cast works because rootLayout, a RelativeLayout, has just given the view its
            // layout params. The view is sized to MyApplication's screen dimensions and pinned to
            // the top.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = MyApplication.SCREEN_WIDTH;
            layoutParams.height = MyApplication.SCREEN_HEIGHT;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            view.setLayoutParams(layoutParams);
            myView = view;
            myCallBack = callback;
        }

        @Override
        public void onHideCustomView() {
            if (myView == null) {
                return;
            }

            // The WebView is added back as the last child of webviewLayout, and only then is the
            // page told that fullscreen has ended.
            rootLayout.removeView(myView);
            myView = null;
            webviewLayout.addView(webView);
            myCallBack.onCustomViewHidden();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar shows only for progress from 1 to 99. Progress 0 or 100 hides it, so 100 at
            // the end of a load removes it.
            if (newProgress > 0 && newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            setTitle(title);
            if (null != titleTv) {
                titleTv.setText(title);
            }
            super.onReceivedTitle(view, title);
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    /**
     * The back and close buttons both just finish the activity. Any other view id does nothing.
     */
    public void doBtnAction(View view) {
        switch (view.getId()) {
            case R.id.aw_ll_back:
                finish();
                break;
            case R.id.aw_ll_close:
                finish();
                break;
            default:
                break;
        }

    }

    private void doBackAction() {
        // Example: with exitTime at 10000, a press at 11500 (1500 ms later) finishes the activity.
        // A press at 12500 instead shows the toast again and resets exitTime.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.once_more_to_exit_play), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the first press, so the activity stays. A second press
            // within two seconds calls finish and then also passes the key to super.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.once_more_to_exit_play), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        if (null != webView) {
            webView.freeMemory();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        if (null != webView) {
            // The WebView is detached from its parent before destroy(). clearCache(true) also
            // deletes the cached files on disk.
            webviewLayout.removeView(webView);
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    private void initProgressDialog() {
        // Created lazily on the first showDialog call. It cannot be cancelled, but the key
        // listener still dismisses it on back.
        submitPd = new ProgressDialog(this);
        submitPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        submitPd.setIndeterminate(false);
        submitPd.setCancelable(false);
        submitPd.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private void showDialog(String message) {
        if (null == submitPd) {
            initProgressDialog();
        }
        // Skips showing when the dialog is already up or the activity is closing, so it never
        // tries to open a dialog on a finishing window.
        if (!submitPd.isShowing() && !isFinishing()) {
            submitPd.setMessage(message);
            submitPd.show();
        }
    }

    private void dismissDialog() {
        if (null != submitPd && submitPd.isShowing()) {
            submitPd.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        outState.putString("nowUrl", nowUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Waits a second after a page has loaded, then starts every video on it.
    private class SleepAsyncTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sleeps for 1000 ms on the background thread, so the UI thread is never blocked.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, which the WebView calls require. A
            // NullPointerException thrown during the script load closes the activity.
            if (null != webView) {
                try {
                    webView.loadUrl("javascript:(function() { var videos = document.getElementsByTagName('video'); "
                            + "for(var i=0;i<videos.length;i++){videos[i].play();}})()");
                } catch (NullPointerException e) {
                    finish();
                }
            }
        }
    }
}
