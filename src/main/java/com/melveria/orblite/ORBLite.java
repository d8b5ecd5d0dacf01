/*
 * Runs a three-screen login flow (Login, Loading, Browser) by swapping the activity's content view
 * between the views of ORBLoginController, a loading layout and ORBWebController. The login
 * controller calls webserviceRequestShouldStart, which shows Loading and starts makeRequestTask;
 * that task runs ORBRequest.initiate off the UI thread and hands the result to requestDidFinish.
 * On success the session values are written into the ORBModel singleton and the browser controller
 * reloads; on failure the user returns to Login with an alert. Across a configuration change,
 * SavedState carries the screen, the model and the pending task into the rebuilt activity.
 */
package com.melveria.orblite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class ORBLite extends Activity implements ORBViewManager {
    
    /**
     * Names the screen on display; the state field drives menu visibility, the back key and
     * onResume.
     */
    public enum AppState { Browser , Loading, Login };
    
    /**
     * Kept across a configuration change by onRetainNonConfigurationInstance, so the rebuilt
     * activity reuses the same model and screen, and can still cancel a pending login.
     */
    public class SavedState { public AppState state; public ORBModel model; public AsyncTask<String, Void, String> loginTask; }
    
    /**
     * Filled in by makeRequestTask and read by requestDidFinish, so it stays null until the first
     * login attempt finishes.
     */
    public ORBRequest request;
    ORBWebController browseController;
    ORBLoginController loginController;
    View loadingView;
    AppState state;
    /**
     * Most recent login task, kept so the logout dialog can cancel it and carried through
     * SavedState.
     */
    AsyncTask<String, Void, String> loginTask;
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        SavedState s = new SavedState();
        // The model comes from the singleton; onCreate passes it to setTheModelWithContext, which
        // points its context at the new activity.
        s.state = state;
        s.model = ORBModel.theModel();
        s.loginTask = loginTask;
        return s;
    }
    
    /**
     * Rebuilds the controllers after a configuration change, because the old ones hold views of
     * the destroyed activity.
     */
    public void resumeViewState(AppState s) {
        Log.v("ORB", "resumeViewState");
        // In Loading, no request is restarted: the retained task's onPostExecute finds this new
        // activity through the model's context.
        state = s;
        switch(s) {
            case Browser:
                browseController = new ORBWebController(this);
                setContentView(browseController.view);
                browseController.testReload();
                break;
            case Loading:
                browseController = new ORBWebController(this);
                loadingView =  ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, null);
                setContentView(loadingView);
                break;
            case Login:
                browseController = new ORBWebController(this);
                loginController = new ORBLoginController(this);
                // The new login controller inflates its layout twice: refreshView copies the
                // constructor's field text into a fresh layout and replaces view, so
                // setContentView must come after it.
                loginController.refreshView();
                setContentView(loginController.view);
                break;
        }
    }
    
    /**
     * Unlike resumeViewState, Browser here reuses the existing browseController, so one must
     * already exist; the Login branch or resumeViewState always creates it.
     */
    public void setViewState(AppState s) {
        state = s;
        switch(s) {
            case Browser:
                setContentView(browseController.view);
                browseController.view.invalidate();
                break;
            case Loading:
                loadingView =  ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, null);
                setContentView(loadingView);
                loadingView.invalidate();
                break;
            case Login:
                loginController = new ORBLoginController(this);
                // reloadContent fills the saved description and clears opid and password, so no
                // earlier credentials are shown on return to Login.
                loginController.reloadContent();
                setContentView(loginController.view);   
                loginController.view.invalidate();
                
                // A fresh browser controller replaces the old one, so the next session does not
                // reuse the previous web view.
                browseController = new ORBWebController(this);
                break;
        }        
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
        // requestFeature has to be called before any setContentView, which is why it comes before
        // the view state is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        // Null on a fresh launch; non-null only when rebuilt after a configuration change.
        SavedState s = (SavedState)getLastNonConfigurationInstance();
        if (s == null) {
            // The model must exist before setViewState(Login), because reloadContent reads the
            // description through ORBModel.theModel().
            ORBModel.initTheModelWithContext(this);
            loginController = new ORBLoginController(this);
            setViewState(AppState.Login);
        } else {
            // Pointing the retained model at this activity is what lets a pending makeRequestTask
            // deliver its result here, not to the destroyed instance.
            ORBModel.setTheModelWithContext(s.model, this);
            loginTask = s.loginTask;
            resumeViewState(s.state);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // An authenticated user returning to Browser sees the loading screen while testReload
        // runs; browserSessionDidStart switches back to Browser.
        if (ORBModel.theModel().userIsAuthenticated && (state == AppState.Browser)) {
            setViewState(AppState.Loading);
            browseController.testReload();
        }
    }    

  //* ORBViewManager implementation
    public void browserSessionDidStart() {
        setViewState(AppState.Browser);
    }
    
    public void internetConnectionFailed() {
         
    }    
    
    /**
     * Reached from makeRequestTask.onPostExecute on the UI thread. On success didFinishParsing has
     * already turned a missing sessionId into "", so the URL never ends in "null": base "X/" with
     * no session id gives "X/". Setting the registered flag makes later postString calls send
     * IsRegistration false.
     */
    public void requestDidFinish() {
        if (request.isSuccess) {
            ORBModel.theModel().timeoutUrl = request.timeoutUrl;
            ORBModel.theModel().setDeviceIsRegistered(true);
            ORBModel.theModel().userIsAuthenticated = true;
            ORBModel.theModel().currentBrowserUrl = request.baseUrl+request.sessionId;
            browseController.testReload();
        } else {
            // logoutDidOccur clears the authenticated flag and shows Login before the alert is
            // raised over it; the message is never empty because didFinishParsing fills in a
            // default.
            logoutDidOccur();
            showAlertWithText(request.message);
        }
    }
    public void webserviceRequestShouldStart() {
        setViewState(AppState.Loading);
        // deviceIdentifier returns null when no Wi-Fi MAC can be read; the screen then stays on
        // Loading under the alert, and the back key offers logout.
        String deviceId = ORBModel.theModel().deviceIdentifier();
        if (deviceId != null) {
            // The three null arguments reach doInBackground, which ignores them.
            loginTask = new makeRequestTask().execute(null,null,null);
        } else {
            showAlertWithText("To register ORB Mobile, WiFi must be turned on.  Please turn WiFi on before proceeding.  (You will not prompted again to do this.)");
        }
        
    }

    /**
     * request is assigned on the background thread and read in onPostExecute on the UI thread. The
     * result goes to the model's context, which is the rebuilt activity after a configuration change.
     */
    private class makeRequestTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            // initiate does network I/O, so the request is built and run here on the background
            // thread.
            request = new ORBRequest(ORBLite.this);
            request.initiate();
            return null;
        } 
        protected void onPostExecute(String result) {
            // Resolved through the model rather than ORBLite.this, so the result reaches whichever
            // activity is current after a rotation.
            ORBLite current = (ORBLite)ORBModel.theModel().context;
            current.request = request;
            current.requestDidFinish();
        } 
    }        
    
    public boolean onPrepareOptionsMenu(android.view.Menu menu)  {
        // Returning false outside Browser keeps the options menu hidden on the Login and Loading
        // screens.
        return (state == AppState.Browser);
    }
    public boolean onMenuOpened(int featureId, android.view.Menu menu) {
        return (state == AppState.Browser);
    }
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        switch(state) {
            case Browser:
                MenuInflater inflater = getMenuInflater();
                // The menu variant depends on whether the page is loading at the moment the menu
                // is created.
                if (browseController.isLoading()) {
                    inflater.inflate(R.menu.browser_menu2, menu);
                } else {
                    inflater.inflate(R.menu.browser_menu, menu);
                }
                return true;
            default:
                return false;
        } 
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh_button:
                browseController.webView.reload();
                return true;
            // Each menu variant has its own IDs for the same actions, so both IDs map to one case.
            case R.id.forward_button:
            case R.id.forward_button2:
                if (browseController.webView.canGoForward()) {
                    browseController.webView.goForward();
                }
                return true;
            case R.id.stop_button:
                browseController.webView.stopLoading();
                return true;
            case R.id.logout_button:
            case R.id.logout_button2:
                // Menu logout stops the page and shows Login but leaves userIsAuthenticated and
                // loginTask as they are.
                browseController.stopLoading();
                setViewState(AppState.Login);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Clearing the flag stops onResume from reloading the browser while Login is shown.
     */
    public void logoutDidOccur() {
        ORBModel.theModel().userIsAuthenticated = false;
        setViewState(AppState.Login);
    }
    
    /**
     * In Browser, back walks the web history and asks about logout only when none is left; Loading
     * always asks; Login falls through to the default handling.
     */
    public boolean onKeyDown(int key, KeyEvent kev) {
        if (key == KeyEvent.KEYCODE_BACK) {
            if (state == AppState.Browser) {
                if (browseController.canGoBack()) {
                    browseController.goBack();
                } else {
                    showLogoutAlert();
                }
                return true;
            } else if (state == AppState.Loading) {
                showLogoutAlert();
                return true;
            }
        }
        return super.onKeyDown(key, kev);
    }
    
    public void showLogoutAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must choose. Yes cancels a pending login,
        // stops loading and returns to login.
        builder.setMessage("Are you sure you want to logout from ORB?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // With cancel(true), AsyncTask skips onPostExecute, so a late reply cannot
                       // pull the user back out of Login.
                       if (loginTask != null) loginTask.cancel(true);
                       browseController.stopLoading();
                       setViewState(AppState.Login);
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public void showAlertWithText(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
               .setCancelable(false)
               .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
}
