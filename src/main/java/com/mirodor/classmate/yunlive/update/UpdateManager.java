/*
 * Checks for a newer build. checkUpdateInfo starts a thread that posts an empty form to the
 * server's version URL with OkHttp. The callback runs on an OkHttp thread: it parses the JSON
 * reply, compares versionCode with the installed package's, and sends the result to mHandler. The
 * handler runs on the thread that built this object and either shows the update dialog or, when
 * mShowLatest is set, a "no new version" toast. Confirming the dialog opens the reply's url with
 * ACTION_VIEW.
 */
package com.mirodor.classmate.yunlive.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.mirodor.classmate.yunlive.R;
import com.mirodor.classmate.yunlive.common.MyApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Asks the server for the newest versionCode and offers its download when it is newer than this
 * app's. Failures stay silent.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";

    /**
     * Message codes passed from the OkHttp callback to mHandler: a newer version carries its
     * download url in obj, and an older or equal version carries nothing.
     */
    private static final int MSG_NEW_VERSION = 1;
    private static final int MSG_NO_NEW_VERSION = 2;

    private Context mContext;
    // 没有新版本时是否提示
    private boolean mShowLatest;

    /**
     * The no-argument Handler binds to the looper of the thread that creates this UpdateManager.
     * That thread must therefore have a looper, normally the main one, and the dialog and toast
     * then run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEW_VERSION:
                    showUpdateDialog((String) msg.obj);
                    break;
                case MSG_NO_NEW_VERSION:
                    if (mShowLatest) {
                        Toast.makeText(mContext, mContext.getString(R.string.no_new_version), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public UpdateManager(Context context, boolean showLatest) {
        this.mContext = context;
        this.mShowLatest = showLatest;
    }

    /**
     * Each call starts a new thread and builds a new client; there is no cancel, so the callback
     * may still use mContext after the caller has gone.
     */
    public void checkUpdateInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server URL is read from MyApplication each time a check starts, so a server
                // change applies to the next check.
                String url = MyApplication.getServerUrl() + "/i_cloudmate/mobile/Common.action?getVersion=";
                // Only the connect timeout is shortened to 5 seconds; read and write keep OkHttp's
                // defaults.
                OkHttpClient okHttpclient = new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).build();
                Request request = new Request.Builder().post(new FormBody.Builder().build()).url(url).build();
                // enqueue is itself asynchronous, so the started thread only builds the request
                // and ends.
                okHttpclient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "version request onFailure");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reads the whole body as a string; an IOException here propagates out of
                        // onResponse to OkHttp.
                        String version = response.body().string();
                        Log.d(TAG, "version:" + version);
                        try {
                            JSONObject jsonObject = new JSONObject(version);
                            // A non-zero errorCode ends the check with no message. A reply that
                            // isn't JSON, or lacks a field, throws JSONException and is caught
                            // below.
                            if (jsonObject.getInt("errorCode") != 0) {
                                return;
                            }
                            int versionCode = mContext.getPackageManager()
                                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
                            // Example: a server versionCode of 2 against an installed 1 sends
                            // MSG_NEW_VERSION with the url. A server value of 1 or less sends
                            // MSG_NO_NEW_VERSION.
                            if (jsonObject.getInt("versionCode") > versionCode) {
                                mHandler.obtainMessage(MSG_NEW_VERSION, jsonObject.getString("url")).sendToTarget();
                            } else {
                                mHandler.sendEmptyMessage(MSG_NO_NEW_VERSION);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the handler's thread. The cancel button has a null listener, so it only dismisses
     * the dialog.
     */
    private void showUpdateDialog(final String url) {
        new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.update_title))
                .setMessage(mContext.getString(R.string.update_message))
                .setPositiveButton(mContext.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the view action on the started activity's context; whichever app
                        // handles the parsed URI receives it.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).create().show();
    }
}
