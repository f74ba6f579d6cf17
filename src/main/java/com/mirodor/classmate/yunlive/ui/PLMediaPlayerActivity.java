/*
 * Plays the "path" extra in a VideoView as soon as the activity is created. When "liveStreaming"
 * is true, it also shows the "name" extra and reveals the chat button. A tap on that button opens
 * WebViewActivity on the "chat_url" extra.
 */
package com.mirodor.classmate.yunlive.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirodor.classmate.yunlive.R;

/**
 * 播放直播流或点播流；直播时显示课程名称和聊天按钮
 */
public class PLMediaPlayerActivity extends Activity {

    private String chatUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pl_media_player);

        Intent intent = getIntent();
        // Kept in a field because the chat button is handled after onCreate returns. It is null
        // when the intent carries no chat_url.
        chatUrl = intent.getStringExtra("chat_url");
        // Defaults to false, so a recording, or an intent without the extra, leaves the name label
        // and chat button as the layout sets them.
        if (intent.getBooleanExtra("liveStreaming", false)) {
            ((TextView) findViewById(R.id.tv_apl_name)).setText(intent.getStringExtra("name"));
            findViewById(R.id.btn_apl_chat).setVisibility(View.VISIBLE);
        }

        VideoView videoView = (VideoView) findViewById(R.id.vv_apl_video);
        videoView.setVideoPath(intent.getStringExtra("path"));
        videoView.start();
    }

    /**
     * Only the chat button's id is handled; taps from any other view do nothing.
     */
    public void doBtnAction(View view) {
        switch (view.getId()) {
            case R.id.btn_apl_chat:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("path", chatUrl);
                startActivity(intent);
                break;
        }
    }
}
