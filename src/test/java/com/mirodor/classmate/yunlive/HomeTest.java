/*
 * Robolectric tests of HomeActivity against the local LessonServer that the base class starts on
 * the sample lessons.json; most tests first log in as student1. They cover the header, tab
 * switching, logout, the live and record rows and their taps, fragment count after recreation,
 * empty and late replies, the update offer, and an expired token. Replies arrive on OkHttp threads
 * and post back to the paused main looper, so assertions follow await or explicit looper idling.
 */
package com.mirodor.classmate.yunlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirodor.classmate.yunlive.common.CommonUtils;
import com.mirodor.classmate.yunlive.common.MyApplication;
import com.mirodor.classmate.yunlive.ui.HomeActivity;
import com.mirodor.classmate.yunlive.ui.MainActivity;
import com.mirodor.classmate.yunlive.ui.PLMediaPlayerActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import lessonserver.LessonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Home, the class lists and their taps, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends LessonServerTestBase {

    /**
     * Reads the text of a TextView found by id under a row or view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsStudentSwitchesTabsAndLogsOut() throws Exception {
        // logInToHome returns a new HomeActivity built from the intent the login screen started,
        // so it carries the login's extras.
        HomeActivity home = logInToHome();
        assertEquals("Li Lei", text(home.getWindow().getDecorView(), R.id.tv_ah_userName));
        View liveList = home.findViewById(R.id.srl_fl_live);
        View recordList = home.findViewById(R.id.srl_fr_record);
        // The live tab is shown at start and the record tab is hidden.
        assertTrue(liveList.isShown());
        assertFalse(recordList.isShown());
        ImageView recordIcon = home.findViewById(R.id.iv_record);
        // The record tab icon is a GradientDrawable, and its fill starts in the unselected
        // tab_normal colour.
        assertEquals(home.getColor(R.color.tab_normal), ((GradientDrawable) recordIcon.getDrawable()).getColor().getDefaultColor());

        home.findViewById(R.id.re_record).performClick();
        // Runs any work the tab click posted to the main looper before the views are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(recordList.isShown());
        assertFalse(liveList.isShown());
        assertEquals(home.getColor(R.color.tab_pressed), ((TextView) home.findViewById(R.id.tv_record_list)).getCurrentTextColor());
        assertEquals(home.getColor(R.color.tab_normal), ((TextView) home.findViewById(R.id.tv_live_list)).getCurrentTextColor());

        home.findViewById(R.id.ln_ah_logout).performClick();
        // Logout starts the login screen and finishes home.
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The saved password reads back as "" and isLogout as true after logout.
        assertEquals("", CommonUtils.getValue(app, "defaultPassword"));
        assertTrue(CommonUtils.getBooleanValue(app, "isLogout"));
    }

    @Test
    public void liveListShowsTheServersClasses() throws Exception {
        // Set before logging in, so start times are formatted in UTC and the expected "2025-12-16
        // 08:00" doesn't depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        HomeActivity home = logInToHome();
        // Waits until the adapter holds the three live classes in the sample data.
        ListView list = loadedList(home, R.id.lv_fl_livelist, 3);

        View row = list.getAdapter().getView(0, null, list);
        // The full name is "Mathematics Lesson One" (see the player extras below); the row shows
        // its first nine characters followed by "...".
        assertEquals("Mathemati...", text(row, R.id.tv_vill_liveName));
        assertEquals("2025-12-16 08:00", text(row, R.id.tv_vill_startTime));
        assertEquals("45 minutes", text(row, R.id.tv_vill_duration));
        assertEquals("Teacher Wang", text(row, R.id.tv_vill_teaName));
        assertEquals("Class 3", text(row, R.id.tv_vill_clsName));
        // A class in progress shows this status text in task_green.
        assertEquals("In progress", text(row, R.id.tv_vill_live_status));
        assertEquals(home.getColor(R.color.task_green), ((TextView) row.findViewById(R.id.tv_vill_live_status)).getCurrentTextColor());
        View notStarted = list.getAdapter().getView(1, null, list);
        assertEquals("Physics", text(notStarted, R.id.tv_vill_liveName));
        assertEquals("Not started", text(notStarted, R.id.tv_vill_live_status));
        // A row that showed a class in progress, reused for an ended one, takes the row's own colour
        View ended = list.getAdapter().getView(2, row, list);
        // Checks the name's text colour after the row that showed the in-progress class is reused
        // for the ended one.
        assertEquals(home.getColor(R.color.tab_normal), ((TextView) ended.findViewById(R.id.tv_vill_liveName)).getCurrentTextColor());
    }

    @Test
    public void recreatedHomeHoldsOneFragmentPerTab() throws Exception {
        // Logs in first so the home being built and recreated carries the real login extras.
        Intent start = awaitStarted(logIn("student1", "secret1"), HomeActivity.class);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, start).setup();

        // Destroys and rebuilds the activity; its fragment manager restores the fragments it
        // already held.
        home.recreate();

        // One live-list and one record-list fragment; a home that added fresh fragments after
        // restore would hold more.
        assertEquals(2, home.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void emptyListRepliesStopBothSpinners() throws Exception {
        // No login is done. Every request gets status 200 with an empty body, and home is built
        // without the login intent.
        MyApplication.setServerUrl(replying(200, ""));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SwipeRefreshLayout live = home.findViewById(R.id.srl_fl_live);
        SwipeRefreshLayout record = home.findViewById(R.id.srl_fr_record);

        // Both lists request at start, so both refresh spinners must stop. The toast is
        // get_live_list_fail.
        await(() -> !live.isRefreshing() && !record.isRefreshing());
        assertEquals(home.getString(R.string.get_live_list_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listRepliesAfterLeavingHomeAreShownWithoutCrash() throws Exception {
        // Nothing answers until home is gone: then the calls fail
        try (ServerSocket silent = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            MyApplication.setServerUrl("http://127.0.0.1:" + silent.getLocalPort());
            // Home is paused, stopped and destroyed while the calls are still pending.
            Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        }

        // The failure toast must still appear after home is gone, and the test must not crash.
        await(() -> app.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tappingALiveClassInProgressOpensThePlayer() throws Exception {
        HomeActivity home = logInToHome();
        ListView list = loadedList(home, R.id.lv_fl_livelist, 3);

        // Position 0 is the class in progress.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // Waits for the player start, passing over any other started intents.
        Intent player = awaitStarted(home, PLMediaPlayerActivity.class);
        assertTrue(player.getBooleanExtra("liveStreaming", false));
        assertEquals("http://live.lessons.example/live/34.flv", player.getStringExtra("path"));
        assertEquals("Mathematics Lesson One", player.getStringExtra("name"));
        // id=12 is the logged-in student's id (see LoginTest), and live=34 matches the 34 in the
        // stream path.
        assertEquals(server.getUrl() + "/i_cloudmate/icstuweb?id=12&live=34&chat=1&type=p", player.getStringExtra("chat_url"));
    }

    @Test
    public void recordListShowsRecordingsAndTapPlaysOne() throws Exception {
        HomeActivity home = logInToHome();
        // Switches to the record tab before waiting, so the record list is the one that has
        // loaded.
        home.findViewById(R.id.re_record).performClick();
        ListView list = loadedList(home, R.id.lv_fr_recordlist, 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Chemistry", text(row, R.id.tv_vilr_recordName));
        // The record row prints its duration with one decimal place, unlike the live row's "45
        // minutes".
        assertEquals("45.0 minutes", text(row, R.id.tv_vilr_duration));
        assertEquals("Teacher Wang", text(row, R.id.tv_vilr_teaName));
        list.performItemClick(row, 0, 0);

        // Read at once without awaiting, so the tap on a recording starts the player
        // synchronously.
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PLMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://vod.lessons.example/rec/5.mp4", player.getStringExtra("path"));
        // The lookup default is true, so this passes only if the extra is present and false.
        assertFalse(player.getBooleanExtra("liveStreaming", true));
    }

    @Test
    public void newerVersionOnTheServerOffersItsDownload() throws Exception {
        HomeActivity home = logInToHome();
        String offer = home.getString(R.string.update_message);

        // Advances the paused looper's clock by one second, so work posted with a delay of up to a
        // second runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The check's reply arrives on an OkHttp thread, so this polls until the latest dialog
        // carries the update message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && offer.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Found on home's shadow, so the dialog started the download from the home activity's
        // context.
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.lessons.example/download/yunlive.apk", download.getDataString());
    }

    @Test
    public void versionNotNewerOffersNothing() throws Exception {
        // Copies the sample data with versionCode changed from 2 to 1. The replace needs the exact
        // spacing in lessons.json, or the copy keeps 2.
        File data = File.createTempFile("lessons", ".json");
        String sample = new String(Files.readAllBytes(new File("stubs/server/lessons.json").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), sample.replace("\"versionCode\": 2", "\"versionCode\": 1").getBytes(StandardCharsets.UTF_8));
        // Restarts LessonServer on the copy and saves its url before logging in, so the whole flow
        // uses the changed data.
        server.stop();
        server = new LessonServer(data);
        CommonUtils.putValue(app, "server_url", server.getUrl());
        HomeActivity home = logInToHome();

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Gives the version reply real time to arrive, then delivers its handler message.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when there is no dialog, or when the latest dialog is not the update offer.
        assertFalse(latest != null && home.getString(R.string.update_message).equals(shadowOf(latest).getMessage()));
    }

    @Test
    public void invalidTokenSendsBackToLogin() throws Exception {
        HomeActivity home = logInToHome();
        loadedList(home, R.id.lv_fl_livelist, 3);
        // Every request from now on sends a token that LessonServer rejects.
        MyApplication.setTokenId("expired");

        // Tapping the live tab reloads the live list with the expired token.
        home.findViewById(R.id.re_live).performClick();

        awaitStarted(home, MainActivity.class);
        // An invalid token sends the user back to login with a token_invalid toast and finishes
        // home.
        assertEquals(home.getString(R.string.token_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }

    @Test
    public void liveClassNotStartedOrWithoutAddressIsNotPlayed() throws Exception {
        HomeActivity home = logInToHome();
        ListView list = loadedList(home, R.id.lv_fl_livelist, 3);

        // Row 1 is the class not yet started.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(home.getString(R.string.live_not_start), ShadowToast.getTextOfLatestToast());
        // Row 2 has no usable play address; this toast text is a literal, not a resource.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("播放地址错误", ShadowToast.getTextOfLatestToast());
        // Waits and idles so a start posted by either tap would show; null proves neither tap
        // started anything.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
