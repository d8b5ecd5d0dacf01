/*
 * Robolectric tests of ORBLite's browser screen call the WebView's client callbacks through
 * ShadowWebView themselves, so each test decides when a link is followed, a page starts or a page
 * finishes. openBrowser feeds a parsed Passed reply into the activity, expects HOME to load, then
 * finishes that page so the state becomes Browser; most tests begin from there. The helpers share
 * nothing but the activity, Robolectric's latest dialog and the main looper. So answerLogout must
 * follow the pressBack that opened the dialog, and openMenu idles the looper before it reads the
 * panel. The tests cover link handling, progress, the timeout URL, the two menu variants, the back
 * key, resuming and recreation.
 */
package com.melveria.orblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The browser screen of a logged-in ORBLite; the tests play the renderer's part. */
@RunWith(RobolectricTestRunner.class)
public class ORBBrowserTest {
    /**
     * The reply's URL field, which ends in sid=, with its SessionID 42 appended; openBrowser
     * requires this to be the first page the WebView loads.
     */
    static final String HOME = "https://h/home?sid=42";
    /**
     * Sent as the reply's TimeoutURL; the timeout test expects a link or a finished page that
     * starts with it, in either letter case, to send the app back to login.
     */
    static final String TIMEOUT = "https://h/timeout";
    /**
     * The window feature id of the options menu panel, used both to read the panel and to perform
     * its items.
     */
    static final int OPTIONS = Window.FEATURE_OPTIONS_PANEL;

    /** A passed reply handed to the activity as makeRequestTask hands it, then its page finishes. */
    static void openBrowser(ORBLite activity) {
        // The reply is set straight into the request field and uses the compact form (empty
        // separator), so no network task runs.
        activity.request = ORBRequestTest.read(ORBRequestTest.reply("<Status>Passed</Status><URL>https://h/home?sid=</URL>"
                + "<TimeoutURL>" + TIMEOUT + "</TimeoutURL><SessionID>42</SessionID>", ""));
        activity.requestDidFinish();
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        // The state is checked only after the page finishes; the resume test likewise expects the
        // loading view to stay until onPageFinished.
        finish(activity, HOME);
        assertEquals(ORBLite.AppState.Browser, activity.state);
    }

    static ShadowWebView web(ORBLite activity) {
        // The shadow records the last loaded URL, the clients the activity registered, and the
        // back, forward and reload calls.
        return shadowOf(activity.browseController.webView);
    }

