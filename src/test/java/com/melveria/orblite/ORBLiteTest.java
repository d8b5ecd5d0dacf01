/*
 * Robolectric tests of ORBLite's login form, each starting the activity through its full
 * lifecycle. The helpers start, text and latestAlert are also used by the other test classes to
 * build an activity, read a field and read the newest dialog's message. The tests check which
 * field gets focus with and without a description stored in SharedPreferences, and the info alert.
 * They also check that an empty field or a missing WiFi MAC stops a login before anything is sent,
 * and that an unreachable service returns to the form with an alert.
 */
package com.melveria.orblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The login form of ORBLite, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ORBLiteTest {

    static ORBLite start() {
        // setup runs the lifecycle through resume and makes the window visible, so layout and
        // focus are in place when the test reads them.
        return Robolectric.buildActivity(ORBLite.class).setup().get();
    }

    static String text(ORBLite activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    static String latestAlert() {
        // The latest dialog is the most recent one shown; with none shown this gives null instead
        // of throwing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startShowsLoginFormWithFocusOnDescriptionWhenNoneIsStored() {
        ORBLite activity = start();
        assertEquals(ORBLite.AppState.Login, activity.state);
        assertEquals("", text(activity, R.id.description));
        assertEquals("", text(activity, R.id.opid));
        assertEquals("", text(activity, R.id.password));
        assertTrue(activity.findViewById(R.id.description).isFocused());
    }

    @Test
    public void startFillsStoredDescriptionAndFocusesOpid() {
        // The description is stored before start because the form is expected to read it when it
        // starts; commit writes synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences(ORBModel.kPreferencesTag, 0).edit()
                .putString(ORBModel.kDescriptionKey, "Front desk").commit();
        ORBLite activity = start();
        assertEquals("Front desk", text(activity, R.id.description));
        assertEquals("", text(activity, R.id.opid));
        assertEquals("", text(activity, R.id.password));
        // With a stored description, focus moves on to opid.
        assertTrue(activity.findViewById(R.id.opid).isFocused());
    }

    @Test
    public void infoButtonExplainsTheDeviceDescription() {
        ORBLite activity = start();
        activity.findViewById(R.id.info).performClick();
        assertEquals("The device description is how this device will be listed on the ORB Mobile management page.  "
                + "If you are registering multiple devices, pick descriptions that will make it easy to tell them apart.",
                latestAlert());
    }

    @Test
    public void loginWithAnEmptyFieldAlertsAndSendsNothing() {
        // Only the description is left empty; one empty field is enough to block the login.
        ORBLite activity = start();
        ((EditText) activity.findViewById(R.id.opid)).setText("op1");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.login).performClick();
        assertEquals("Please enter a device description, opid and password to continue.", latestAlert());
        assertEquals(ORBLite.AppState.Login, activity.state);
        // Neither a request nor a user identifier in the model may exist after the refusal.
        assertNull(activity.request);
        assertNull(ORBModel.theModel().userIdentifier);
    }

    @Test
    public void loginWithoutTheServiceAlertsThatItCouldNotConnect() {
        // Runnable::run runs each task at once on the calling thread, so the request runs inside
        // the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ORBLite activity = start();
        // This class starts no service process, and the test expects the connect-failure alert.
        ORBSignInTest.logIn(activity, "op1", "secret");
        // Runs the task's result, posted to the main looper, so the alert is shown before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ORBLite.AppState.Login, activity.state);
        assertEquals("Could not connect to ORB.  Please check your internet connection and try again.", latestAlert());
    }

    @Test
    public void loginWithoutAWifiMacAlertsAndSendsNothing() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ORBLite activity = start();
        // A null MAC in the WiFi manager's connection info.
        ORBSignInTest.setMac(activity, null);
        ORBSignInTest.logIn(activity, "op1", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("To register ORB Mobile, WiFi must be turned on.  Please turn WiFi on before proceeding.  "
                + "(You will not prompted again to do this.)", latestAlert());
        // The WiFi alert comes before any request is made.
        assertNull(activity.request);
    }
}
