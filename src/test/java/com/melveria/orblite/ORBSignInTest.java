/*
 * Runs the login end to end. @BeforeClass launches stubs/AuthService.java in a child JVM, and a
 * daemon thread queues every line that process prints; each test then polls, with a timeout, the
 * line the service prints for each login and compares it with what the app sent. Per @Before,
 * tasks run in place, so a click sends the request at once and idling the main looper delivers the
 * result. The helpers set the WiFi MAC, fill and submit the form, and read the shown content view;
 * ORBLiteTest and ORBBrowserTest use them too. The queue is static and shared by all tests, so
 * each test polls exactly the lines its own logins produce.
 */
package com.melveria.orblite;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/** Logging in from ORBLite against the stand-in in stubs/, which this class starts and stops. */
@RunWith(RobolectricTestRunner.class)
public class ORBSignInTest {
    /**
     * Kept so stopStub can end the process.
     */
    static Process stub;
    /**
     * Filled by the reader thread and drained by polls in the tests; it lives for the whole class.
     */
    static final BlockingQueue<String> stubLines = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startStub() throws Exception {
        // java given a .java file compiles and runs it from source; the path is relative, so the
        // test JVM must run from the project root. Merging stderr makes a startup error the first
        // line, which then shows in the assertion message.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AuthService.java")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                // readLine gives null at end of stream; an exception when the process is destroyed
                // also ends the loop.
                for (String line; (line = out.readLine()) != null; ) stubLines.add(line);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the test JVM alive once the tests end.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 60 seconds; the service prints its "listening" line only after server.start,
        // so seeing it means it is accepting connections.
        String first = stubLines.poll(60, SECONDS);
        assertTrue("stand-in did not start: " + first, first != null && first.startsWith("AuthService listening"));
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        // Waiting for the exit keeps the process from outliving the class.
        stub.waitFor();
    }

    @Before
    public void runTasksInPlace() {
        // Tests may override this again, as the pending-login test does.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void setMac(ORBLite activity, String mac) {
        // WifiInfo has no public constructor, so the shadow makes one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        // The activity is expected to read the MAC from this connection info.
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static void logIn(ORBLite activity, String opid, String password) {
        ((EditText) activity.findViewById(R.id.description)).setText("Front desk");
        ((EditText) activity.findViewById(R.id.opid)).setText(opid);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The description is always "Front desk"; the click submits whatever the three fields
        // hold.
        activity.findViewById(R.id.login).performClick();
    }

    static View content(ORBLite activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void passedLoginOpensTheBrowserAndLaterRequestsAreNoRegistration() throws Exception {
        // The expected DeviceID is "android", then ANDROID_ID "abc", a dash, and the MAC without
        // colons: 00:11:22:33:44:55 gives androidabc-001122334455.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        ORBLite activity = ORBLiteTest.start();
        setMac(activity, "00:11:22:33:44:55");
        logIn(activity, "op1", "secret");
        // The request has already run, but its result waits on the main looper, so the loading
        // view is still shown.
        assertSame(activity.loadingView, content(activity));

        shadowOf(Looper.getMainLooper()).idle();
        // The first login from this device asks to register.
        assertEquals("OPID=op1 DeviceID=androidabc-001122334455 IsRegistration=true DeviceDescription=Front desk -> Passed",
                stubLines.poll(10, SECONDS));
        WebView web = activity.browseController.webView;
        String url = shadowOf(web).getLastLoadedUrl();
        // The session id is a UUID in text form: 32 hex digits plus 4 dashes make 36 characters.
        assertTrue(url, url.matches("https://auth\\.service\\.example/mobile/home\\.aspx\\?sid=[0-9a-f-]{36}"));
        assertTrue(ORBModel.theModel().deviceIsRegistered());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(ORBLite.AppState.Browser, activity.state);
        assertSame(activity.browseController.view, content(activity));

        // Started anew, the app sends the cached MAC and no longer asks to register.
        ORBLite again = ORBLiteTest.start();
        // A new MAC is set, but the expected DeviceID keeps the first one and registration is no
        // longer asked.
        setMac(again, "66:77:88:99:aa:bb");
        logIn(again, "op1", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OPID=op1 DeviceID=androidabc-001122334455 IsRegistration=false DeviceDescription=Front desk -> Passed",
                stubLines.poll(10, SECONDS));
    }

    @Test
    public void wrongPasswordReturnsToTheLoginFormWithTheServiceMessage() throws Exception {
        ORBLite activity = ORBLiteTest.start();
        logIn(activity, "op1", "wrong");
        shadowOf(Looper.getMainLooper()).idle();
        // The service logs the login as Failed.
        assertTrue(stubLines.poll(10, SECONDS).endsWith("-> Failed"));
        assertEquals(ORBLite.AppState.Login, activity.state);
        assertSame(activity.loginController.view, content(activity));
        // Both opid and password are expected to be cleared after a failed login.
        assertEquals("", ORBLiteTest.text(activity, R.id.opid));
        assertEquals("", ORBLiteTest.text(activity, R.id.password));
        assertEquals("The OPID or password is incorrect.", ORBLiteTest.latestAlert());
    }

    @Test
    public void aPendingLoginReachesTheRotatedScreenAndIsDroppedAfterLogout() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Tasks are collected instead of run, so the test picks when each login reaches the
        // service; remove(0) runs them in the order they were made.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ORBLite> controller = Robolectric.buildActivity(ORBLite.class).setup();
        logIn(controller.get(), "op1", "secret");
        // The activity is recreated while its login is still pending.
        controller.recreate();
        // The first activity's request runs only now; its result must reach the recreated instance
        // that controller.get() returns.
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stubLines.poll(10, SECONDS).endsWith("-> Passed"));
        assertTrue(shadowOf(controller.get().browseController.webView).getLastLoadedUrl().contains("?sid="));

        ORBLite activity = ORBLiteTest.start();
        // This activity's login is the next held task.
        logIn(activity, "op1", "secret");
        ORBBrowserTest.pressBack(activity);
        // Logout is confirmed before the held login runs.
        ORBBrowserTest.answerLogout(DialogInterface.BUTTON_POSITIVE);
        // The login still reaches the service, which passes it, but the app must drop the answer:
        // the user is not authenticated and no page is loaded.
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ORBModel.theModel().userIsAuthenticated);
        assertNull(shadowOf(activity.browseController.webView).getLastLoadedUrl());
    }
}
