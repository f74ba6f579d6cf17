/*
 * Checks the web page screen by driving the client callbacks that the activity installs on its
 * WebView through Robolectric's shadows. The tests cover the page address and Referer header, the
 * title, closing, the double back press, and the progress bar. They also cover the video
 * full-screen swap and which page is reloaded after the activity is recreated.
 */
package com.mirodor.classmate.yunlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirodor.classmate.yunlive.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The web page viewer. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * This is the chat address built by the player screen, given here with a fixed host so no
     * server is needed.
     */
    private static final String CHAT = "http://www.lessons.example/i_cloudmate/icstuweb?id=12&live=34&chat=1&type=p";

    private static ActivityController<WebViewActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("path", CHAT);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    private static WebView webView(WebViewActivity activity) {
        return (WebView) activity.findViewById(R.id.wv_aw_webview);
    }

    @Test
    public void loadsThePageWithRefererAndShowsItsTitle() {
        WebViewActivity activity = open().get();
        WebView web = webView(activity);

        assertEquals(CHAT, shadowOf(web).getLastLoadedUrl());
        // The page is requested with a fixed Referer header, not the page's own origin.
        assertEquals("http://www.classroom.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Class chat");
        assertEquals("Class chat", ((TextView) activity.findViewById(R.id.aw_tv_title)).getText().toString());

        // The close row finishes the activity directly, with no confirmation.
        activity.findViewById(R.id.aw_ll_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyExitsOnlyWhenPressedTwice() {
        WebViewActivity activity = open().get();

        // The first back press only shows a toast. The second, with no pause in between, finishes
        // the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.once_more_to_exit_play), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageIsLoadedAgainAfterRecreation() {
        ActivityController<WebViewActivity> controller = open();
        // Before any page has finished, the intent's page is loaded again
        controller.recreate();
        // After onPageFinished reports a new address, recreation must load that address instead of
        // the intent's page. The activity therefore keeps the last finished URL across recreation.
        assertEquals(CHAT, shadowOf(webView(controller.get())).getLastLoadedUrl());
        WebView web = webView(controller.get());
        String next = CHAT + "&page=2";
        shadowOf(web).getWebViewClient().onPageFinished(web, next);

        controller.recreate();

        assertEquals(next, shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void videoGoesFullScreenAndBackAndProgressShows() {
        WebViewActivity activity = open().get();
        WebView web = webView(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.aw_root);
        View progress = activity.findViewById(R.id.pb_aw_progressBar);

        // The bar is visible while progress is below 100 and is hidden at 100.
        chrome.onProgressChanged(web, 50);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        View video = new View(activity);
        // A one-element array lets the lambda record the call, because a captured local must be
        // effectively final.
        boolean[] hidden = new boolean[1];
        // Showing a custom view moves the video view into aw_root and detaches the WebView.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(root, video.getParent());
        assertEquals(null, web.getParent());
        // Hiding reverses the swap: the video is removed, the WebView goes back under wv_aw_ll,
        // and the callback passed to onShowCustomView is invoked.
        chrome.onHideCustomView();
        assertEquals(null, video.getParent());
        assertSame(activity.findViewById(R.id.wv_aw_ll), web.getParent());
        assertTrue(hidden[0]);
    }
}
