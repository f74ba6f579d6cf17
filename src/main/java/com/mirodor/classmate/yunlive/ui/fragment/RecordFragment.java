/*
 * Shows the student's recorded classes in a pull-to-refresh list and opens a tapped recording in
 * PLMediaPlayerActivity. The fetch follows the same path as the live list: a new thread enqueues
 * an OkHttp POST, and the callback parses the JSON into a fresh list. mHandler then swaps that
 * list into the adapter on the main thread and clears the spinner and mIsRefresh. Unlike live
 * classes, a tap opens the player at once with the recording URL and no server round trip. A
 * token-invalid errorCode sends the user to MainActivity and finishes the host activity.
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
import com.mirodor.classmate.yunlive.common.MyApplication;
import com.mirodor.classmate.yunlive.common.RecordClassInfo;
import com.mirodor.classmate.yunlive.ui.HomeActivity;
import com.mirodor.classmate.yunlive.ui.MainActivity;
import com.mirodor.classmate.yunlive.ui.PLMediaPlayerActivity;
import com.mirodor.classmate.yunlive.ui.adapter.RecordListAdapter;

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

public class RecordFragment extends Fragment {
    private static final String TAG = "RecordFragment";
    private View layout;
    private HomeActivity parentActivity;
    private ContentResolver contentResolver;
    private Activity ctx;

    /**
     * An errorCode value that the response parser routes to MSG_TOKEN_INVALID.
     */
    private static final int TOKEN_INVALID = 10005;

    private ListView recordListLv;
    private RecordListAdapter recordListAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;    // 下拉刷新
    /**
     * Set on each row tap from the row's tag and read in the same call to build the intent.
     */
    private RecordClassInfo playRecordClass;

    /**
     * Only the swipe listener sets this true. The handler clears it on success or error, and the
     * empty-reply runnable clears it too. While it is true, onResume, refresh and swipes start no
     * fetch.
     */
    private boolean mIsRefresh = false;

    // 录播课程列表
    private List<RecordClassInfo> mRecordList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView...");
        // The view is inflated once and reused. Later calls detach it from its old parent, because
        // a view that still has a parent cannot be attached to a new container.
        if (layout == null) {
            ctx = getActivity();
            parentActivity = (HomeActivity) getActivity();
            // 绑定布局文件
            layout = ctx.getLayoutInflater().inflate(R.layout.fragment_record, null);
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
        // Each resume reloads the list unless a swipe-started fetch is pending; this path leaves
        // mIsRefresh unchanged.
        if (!mIsRefresh) {
            mSwipeRefreshLayout.setRefreshing(true);
            getClassRecordList();
        }
    }

    /**
     * Reload entry point for callers outside this fragment, mirroring onResume.
     */
    public void refresh() {
        if (!mIsRefresh) {
            mSwipeRefreshLayout.setRefreshing(true);
            getClassRecordList();
        }
    }
    private void initView() {
        // 初始化课表视图
        recordListLv = (ListView) layout.findViewById(R.id.lv_fr_recordlist);
        // 初始化下拉刷新布局
        mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.srl_fr_record);
        // 初始化课表视图适配器
        mRecordList = new ArrayList<RecordClassInfo>();
        // The adapter keeps its own copy, which refreshUi replaces on the main thread.
        recordListAdapter = new RecordListAdapter(ctx, mRecordList);
        // 放到控件里面去哦
        if (recordListLv == null)
            Log.d(TAG, "record list null");
        recordListLv.setAdapter(recordListAdapter);

        recordListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The recording object comes from the row's tag keyed by R.id.tv_vilr_startTime,
                // which the adapter must set. The intent carries getRecUrl as path with
                // liveStreaming false.
                playRecordClass = (RecordClassInfo) view.getTag(R.id.tv_vilr_startTime);
                Intent intent = new Intent(ctx, PLMediaPlayerActivity.class);
                intent.putExtra("path", playRecordClass.getRecUrl());
                intent.putExtra("liveStreaming", false);
                ctx.startActivity(intent);
            }
        });

        //设置下拉刷新监听
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag is set after the fetch starts, but the result comes back as a message
                // on this same main thread, so it cannot be cleared before this line.
                if (!mIsRefresh) {
                    refreshRecordList();
                    mIsRefresh = true;
                }
            }
        });
    }

    private void refreshRecordList() {
        // The list's monitor is held only while the worker thread starts.
        synchronized (mRecordList) {
            getClassRecordList();
        }
    }

    /**
     * Same flow as the live fetch, but the form sends only the user id and token, with no mode
     * field.
     */
    private void getClassRecordList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = MyApplication.getServerUrl() + "/i_cloudmate/liverec?stugetrec=";
                OkHttpClient okHttpclient = new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).build();
                RequestBody requestBody = new FormBody.Builder().add("userId", MyApplication.getStudentId()).add("tokenId", MyApplication.getTokenId()).build();
                Request request = new Request.Builder().post(requestBody).url(url).build();
                okHttpclient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures, including the 5-second connect timeout, show the
                        // connect-error toast and reset the refresh state.
                        mHandler.sendEmptyMessage(MSG_GET_RECORD_LIST_ERROR);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String liveRecList = response.body().string();
                        Log.d(TAG, "record list:" + liveRecList);
                        // An empty body resets the spinner and flag in a posted runnable rather
                        // than through a message code.
                        if (TextUtils.isEmpty(liveRecList)) {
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
                            JSONObject jsonObject = new JSONObject(liveRecList);
                            // Filled on this worker thread and handed to the main thread, which
                            // alone replaces mRecordList with it and redraws.
                            List<RecordClassInfo> list = new ArrayList<RecordClassInfo>();
                            // Code 0 fills and sends the list, TOKEN_INVALID routes to
                            // MainActivity, and any other code shows the connect-error toast. A
                            // missing errorCode throws into the catch.
                            int resultCode = jsonObject.getInt("errorCode");
                            if (resultCode == 0) {
                                // A missing field throws partway through the loop, which drops
                                // the partly filled list and sends the error message.
                                JSONArray jsonArray = jsonObject.getJSONArray("recList");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject classObj = jsonArray.getJSONObject(i);
                                    int id = classObj.getInt("recId");
                                    int liveId = classObj.getInt("liveId");
                                    String className = classObj.getString("name");
                                    int status = classObj.getInt("status");
                                    String userName = classObj.getString("userName");
                                    String url = classObj.getString("url");
                                    // The cast applies before the division, so duration is
                                    // narrowed to int and then divided by 60 with truncation. For
                                    // example, 3725 gives 62 and 59 gives 0.
                                    int length = (int) classObj.getLong("duration") / 60;
                                    int startTime = classObj.getInt("startTime");
                                    int endTime = classObj.getInt("endTime");
                                    String clsName = classObj.getString("clsName");

                                    RecordClassInfo recordClassInfo = new RecordClassInfo(id, liveId, className, status, userName, url, length, startTime, endTime, clsName);
                                    list.add(recordClassInfo);
                                }
                            } else if (resultCode == TOKEN_INVALID) {    // TOKEN无效
                                mHandler.sendEmptyMessage(MSG_TOKEN_INVALID);
                                return;
                            } else {
                                mHandler.sendEmptyMessage(MSG_GET_RECORD_LIST_ERROR);
                                return;
                            }

                            // Reached only for errorCode 0. An empty recList sends an empty list,
                            // which clears the rows on screen.
                            mHandler.obtainMessage(MSG_GET_RECORD_LIST_SUCCESS, list).sendToTarget();
                        } catch (Exception e) {
                            mHandler.sendEmptyMessage(MSG_GET_RECORD_LIST_ERROR);
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * These are the what codes that the fetch callback sends to mHandler.
     */
    private final int MSG_LIVE_CLASS_ERROR = 2;
    private final int MSG_UPDATE_UI = 3;
    private final int MSG_GET_RECORD_LIST_SUCCESS = 4;
    private final int MSG_GET_RECORD_LIST_ERROR = 5;
    private final int MSG_TOKEN_INVALID = 6;

    /**
     * Built with the no-argument constructor during fragment construction, so it runs on that
     * thread's looper, normally the main thread, where the Toasts and view calls below are
     * allowed.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LIVE_CLASS_ERROR:
                    Toast.makeText(ctx, ctx.getString(R.string.live_not_start), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_RECORD_LIST_SUCCESS: {
                    // Replaces the list reference with the worker's list and hands it to the
                    // adapter. The lock taken here is the handler's own monitor.
                    synchronized (this) {
                        mRecordList = (List<RecordClassInfo>) msg.obj;
                        recordListAdapter.refreshUi(mRecordList);
                    }
                    mIsRefresh = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                }
                case MSG_GET_RECORD_LIST_ERROR: {
                    Toast.makeText(ctx, ctx.getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
                    mIsRefresh = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                }
                // Shows a toast, starts MainActivity and finishes the host activity, leaving the
                // refresh flag and spinner as they are.
                case MSG_TOKEN_INVALID: {
                    Toast.makeText(ctx, ctx.getString(R.string.token_invalid), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ctx, MainActivity.class);
                    ctx.startActivity(intent);
                    ctx.finish();
                    break;
                }
                default:
                    break;
            }
        }
    };
}
