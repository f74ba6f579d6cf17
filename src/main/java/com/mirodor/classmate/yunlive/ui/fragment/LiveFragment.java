/*
 * Shows the student's live classes in a pull-to-refresh list and starts playback of one when it is
 * tapped. A list fetch runs on a new thread as an OkHttp POST. Its callback parses the JSON into a
 * fresh list and reports through mHandler, which swaps the list into the adapter on the main
 * thread and clears the spinner. Tapping a started class that has a play address first posts a
 * play-status update, and only a zero errorCode reply makes the handler open PLMediaPlayerActivity
 * for the class held in playLiveClass. The swipe listener, the refresh entry points and the
 * handler share the mIsRefresh flag, and a token-invalid code from either request sends the user
 * to MainActivity.
 */
package com.mirodor.classmate.yunlive.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mirodor.classmate.yunlive.R;
import com.mirodor.classmate.yunlive.common.LiveClassInfo;
import com.mirodor.classmate.yunlive.common.MyApplication;
import com.mirodor.classmate.yunlive.ui.HomeActivity;
import com.mirodor.classmate.yunlive.ui.MainActivity;
import com.mirodor.classmate.yunlive.ui.PLMediaPlayerActivity;
import com.mirodor.classmate.yunlive.ui.adapter.LiveListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveFragment extends Fragment {
    private static final String TAG = "LiveFragment";
    private View layout;
    private HomeActivity parentActivity;
    private ContentResolver contentResolver;
    private Activity ctx;
    /**
     * An errorCode value that both response parsers route to MSG_TOKEN_INVALID instead of the
     * generic error message.
     */
    private static final int TOKEN_INVALID = 10005;

    private ListView liveListLv;
    private LiveListAdapter liveListAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;    // 下拉刷新

    /**
     * The item click sets this before the status request, and the MSG_LIVE_CLASS_START branch
     * reads it later on the main thread to fill the player intent, so whichever row was tapped
     * last when the reply arrives is the one opened.
     */
    private LiveClassInfo playLiveClass;

    /**
     * Only the swipe listener sets this true. The handler clears it on success or error, and the
     * empty-reply runnable clears it too. While it is true, onResume, refresh and further swipes
     * start no new fetch.
     */
    private boolean mIsRefresh = false;

    // 直播课程列表
    private List<LiveClassInfo> mLiveList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView...");
        // The inflated view is cached across view re-creations. The first call builds it and wires
        // the listeners. Later calls detach it from its old parent, because a view that still has
        // a parent cannot be attached to a new container.
        if (layout == null) {
            ctx = getActivity();
            parentActivity = (HomeActivity) getActivity();
            // 绑定布局文件
            layout = ctx.getLayoutInflater().inflate(R.layout.fragment_live, null);

            initView();
        } else  {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null)
                parent.removeView(layout);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume...");
        // Each resume reloads the list and shows the spinner unless a swipe-started fetch is still
        // pending; this path leaves mIsRefresh unchanged.
        if (!mIsRefresh) {
            mSwipeRefreshLayout.setRefreshing(true);
            getClassLiveList();
        }
    }

    /**
     * Reload entry point for callers outside the fragment, with the same guard as onResume.
     */
    public void refresh() {
        if (!mIsRefresh) {
            mSwipeRefreshLayout.setRefreshing(true);
            getClassLiveList();
        }
    }

    private void initView() {
        // 初始化课表视图
        liveListLv = (ListView) layout.findViewById(R.id.lv_fl_livelist);
        // 初始化下拉刷新布局
        mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.srl_fl_live);
        // 初始化课表视图适配器
        mLiveList = new ArrayList<LiveClassInfo>();
        // The adapter starts with this empty list; later results reach it through refreshUi rather
        // than by editing this list.
        liveListAdapter = new LiveListAdapter(ctx, mLiveList);
        // 放到控件里面去哦
        liveListLv.setAdapter(liveListAdapter);

        liveListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The class object comes from the row view's tag keyed by R.id.tv_vill_startTime,
                // so the adapter must have set that tag on every row.
                playLiveClass = (LiveClassInfo) view.getTag(R.id.tv_vill_startTime);
                String address = playLiveClass.getPlayR();
                Log.i(TAG, "live address:" + address);
                // An empty playR or a status of 0 stops here with a toast. Any other status value
                // goes on to the server update.
                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(ctx, "播放地址错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (playLiveClass.getStatus() == 0) {
                    Toast.makeText(ctx, getString(R.string.live_not_start), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The player is not opened here. It waits for the server to accept the play
                // update, which arrives as MSG_LIVE_CLASS_START.
                updateLiveStatus(playLiveClass.getId() + "");
            }
        });

        //设置下拉刷新监听
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag is set after the fetch starts, but the result comes back as a message
                // on this same main thread, so the handler cannot clear it before this line runs.
                if (!mIsRefresh) {
                    refreshLiveList();
                    mIsRefresh = true;
                }
            }
        });
    }

    private void refreshLiveList() {
        // The list's monitor is held only while the worker thread is created and started, not
        // during the request or the parsing.
        synchronized (mLiveList) {
            getClassLiveList();
        }
    }

    /**
     * The thread only builds and enqueues an OkHttp call. The response is handled on OkHttp's
     * callback thread, so every UI change from here goes through mHandler.
     */
    private void getClassLiveList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = MyApplication.getServerUrl() + "/i_cloudmate/liveaction?stugetlive=";
                // A new client is built for each call with a 5-second connect timeout.
                OkHttpClient okHttpclient = new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).build();
                // Form fields are mode 1 plus the student id and token from MyApplication.
                RequestBody requestBody = new FormBody.Builder().add("mode", "1").add("userId", MyApplication.getStudentId()).add("tokenId", MyApplication.getTokenId()).build();
                Request request = new Request.Builder().post(requestBody).url(url).build();
                okHttpclient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures, including the connect timeout, show the connect-error
                        // toast and reset the refresh state.
                        mHandler.sendEmptyMessage(MSG_GET_LIVE_LIST_ERROR);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // body().string() reads the whole body into memory and closes it.
                        String liveList = response.body().string();
                        Log.d(TAG, "live list:" + liveList);
                        // An empty body resets the spinner and flag in a posted runnable rather
                        // than through a message code.
                        if (TextUtils.isEmpty(liveList)) {
                            // Toast 只能在主线程显示
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, ctx.getString(R.string.get_live_list_fail), Toast.LENGTH_SHORT).show();
                                    mIsRefresh = false;
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            });
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(liveList);
                            // Filled on this worker thread and handed to the main thread, which
                            // alone replaces mLiveList with it and redraws.
                            List<LiveClassInfo> list = new ArrayList<LiveClassInfo>();
                            // There are three outcomes. Code 0 fills and sends the list,
                            // TOKEN_INVALID routes to MainActivity, and any other code shows the
                            // connect-error toast. A missing errorCode throws into the catch.
                            int resultCode = jsonObject.getInt("errorCode");
                            if (resultCode == 0) {
                                // A missing or mistyped field throws partway through the loop,
                                // which drops the partly filled list and sends the error message.
                                JSONArray jsonArray = jsonObject.getJSONArray("liveList");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject classObj = jsonArray.getJSONObject(i);
                                    int id = classObj.getInt("id");
                                    int userId = classObj.getInt("userId");
                                    String userName = classObj.getString("userName");
                                    int schoolId = classObj.getInt("schoolId");
                                    int room = classObj.getInt("room");
                                    String className = classObj.getString("name");

                                    int status = classObj.getInt("status");
                                    String playR = classObj.getString("playR");
                                    String playF = classObj.getString("playF");
                                    String playM = classObj.getString("playM");
                                    String stream = classObj.getString("stream");
                                    int clsId = classObj.getInt("clsId");
                                    String clsName = classObj.getString("clsName");
                                    long orderTime = classObj.getLong("orderTime");
                                    long startTime = classObj.getLong("startTime");
                                    long endTime = classObj.getLong("endTime");

                                    String url = classObj.getString("url");
                                    String chatUrl = classObj.getString("chatUrl");

                                    LiveClassInfo liveClassInfo = new LiveClassInfo(id, userId, userName,
                                            schoolId, room, className, status, playR, playF, playM,
                                            stream, clsId, clsName, orderTime, startTime, endTime, url, chatUrl);
                                    list.add(liveClassInfo);
                                }
                            } else if (resultCode == TOKEN_INVALID) {    // TOKEN无效
                                mHandler.sendEmptyMessage(MSG_TOKEN_INVALID);
                                return;
                            } else {
                                mHandler.sendEmptyMessage(MSG_GET_LIVE_LIST_ERROR);
                                return;
                            }

                            // Reached only for errorCode 0. An empty liveList array sends an empty
                            // list, which clears the rows on screen.
                            mHandler.obtainMessage(MSG_GET_LIVE_LIST_SUCCESS, list).sendToTarget();
                        } catch (Exception e) {
                            mHandler.sendEmptyMessage(MSG_GET_LIVE_LIST_ERROR);
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    private void updateLiveStatus(final String liveId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reports that this student is playing liveId; the reply decides whether the
                // player opens.
                String url = MyApplication.getServerUrl() + "/i_cloudmate/liveaction?liveplay=";
                Log.d(TAG, "update live status url:" + url);
                OkHttpClient okHttpclient = new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).build();
                RequestBody requestBody = new FormBody.Builder().add("mode", "1").add("userId", MyApplication.getStudentId()).add("liveId", liveId).add("tokenId", MyApplication.getTokenId()).build();
                Request request = new Request.Builder().post(requestBody).url(url).build();
                okHttpclient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mHandler.sendEmptyMessage(MSG_LIVE_CLASS_ERROR);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseMsg = response.body().string();
                        Log.d(TAG, "update live status response:" + responseMsg);
                        // An empty reply ends silently, with no toast, and the player does not
                        // open.
                        if (TextUtils.isEmpty(responseMsg)) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(responseMsg);
                            int resultCode = jsonObject.getInt("errorCode");
                            // Only code 0 leads to playback. Another non-zero code besides
                            // TOKEN_INVALID reuses the list-error message, which shows the
                            // connect-error toast. A parse failure shows the not-started toast
                            // instead.
                            if (resultCode == 0) {
                                mHandler.sendEmptyMessage(MSG_LIVE_CLASS_START);
                            } else if (resultCode == TOKEN_INVALID) {    // TOKEN无效
                                mHandler.sendEmptyMessage(MSG_TOKEN_INVALID);
                                return;
                            } else {
                                mHandler.sendEmptyMessage(MSG_GET_LIVE_LIST_ERROR);
                                return;
                            }
                        } catch (Exception e) {
                            mHandler.sendEmptyMessage(MSG_LIVE_CLASS_ERROR);
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * These are the what codes that both background callbacks send to mHandler; the switch below
     * acts on them on the main thread.
     */
    private final int MSG_LIVE_CLASS_START = 1;
    private final int MSG_LIVE_CLASS_ERROR = 2;
    private final int MSG_UPDATE_UI = 3;
    private final int MSG_GET_LIVE_LIST_SUCCESS = 4;
    private final int MSG_GET_LIVE_LIST_ERROR = 5;
    private final int MSG_TOKEN_INVALID = 6;

    /**
     * Built with the no-argument constructor while the fragment is constructed, so it binds to
     * that thread's looper. That is the main thread in normal fragment creation, which lets the
     * branches below show Toasts and touch views.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LIVE_CLASS_START:
                    // The path passed to the player is playF; the tap handler only checked playR
                    // for emptiness.
                    Intent intent = new Intent(ctx, PLMediaPlayerActivity.class);
                    intent.putExtra("liveStreaming", true);
                    intent.putExtra("id", playLiveClass.getId());
                    intent.putExtra("tea_id", playLiveClass.getCreaterId());
                    // parseInt throws NumberFormatException here on the main thread if the stored
                    // student id is not numeric.
                    intent.putExtra("stu_id", Integer.parseInt(MyApplication.getStudentId()));
                    intent.putExtra("name", playLiveClass.getName());
                    intent.putExtra("path", playLiveClass.getPlayF());

                    // With student id 12 and live id 34, the suffix is
                    // /i_cloudmate/icstuweb?id=12&live=34&chat=1&type=p, appended to the server
                    // URL.
                    String chat_url = MyApplication.getServerUrl() +
                            String.format("/i_cloudmate/icstuweb?id=%s&live=%s&chat=1&type=p",
                                    MyApplication.getStudentId(), playLiveClass.getId());
                    intent.putExtra("chat_url", chat_url);
                    ctx.startActivity(intent);
                    break;
                case MSG_LIVE_CLASS_ERROR:
                    Toast.makeText(ctx, ctx.getString(R.string.live_not_start), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_LIVE_LIST_SUCCESS: {
                    // Replaces the list reference with the worker's new list and hands it to the
                    // adapter. The lock taken here is the handler's own monitor.
                    synchronized (this) {
                        mLiveList = (List<LiveClassInfo>) msg.obj;
                        liveListAdapter.refreshUi(mLiveList);
                    }
                    mIsRefresh = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                }
                case MSG_GET_LIVE_LIST_ERROR: {
                    Toast.makeText(ctx, ctx.getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
                    mIsRefresh = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                }
                // A token failure from either request shows a toast, starts MainActivity and
                // finishes the host activity; the refresh flag and spinner are left as they are.
                case MSG_TOKEN_INVALID: {
                    Toast.makeText(ctx, ctx.getString(R.string.token_invalid), Toast.LENGTH_SHORT).show();
                    Intent intent1 = new Intent(ctx, MainActivity.class);
                    ctx.startActivity(intent1);
                    ctx.finish();
                    break;
                }
                default:
                    break;
            }
        }
    };
}
