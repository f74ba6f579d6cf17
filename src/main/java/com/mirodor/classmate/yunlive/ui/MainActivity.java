/*
 * Drives the student login screen. On creation it sets a Chinese or English locale from a
 * content-provider setting and requests storage, phone-state, audio and camera permissions. It
 * then resolves the server name and URL and loads saved or provider-supplied credentials before
 * building the form. The server address comes from provider strings copied into preferences, then
 * from preferences, then from a two-line config file; the user can also replace it by looking up a
 * server name over HTTP. Network work runs off the main thread, and its callbacks report back only
 * through mHandler messages, which show or dismiss the progress dialog, show error toasts, or open
 * HomeActivity.
 */
package com.mirodor.classmate.yunlive.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirodor.classmate.yunlive.R;
import com.mirodor.classmate.yunlive.common.CommonUtils;
import com.mirodor.classmate.yunlive.common.Constants;
import com.mirodor.classmate.yunlive.common.MyApplication;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    /**
     * Message codes for mHandler. Worker threads and OkHttp callbacks send these so that dialog,
     * toast and navigation work runs on the handler's thread.
     */
    private static final int MSG_SHOW_PROGRESS = 0;
    private static final int MSG_LOGIN_FAILED = 1;
    private static final int MSG_LOGIN_ERROR = 2;
    private static final int MSG_LOGIN_SUCCESS = 3;
    private static final int MSG_GET_SERVER_SUCCESS = 4;

    private EditText accountEt;
    private EditText passwordEt;
    private Button loginBtn;
    private String account;
    private String password;
    private ProgressDialog loginingPd;
    private ContentResolver contentResolver;

    private static final int REQUEST_PERMISSION_CODE = 100;
    private static final String[] needPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    private TextView serverTv;
    /**
     * The handler is created while the activity is constructed on the main thread, so its
     * no-argument constructor binds it to that looper. Every UI change triggered by a network
     * result passes through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    showDialog();
                    break;
                case MSG_LOGIN_FAILED:
                    dismissDialog();
                    bundle = msg.getData();
                    // The "info" string is the server's msg field, which doLogin packs into the
                    // message when resultCode is 0.
                    String info = bundle.getString("info");
                    Toast.makeText(MainActivity.this, info, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOGIN_ERROR:
                    dismissDialog();
                    Toast.makeText(MainActivity.this, getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOGIN_SUCCESS:
                    dismissDialog();
                    Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                    // After the activity starts, finish removes the login screen, so going back
                    // from HomeActivity does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                case MSG_GET_SERVER_SUCCESS:
                    // Refreshes the label after doInputServerName has stored a newly looked-up
                    // server name.
                    serverTv.setText(MyApplication.getServerName());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate...");

        // The locale is applied before initUi calls setContentView, so the layout and its strings
        // load in the chosen language.
        setLanguage();

        // The permission request is asynchronous, so initData runs at once either way. The
        // listener runs it again once every permission is granted.
        getPermissions();
        initData();
        initUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume...");
        // Checks again on every resume, for example after the user comes back from the system
        // settings screen.
        getPermissions();
    }

    private void getPermissions() {
        // Requests the whole set whenever any one of the four permissions is missing.
        if (!AndPermission.hasPermission(this, needPermissions)) {
            AndPermission.with(this).requestCode(REQUEST_PERMISSION_CODE).permission(needPermissions).send();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Hands the raw result to the library, which calls back into listener's onSucceed or
        // onFailed.
        AndPermission.onRequestPermissionsResult(requestCode, permissions, grantResults, listener);
    }

    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            if (requestCode == REQUEST_PERMISSION_CODE) {
                // initData runs again only when all four permissions are held, so the server
                // settings and stored credentials are reloaded after the grant. Any exception it
                // throws is printed and ignored.
                if (AndPermission.hasPermission(MainActivity.this, needPermissions)) {
                    Log.d(TAG, "request permission success.");
                    try {
                        initData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // If the user chose never to be asked again, a dialog leading to the app settings is
            // shown. Otherwise the request is sent again at once, so a user who keeps denying is
            // prompted repeatedly.
            if (AndPermission.hasAlwaysDeniedPermission(MainActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(MainActivity.this, REQUEST_PERMISSION_CODE)
                    .setTitle(getString(R.string.permission_title))
                    .setMessage(getString(R.string.permission_message))
                    .setPositiveButton(getString(R.string.permission_set))
                    .show();
            } else {
                getPermissions();
            }
        }
    };

    /**
     * 初始化数据
     */
    private void initData() {
        contentResolver = getContentResolver();
        // A non-empty provider value overwrites the stored preference. An empty result leaves the
        // earlier stored value in place.
        String serverName = queryCPByUri(
            Uri.parse("content://com.mirodor.classmate.eclass/string/server_name")).trim();
        if (!TextUtils.isEmpty(serverName)) {
            CommonUtils.putValue(this, "server_name", serverName);
        }
        String serverUrl = queryCPByUri(Uri.parse("content://com.mirodor.classmate.eclass/string/server_url")).trim();
        if (!TextUtils.isEmpty(serverUrl)) {
            CommonUtils.putValue(this, "server_url", serverUrl);
        }
        // Reads the values back from preferences, so a server saved on an earlier run is still
        // used when the provider supplies nothing now.
        serverName = CommonUtils.getValue(this, "server_name");
        serverUrl = CommonUtils.getValue(this, "server_url");
        if (!TextUtils.isEmpty(serverName) && !TextUtils.isEmpty(serverUrl)) {
            MyApplication.setServerName(serverName);
            MyApplication.setServerUrl(serverUrl);
        } else if (CommonUtils.fileExist(Constants.SERVER_CONFIG_PATH)) {//存在配置文件，读取配置文件的内容
            String content = CommonUtils.readContentFromFile(Constants.SERVER_CONFIG_PATH);
            if (content != null && !content.equals("")) {
                try {
                    String[] serverInfo = content.split("\n");
                    String wholeServerName = serverInfo[0];
                    String[] nameLine = wholeServerName.split("=");
                    MyApplication.setServerName(nameLine[1]);
                    String wholeServerUrl = serverInfo[1];
                    String[] urlLine = wholeServerUrl.split("=");
                    MyApplication.setServerUrl(urlLine[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Fills the account and password fields. initUi copies them into the text boxes only once,
        // so a later rerun from the permission listener does not update the form.
        getStudentInfo();
    }

    /**
     * 初始化界面
     */
    private void initUi() {
        setContentView(R.layout.activity_login);
        accountEt = (EditText)findViewById(R.id.et_al_account);
        passwordEt = (EditText)findViewById(R.id.et_al_password);
        loginBtn = (Button)findViewById(R.id.btn_al_login);
        serverTv = (TextView)findViewById(R.id.tv_al_server);
        serverTv.setText(MyApplication.getServerName());
        // The Done action on the password keyboard starts the login.
        passwordEt.setText(password);
        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doLogin();
                    return true;
                }
                return false;
            }
        });
        // The account text is set before the watcher is attached, so this prefill does not clear
        // the prefilled password.
        accountEt.setText(account);
        accountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the account clears the password, so a saved password is not kept for
                // a changed account.
                passwordEt.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        initProgressDialog();
        // Logs in automatically when saved credentials exist and the last session did not end with
        // a logout flag. doLogin sets that flag to false after each successful login.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && !CommonUtils.getBooleanValue(this, "isLogout")) {
            doLogin();
        }
    }

    /**
     * Click handler for the login button and the server row, chosen by view id. Other ids are
     * ignored.
     */
    public void doBtnAction(View view) {
        switch (view.getId()) {
            case R.id.btn_al_login:
                doLogin();
                break;
            case R.id.ll_al_server:
                doInputServerName();
                break;
        }
    }

    private void doInputServerName() {
        final EditText et = new EditText(this);
        // The dialog cannot be cancelled by back or an outside tap. Confirming with empty input
        // closes it without a lookup.
        new AlertDialog.Builder(this).setMessage(getString(R.string.server_title_info)).setCancelable(false).setView(et).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String input = et.getText().toString();
                if(!TextUtils.isEmpty(input))
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The server name is posted as the "name" form field to a fixed lookup
                        // address, with a 5-second connect timeout.
                        OkHttpClient mOkHttpClient = new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).build();
                        FormBody formBody =
                            new FormBody.Builder().add("name", input).build();
                        Request request = new Request.Builder().post(formBody).url(
                            "http://www.server-lookup.example/cloudmate/mobile/Common.action?getServer=").build();
                        Call call = mOkHttpClient.newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A failed lookup reuses the connection-error toast. dismissDialog
                                // does nothing here, because no progress dialog is showing.
                                mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String responseMsg = response.body().string();
                                    Log.d(TAG, "responseMsg:" + responseMsg);
                                    if (responseMsg == null) {
                                        mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                                    } else {
                                        try {
                                            JSONObject jsonObj = new JSONObject(responseMsg);
                                            int resultCode = jsonObj.getInt("errorCode");
                                            // errorCode 0 means the name was found. The name and
                                            // returned URL are saved both to preferences and to
                                            // MyApplication. Any other code, or a parse error,
                                            // sends no message, so the label and settings stay
                                            // unchanged.
                                            if (resultCode == 0) {
                                                String url = jsonObj.getString("url");
                                                CommonUtils.putValue(MainActivity.this, "server_name", input);
                                                CommonUtils.putValue(MainActivity.this, "server_url", url);
                                                MyApplication.setServerName(input);
                                                MyApplication.setServerUrl(url);
                                                Log.d(TAG, "login url:" + url);
                                                mHandler.sendEmptyMessage(MSG_GET_SERVER_SUCCESS);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // A non-2xx lookup response is closed and not reported to the
                                    // user.
                                    response.close();
                                }
                            }
                        });
                    }
                }).start();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * The dialog cannot be cancelled with back, so it stays up until a handler message dismisses
     * it.
     */
    private void initProgressDialog() {
        loginingPd = new ProgressDialog(this);
        // 设置进度条风格，风格为圆形，旋转的
        loginingPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置ProgressDialog的进度条是否不明确
        loginingPd.setIndeterminate(false);
        // 设置ProgressDialog提示信息
        loginingPd.setMessage(getString(R.string.logining_info));
        // 设置ProgressDialog的按回退键是否会自动取消
        loginingPd.setCancelable(false);
    }

    private void doLogin() {
        // Ignores a repeat click that CommonUtils treats as too fast, so two logins are not
        // started at once.
        if (CommonUtils.isFastDoubleClick03()) {
            return;
        }
        // The fields are read on the main thread into members that the worker thread then uses for
        // the form body.
        account = accountEt.getText().toString();
        password = passwordEt.getText().toString();
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread, so the progress dialog is shown through the
                    // handler instead of directly.
                    mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                    // The login address is the resolved server URL plus a fixed path, so a server
                    // must be known before this request can reach anything.
                    String url = MyApplication.getServerUrl() + "/i_cloudmate/mobile/StudentLogin.action?login=";
                    OkHttpClient mOkHttpClient = new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).build();
                    FormBody formBody =
                        new FormBody.Builder().add("account", account).add("pwd", password).build();
                    Request request = new Request.Builder().post(formBody).url(url).build();
                    Call call = mOkHttpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d(TAG, "login request onFailure");
                            mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                String responseMsg = response.body().string();
                                // The body carries the session token, so it is not logged
                                Log.d(TAG, "login response received");
                                if (responseMsg == null) {
                                    mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                                } else {
                                    try {
                                        JSONObject jsonObj = new JSONObject(responseMsg);
                                        int resultCode = jsonObj.getInt("resultCode");
                                        // resultCode 1 is success, 0 is a rejection with a
                                        // readable msg, and any other value is shown as a
                                        // connection error.
                                        if (resultCode == 1) {
                                            String tokenId = jsonObj.getString("tokenId");
                                            String userId = jsonObj.getString("userId");
                                            String userName = jsonObj.getString("userName");
                                            MyApplication.setStudentId(userId);
                                            MyApplication.setStudentName(userName);
                                            MyApplication.setTokenId(tokenId);

                                            // Saves the credentials and identity used by the
                                            // auto-login in initUi and by getStudentInfo on the
                                            // next launch.
                                            CommonUtils.putValue(MainActivity.this, "defaultAccount", account);
                                            CommonUtils.putValue(MainActivity.this, "defaultPassword", password);
                                            CommonUtils.putValue(MainActivity.this, "defaultUserId", userId);
                                            CommonUtils.putValue(MainActivity.this, "defaultUserName", userName);
                                            CommonUtils.putValue(MainActivity.this, "tokenId", tokenId);
                                            // Clearing the logout flag lets the next launch log in
                                            // automatically.
                                            CommonUtils.putBooleanValue(MainActivity.this, "isLogout", false);
                                            mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                                        } else if (resultCode == 0) {
                                            String info = jsonObj.getString("msg");
                                            Message msg = new Message();
                                            msg.what = MSG_LOGIN_FAILED;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("info", info);
                                            msg.setData(bundle);
                                            mHandler.sendMessage(msg);
                                        } else {
                                            mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                                        }
                                    } catch (Exception e) {
                                        // Malformed JSON or a missing key, such as tokenId on a
                                        // success code, ends in the generic error toast rather
                                        // than a crash.
                                        mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // On a non-2xx status, the body is released before the error is
                                // reported.
                                response.close();
                                mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                            }
                        }
                    });
                }
            }).start();
        } else {
            Toast.makeText(this, getString(R.string.account_or_password_is_null), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示登录进度框
     */
    private void showDialog() {
        if (loginingPd == null) {
            initProgressDialog();
        }
        // Showing a dialog for an activity that is finishing can fail, so the call is skipped
        // then. The isShowing check stops a second show while the dialog is already up.
        if (!loginingPd.isShowing() && !this.isFinishing()) {
            loginingPd.show();
        }
    }

    private void dismissDialog() {
        if (loginingPd != null && loginingPd.isShowing()) {
            loginingPd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before the activity's window goes away, so it is not left attached to
        // a destroyed activity.
        dismissDialog();
        super.onDestroy();
    }

    /**
     * Starts from the saved credentials, then uses the provider's login name, password and user id
     * only when all three are non-empty and the id differs from the saved one. For example, saved
     * id "7" and provider id "9" switch to the provider's account, while an id match keeps the
     * saved values.
     */
    private void getStudentInfo() {
        account = CommonUtils.getValue(this, "defaultAccount");
        password = CommonUtils.getValue(this, "defaultPassword");
        String userId = CommonUtils.getValue(this, "defaultUserId");

        String name = queryCPByUri(Uri.parse("content://com.mirodor.classmate.eclass/string/login_name"));
        String pword = queryCPByUri(Uri.parse("content://com.mirodor.classmate.eclass/string/login_password"));
        String uid = queryCPByUri(Uri.parse("content://com.mirodor.classmate.eclass/string/user_id"));
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pword) && !TextUtils.isEmpty(uid)) {
            if (!uid.equals(userId)) {
                account = name;
                password = pword;
                userId = uid;
            }
        }
        // The student id is set even when neither source had one, so it may be empty or null.
        MyApplication.setStudentId(userId);
    }

    /**
     * Returns column 2 of the last row of the query result. It returns an empty string when the
     * cursor is null or has no rows.
     */
    private String queryCPByUri(Uri uri) {
        String result = "";
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The value column may hold a password, so only the key columns are logged
                Log.d(TAG, cursor.getString(0) + "," + cursor.getString(1));
                result = cursor.getString(2);
            }
            cursor.close();
        }
        return result;
    }

    private void setLanguage() {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();

        // 0 means the provider gave no language. Otherwise the value comes from column 2 of the
        // last row.
        int language = 0;
        Uri uri = Uri.parse("content://com.mirodor.classmate.eclass/int/language");
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Log.d(TAG, cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2));
                language = cursor.getInt(2);
            }
            cursor.close();
        }
        if (language == 0) {
            // With no stored setting, the device country chooses the language: "CN" gives 1 and
            // anything else gives 2.
            language = config.locale.getCountry().equals("CN") ? 1 : 2;
        }
        // Only 2 selects English; any other value, such as 1 or 3, selects simplified Chinese. For
        // example, no provider row on a device set to "US" gives 2 and so English.
        if (language == 2) {
            config.locale = Locale.ENGLISH;
        } else {
            config.locale = Locale.CHINA;
        }
        // Applies the changed locale to this activity's Resources, so resources loaded from then
        // on use that language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
