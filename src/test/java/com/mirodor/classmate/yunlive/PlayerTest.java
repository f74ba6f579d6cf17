/*
 * Checks that the player screen plays what the class lists offer. Each test logs in through the
 * shared lesson server base and taps the first row of a loaded list. It captures the intent for
 * the player and builds the player from that intent. It then checks what the video view was given
 * and how the chat button behaves.
 */
package com.mirodor.classmate.yunlive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirodor.classmate.yunlive.ui.HomeActivity;
import com.mirodor.classmate.yunlive.ui.PLMediaPlayerActivity;
import com.mirodor.classmate.yunlive.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** The player, started with the intents that the class lists build. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends LessonServerTestBase {

    /**
     * The list must first reach the expected row count. Clicking position 0 then fires the list's
     * item handler, whose started intent is awaited and used to build and resume the player with
     * setup().
     */
    private PLMediaPlayerActivity play(HomeActivity home, int listId, int count) throws Exception {
        ListView list = loadedList(home, listId, count);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = awaitStarted(home, PLMediaPlayerActivity.class);
        return Robolectric.buildActivity(PLMediaPlayerActivity.class, intent).setup().get();
    }

    private static void assertPlaying(PLMediaPlayerActivity player, String path) {
        VideoView video = (VideoView) player.findViewById(R.id.vv_apl_video);
        assertEquals(path, shadowOf(video).getVideoPath());
        // START is the state the shadow records after start() is called, so this also proves
        // playback was begun, not only prepared.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void liveStreamPlaysWithItsNameAndChat() throws Exception {
        PLMediaPlayerActivity player = play(logInToHome(), R.id.lv_fl_livelist, 3);

        assertPlaying(player, "http://live.lessons.example/live/34.flv");
        assertEquals("Mathematics Lesson One", ((TextView) player.findViewById(R.id.tv_apl_name)).getText().toString());
        player.findViewById(R.id.btn_apl_chat).performClick();
        Intent chat = shadowOf(player).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), chat.getComponent().getClassName());
        // The chat page is built on the lesson server's URL, not on the stream host, and carries
        // id=12 and live=34 with chat=1&type=p.
        assertEquals(server.getUrl() + "/i_cloudmate/icstuweb?id=12&live=34&chat=1&type=p", chat.getStringExtra("path"));
    }

    @Test
    public void recordingPlaysWithoutChat() throws Exception {
        HomeActivity home = logInToHome();
        // The record tab has to be clicked before its list exists, so play() can find
        // lv_fr_recordlist.
        home.findViewById(R.id.re_record).performClick();
        PLMediaPlayerActivity player = play(home, R.id.lv_fr_recordlist, 1);

        assertPlaying(player, "http://vod.lessons.example/rec/5.mp4");
        // For a recording the chat button is removed from layout (GONE) rather than merely
        // disabled.
        assertEquals(View.GONE, player.findViewById(R.id.btn_apl_chat).getVisibility());
    }
}