    static void finish(ORBLite activity, String url) {
        WebView view = activity.browseController.webView;
        // Calls the client the activity registered, as the renderer would when a page ends.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** Logs in with the request held back, so the loading screen stays. */
    static ORBLite loading(ActivityController<ORBLite> controller) {
        // The executor drops the task, so the login request never runs and never finishes, and the
        // activity stays in Loading for as long as the test needs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ORBSignInTest.logIn(controller.get(), "op1", "secret");
        assertEquals(ORBLite.AppState.Loading, controller.get().state);
        return controller.get();
    }

    static void pressBack(ORBLite activity) {
        // Only ACTION_DOWN is sent; the tests expect that alone to go back or to open the logout
        // dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void answerLogout(int button) {
        // getLatestDialog gives the most recently shown dialog, so this is only meaningful right
        // after the back press that opened it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to logout from ORB?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs whatever the button click posted to the main looper before the caller checks the
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the options menu as the menu key does; returns the titles in the window's open panel. */
    static List<String> openMenu(ORBLite activity) {
        activity.openOptionsMenu();
        // Lets work posted by the menu opening run before the panel is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getPanelState is not public on the window, so reflection calls it; true makes a panel
        // state if none exists yet, and its isOpen and menu fields show what the user would see.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, OPTIONS), ClassParameter.from(boolean.class, true));
        // A panel that did not open counts as an empty list, which is how the login screen yields
        // an empty menu.
        Menu menu = ReflectionHelpers.getField(panel, "isOpen") ? ReflectionHelpers.getField(panel, "menu") : null;
        List<String> titles = new ArrayList<>();
        // Titles come back in menu order; with a null menu the loop never runs.
        for (int i = 0; menu != null && i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void linksLoadInTheWebViewAndProgressFollowsThePage() {
        ORBLite activity = ORBLiteTest.start();
        openBrowser(activity);
        WebView view = activity.browseController.webView;
        // A true return means the client handled the link itself; the test expects it to load the
        // link into the same WebView.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, "https://h/page2"));
        assertEquals("https://h/page2", web(activity).getLastLoadedUrl());

        // The WebView reports 45 on a 0 to 100 scale, while the window's progress bar runs from 0
        // to 10000, so 45 becomes 4500.
        web(activity).getWebChromeClient().onProgressChanged(view, 45);
        // The title-bar progress bar has only a framework id, so it is looked up by name in the
        // android package.
        ProgressBar bar = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("progress_horizontal", "id", "android"));
        assertEquals(4500, bar.getProgress());
    }

    @Test
    public void timeoutLinkInAnyCaseOrPageFinishedThereReturnsToLogin() {
        ORBLite activity = ORBLiteTest.start();
        // One URL is exact and one is upper-cased in both path and query name; both must return to
        // Login, so the match has to ignore case.
        for (String url : new String[] {TIMEOUT + "?ReturnURL=%2fhome", TIMEOUT.toUpperCase() + "?RETURNURL=%2fhome"}) {
            // Each round starts over with openBrowser because the round before it left the app at
            // Login.
            openBrowser(activity);
            WebView view = activity.browseController.webView;
            web(activity).getWebViewClient().shouldOverrideUrlLoading(view, url);
            assertEquals(ORBLite.AppState.Login, activity.state);
            // The last load is still HOME, so the timeout URL is never loaded into the WebView.
            assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        }
        openBrowser(activity);
        // A page that finishes at the timeout URL, without passing through
        // shouldOverrideUrlLoading, must also return to the login form.
        finish(activity, TIMEOUT + "?ReturnURL=%2fhome");
        assertEquals(ORBLite.AppState.Login, activity.state);
        assertSame(activity.loginController.view, ORBSignInTest.content(activity));
    }

    @Test
    public void menuShowsOnlyOnTheBrowserAndItsItemsDoTheirPart() {
        ORBLite activity = ORBLiteTest.start();
        // On the login screen no menu opens.
        assertEquals(List.of(), openMenu(activity));
        openBrowser(activity);
        ShadowWebView web = web(activity);
        // Two history entries let the WebView go back, so back navigates instead of asking to log
        // out.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory("https://h/page2");
        pressBack(activity);
        assertEquals(1, web.getGoBackInvocations());

        // No page is loading here, so the first item is Refresh; the loading test expects Stop in
        // its place.
        assertEquals(List.of("Refresh", "Forward", "Logout"), openMenu(activity));
        // performPanelIdentifierAction fires an item by id as a tap would; it needs an opened
        // panel, which is why the menu is reopened before each later action.
        activity.getWindow().performPanelIdentifierAction(OPTIONS, R.id.refresh_button, 0);
        assertEquals(1, web.getReloadInvocations());
        activity.openOptionsMenu();
        activity.getWindow().performPanelIdentifierAction(OPTIONS, R.id.forward_button, 0);
        assertEquals(1, web.getGoForwardInvocations());
        activity.openOptionsMenu();
        // Logout from the menu takes no confirmation, unlike the back key.
        activity.getWindow().performPanelIdentifierAction(OPTIONS, R.id.logout_button, 0);
        assertEquals(ORBLite.AppState.Login, activity.state);
    }

    @Test
    public void menuWhileAPageLoadsOffersStop() {
        ORBLite activity = ORBLiteTest.start();
        openBrowser(activity);
        WebView view = activity.browseController.webView;
        // A started page that has not finished puts the menu into its loading form.
        web(activity).getWebViewClient().onPageStarted(view, "https://h/page2", null);
        assertEquals(List.of("Stop", "Forward", "Logout"), openMenu(activity));
        // True means the activity handled the Stop item.
        assertTrue(activity.getWindow().performPanelIdentifierAction(OPTIONS, R.id.stop_button, 0));
        activity.openOptionsMenu();
        // The loading menu's Logout has its own id, logout_button2, separate from logout_button.
        activity.getWindow().performPanelIdentifierAction(OPTIONS, R.id.logout_button2, 0);
        assertEquals(ORBLite.AppState.Login, activity.state);
    }

    @Test
    public void backAtTheStartOfHistoryOrWhileLoadingAsksToLogOut() {
        ORBLite activity = ORBLiteTest.start();
        openBrowser(activity);
        // The history is empty here, so back asks to log out instead of navigating.
        pressBack(activity);
        answerLogout(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ORBLite.AppState.Browser, activity.state);
        pressBack(activity);
        answerLogout(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ORBLite.AppState.Login, activity.state);

        // A second activity held in Loading by the dropped request, to show that back asks there
        // too.
        ORBLite waiting = loading(Robolectric.buildActivity(ORBLite.class).setup());
        pressBack(waiting);
        answerLogout(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves the pending login in Loading.
        assertEquals(ORBLite.AppState.Loading, waiting.state);
        pressBack(waiting);
        answerLogout(DialogInterface.BUTTON_POSITIVE);
        // Confirming shows the login form's view as the content.
        assertSame(waiting.loginController.view, ORBSignInTest.content(waiting));
    }

    @Test
    public void resumingTheBrowserShowsLoadingAndReloadsTheLastPage() {
        ActivityController<ORBLite> controller = Robolectric.buildActivity(ORBLite.class).setup();
        ORBLite activity = controller.get();
        openBrowser(activity);
        finish(activity, "https://h/page2");
        // A full pause, stop, restart and resume cycle on the same instance.
        controller.pause().stop().restart().resume();
        // After resuming, the loading view covers the screen until the reloaded page finishes.
        assertSame(activity.loadingView, ORBSignInTest.content(activity));
        // The page reloaded is the last one finished, not HOME.
        assertEquals("https://h/page2", web(activity).getLastLoadedUrl());
        finish(activity, "https://h/page2");
        assertSame(activity.browseController.view, ORBSignInTest.content(activity));
    }

    @Test
    public void rotationBringsBackTheSameScreen() {
        ActivityController<ORBLite> controller = Robolectric.buildActivity(ORBLite.class).setup();
        ((EditText) controller.get().findViewById(R.id.opid)).setText("op1");
        controller.recreate();
        assertEquals("op1", ORBLiteTest.text(controller.get(), R.id.opid));

        openBrowser(controller.get());
        // recreate makes a new activity instance, so controller.get() is read again after it.
        controller.recreate();
        ORBLite rotated = controller.get();
        // The new instance loads HOME again and shows the loading view until that page finishes.
        assertEquals(HOME, web(rotated).getLastLoadedUrl());
        finish(rotated, HOME);
        assertSame(rotated.browseController.view, ORBSignInTest.content(rotated));

        ActivityController<ORBLite> waiting = Robolectric.buildActivity(ORBLite.class).setup();
        // The executor override from loading() still holds, so the recreated activity's login
        // stays pending too.
        loading(waiting);
        waiting.recreate();
        assertSame(waiting.get().loadingView, ORBSignInTest.content(waiting.get()));
        pressBack(waiting.get());
        answerLogout(DialogInterface.BUTTON_POSITIVE);
        assertSame(waiting.get().loginController.view, ORBSignInTest.content(waiting.get()));
    }
}
