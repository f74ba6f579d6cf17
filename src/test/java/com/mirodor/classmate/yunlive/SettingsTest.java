/*
 * Checks where the app takes its server, account and language from. The class app's values are
 * served by a content provider stub registered before each test. The tests show that a class app
 * value wins over the app's saved settings, and that a saved setting wins over the server config
 * file. They also show that a class app account different from the saved one logs in by itself,
 * and that a language code overrides the system locale.
 */
package com.mirodor.classmate.yunlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import classapp.ClassAppSettingsProvider;

import com.mirodor.classmate.yunlive.common.CommonUtils;
import com.mirodor.classmate.yunlive.common.Constants;
import com.mirodor.classmate.yunlive.common.MyApplication;
import com.mirodor.classmate.yunlive.ui.HomeActivity;
import com.mirodor.classmate.yunlive.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Server, account and language from the class app's settings provider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends LessonServerTestBase {

    /**
     * A fresh provider instance is registered for every test, so values put in by one test never
     * reach another.
     */
    @Before
    public void registerClassApp() {
        Robolectric.setupContentProvider(ClassAppSettingsProvider.class, ClassAppSettingsProvider.AUTHORITY);
    }

    /**
     * The value is stored as a string, so the int language code 1 is sent as "1". The uri path is
     * TYPE/NAME, for example string/server_url.
     */
    private void putClassAppValue(String typeAndName, Object value) {
        ContentValues values = new ContentValues();
        values.put("value", String.valueOf(value));
        app.getContentResolver().insert(Uri.parse("content://" + ClassAppSettingsProvider.AUTHORITY + "/" + typeAndName), values);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void serverComesFromClassAppThenSavedSettingsThenConfigFile() throws Exception {
        // Step one: only the class app has a server, and the login screen shows it. The value is
        // also copied into the saved settings.
        putClassAppValue("string/server_name", "yx300");
        putClassAppValue("string/server_url", "http://yx300.lessons.example");
        assertEquals("yx300", text(startLogin(), R.id.tv_al_server));
        assertEquals("http://yx300.lessons.example", MyApplication.getServerUrl());
        assertEquals("yx300", CommonUtils.getValue(app, "server_name"));
        assertEquals("http://yx300.lessons.example", CommonUtils.getValue(app, "server_url"));

        // Registering again installs a new, empty provider. The class app no longer answers, so
        // the saved yx200 settings must be used.
        registerClassApp();
        CommonUtils.putValue(app, "server_name", "yx200");
        CommonUtils.putValue(app, "server_url", server.getUrl());
        assertEquals("yx200", text(startLogin(), R.id.tv_al_server));
        assertEquals(server.getUrl(), MyApplication.getServerUrl());

        // Once the saved name is removed, the app falls back to the config file's name= and url=
        // lines, giving yx500 with the test server's URL.
        CommonUtils.removeKey(app, "server_name");
        File config = new File(Constants.SERVER_CONFIG_PATH);
        // The config path's folders may not exist in the test file system.
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("name=yx500\nurl=" + server.getUrl()).getBytes(StandardCharsets.UTF_8));
        assertEquals("yx500", text(startLogin(), R.id.tv_al_server));
        assertEquals(server.getUrl(), MyApplication.getServerUrl());
    }

    @Test
    public void classAppAccountOfAnotherUserLogsInByItself() throws Exception {
        CommonUtils.putValue(app, "defaultAccount", "student1");
        CommonUtils.putValue(app, "defaultPassword", "secret1");
        CommonUtils.putValue(app, "defaultUserId", "12");
        // The class app names student2 with id 13 while the saved default is student1 with id 12.
        // The class app account is the one logged in, and the name comes back from the server.
        putClassAppValue("string/login_name", "student2");
        putClassAppValue("string/login_password", "secret2");
        putClassAppValue("string/user_id", "13");

        awaitStarted(startLogin(), HomeActivity.class);
        assertEquals("13", MyApplication.getStudentId());
        assertEquals("Han Meimei", MyApplication.getStudentName());
    }

    @Test
    public void savedAccountLogsInByItselfButNotAfterLogout() throws Exception {
        CommonUtils.putValue(app, "defaultAccount", "student1");
        CommonUtils.putValue(app, "defaultPassword", "secret1");
        awaitStarted(startLogin(), HomeActivity.class);

        // The logout flag stops the saved account from logging in by itself.
        CommonUtils.putBooleanValue(app, "isLogout", true);
        MainActivity login = startLogin();
        // This gives any background login a chance to finish and post its result before the main
        // looper runs. Without the wait, a late start of HomeActivity could go unseen.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Every started intent is drained. Those with no component are implicit permission
        // requests, so no screen such as HomeActivity was opened.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent()); // permission requests only
        }
        // After logout the saved account is still filled into the form.
        assertEquals("student1", text(login, R.id.et_al_account));
    }

    /**
     * The login button text is read before the login completes. The home screen is then built from
     * the intent the login started, so both screens are checked under the same language setting.
     */
    private void assertScreensShow(String login, String liveTab) throws Exception {
        MainActivity main = logIn("student1", "secret1");
        assertEquals(login, text(main, R.id.btn_al_login));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, awaitStarted(main, HomeActivity.class)).setup().get();
        assertEquals(liveTab, text(home, R.id.tv_live_list));
    }

    @Test
    public void languageOneIsChinese() throws Exception {
        // With no locale qualifier, language 1 still gives the Chinese labels.
        putClassAppValue("int/language", 1);
        assertScreensShow("登录", "直播");
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void languageTwoIsEnglish() throws Exception {
        // Language 2 gives English even on a zh-rCN system.
        putClassAppValue("int/language", 2);
        assertScreensShow("Log in", "Live");
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void noLanguageFollowsAChineseSystem() throws Exception {
        assertScreensShow("登录", "直播");
    }

    /**
     * With no class app language, the system locale decides. zh-rCN gives Chinese and zh-rTW gives
     * English.
     */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void noLanguageOutsideChinaIsEnglish() throws Exception {
        assertScreensShow("Log in", "Live");
    }
}
