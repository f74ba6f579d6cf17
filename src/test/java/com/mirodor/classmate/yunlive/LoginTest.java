/*
 * Robolectric tests of the login screen against the local LessonServer. They cover a successful
 * login saving the user, choosing a server by name through a lookup routed by the JVM's HTTP proxy
 * settings, and the toast for a refused, empty, unreachable or malformed login. The proxy
 * properties are cleared after each test so later connections go direct.
 */
package com.mirodor.classmate.yunlive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.mirodor.classmate.yunlive.common.CommonUtils;
import com.mirodor.classmate.yunlive.common.MyApplication;
import com.mirodor.classmate.yunlive.ui.HomeActivity;
import com.mirodor.classmate.yunlive.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in and choose a server by its name, against the lesson server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LessonServerTestBase {

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void loginOpensHomeAndSavesTheUser() throws Exception {
        awaitStarted(logIn("student1", "secret1"), HomeActivity.class);

        // Student id and name for student1 come from the sample data; the token is saved under
        // tokenId, and the entered password under defaultPassword.
        assertEquals("12", MyApplication.getStudentId());
        assertEquals("Li Lei", MyApplication.getStudentName());
        assertEquals(MyApplication.getTokenId(), CommonUtils.getValue(app, "tokenId"));
        assertEquals("secret1", CommonUtils.getValue(app, "defaultPassword"));
    }

    @Test
    public void serverChosenByNameIsShownSavedAndUsed() throws Exception {
        // The lookup host written in MainActivity reaches the stand-in through the JVM's proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Points the proxy at LessonServer's port, so the lookup request reaches it whatever host
        // it names.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Removed so the url checked below can only come from the lookup.
        CommonUtils.removeKey(app, "server_url");
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView serverTv = (TextView) login.findViewById(R.id.tv_al_server);

        // Opens the server-name dialog, whose view is an EditText.
        login.findViewById(R.id.ll_al_server).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("yx200");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The label changes only after the lookup reply has been handled.
        await(() -> "yx200".equals(serverTv.getText().toString()));
        assertEquals("yx200", CommonUtils.getValue(app, "server_name"));
        // After the lookup, both the saved preference and MyApplication hold LessonServer's url.
        assertEquals(server.getUrl(), CommonUtils.getValue(app, "server_url"));
        assertEquals(server.getUrl(), MyApplication.getServerUrl());
    }

    @Test
    public void refusedEmptyAndUnreachableLoginsAreToasted() throws Exception {
        MainActivity login = logIn("student1", "wrong");
        // Awaited because the refusal comes with the server's reply.
        await(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));

        // The empty-password toast is checked without waiting, because it is shown before any
        // request.
        logIn("student1", "");
        assertEquals(login.getString(R.string.account_or_password_is_null), ShadowToast.getTextOfLatestToast());

        // With LessonServer stopped the connection fails and connect_error is shown.
        server.stop();
        logIn("student1", "secret1");
        await(() -> login.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));

        // An error status, an unknown result code and a body that is no JSON show connect_error too
        for (String url : new String[] {replying(500, ""), replying(200, "{\"resultCode\":2}"), replying(200, "busy")}) {
            CommonUtils.putValue(app, "server_url", url);
            // Clears the earlier identical toast, so the await can only pass on this round's
            // toast.
            ShadowToast.reset();
            // Each logIn first waits 310 ms, so the throttle lets every round through.
            logIn("student1", "secret1");
            await(() -> login.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
