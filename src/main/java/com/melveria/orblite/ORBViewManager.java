package com.melveria.orblite;

/**
 * Callbacks the activity implements so controllers can report login and session events to it.
 */
public interface ORBViewManager {
    void browserSessionDidStart();
    void internetConnectionFailed();
    void requestDidFinish();
    void webserviceRequestShouldStart();
    void logoutDidOccur();
}
