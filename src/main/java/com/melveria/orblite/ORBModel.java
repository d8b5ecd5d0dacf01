package com.melveria.orblite;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Process-wide singleton in a static field, reached only through synchronized static methods;
 * theModel() returns null until initTheModelWithContext or a setter has run. It holds the login
 * and session values shared by the activity, login controller and request. It also keeps the
 * device description, the registration flag and a cached Wi-Fi MAC in the private
 * SharedPreferences file kPreferencesTag. After a configuration change, ORBLite keeps the same
 * instance and only swaps its context.
 */
public class ORBModel {
    private static ORBModel theModel = null;
    /**
     * Used for preferences, settings and system services, and cast by makeRequestTask to reach the
     * current activity.
     */
    public Context context;
    public String userIdentifier;
    public String userPassword;
    public String currentBrowserUrl;
    public String sessionId;
    public String baseUrl;
    /**
     * Overwritten with the server's TimeoutURL after each successful login.
     */
    public String timeoutUrl = "!@#!@$!@#%$ v$@#!$@!";
    public boolean userIsAuthenticated = false;
    static final String kPreferencesTag = "ORBPersistantData";
    static final String kMacKey = "ORBWifiMac";
    static final String kDescriptionKey = "ORBDeviceDescription";
    static final String kRegistrationStateKey = "ORBDeviceRegistrationState";
    
    public ORBModel(Context c) {
        context = c;
    }
   
    public static synchronized void setTheModelWithContext(ORBModel m, Context c) {
        theModel = m;
        // m must be non-null; setting context on a null model throws NullPointerException.
        theModel.context = c;
    }
    
    public static synchronized void initTheModelWithContext(Context c) {
        theModel = new ORBModel(c);
    }
    
    public static synchronized void setTheModel(ORBModel m) {
        theModel = m;
    }
    
    public static synchronized ORBModel theModel() {
        return theModel;
    }
    
    /**
     * Builds "android" + ANDROID_ID + "-" + MAC without colons; ANDROID_ID "abc" with MAC
     * "00:11:22:33:44:55" gives "androidabc-001122334455". A missing ANDROID_ID becomes "0". The
     * MAC is cached after the first success, so later calls skip Wi-Fi entirely.
     */
    public String deviceIdentifier() {
        
        String telId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (telId == null) telId = "0";
        
        SharedPreferences persistantData = context.getSharedPreferences(kPreferencesTag, Context.MODE_PRIVATE);
        String wiId = persistantData.getString(kMacKey, null);
        if (wiId == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi off, it is switched on only long enough to read the MAC, then switched
            // off again.
            if (!wifiManager.isWifiEnabled()) {
                Log.e("Wifi Mac:", " "+wifiManager.getConnectionInfo().getMacAddress());
                wifiManager.setWifiEnabled(true);
                wiId = wifiManager.getConnectionInfo().getMacAddress();
                Log.e("Wifi Mac:", " "+wifiManager.getConnectionInfo().getMacAddress());
                wifiManager.setWifiEnabled(false);
                Log.e("Wifi Mac:", " "+wifiManager.getConnectionInfo().getMacAddress());
            } else {
                wiId = wifiManager.getConnectionInfo().getMacAddress();
            }
            if (wiId == null || wiId.equals("0")) {
                // Nothing is cached on failure, so the next call tries Wi-Fi again.
                return null;
            }
            wiId = wiId.replace(":", "");
            SharedPreferences.Editor editor = persistantData.edit();
            editor.putString(kMacKey, wiId);
            editor.commit();
        }
        
        String uid = "android"+telId+"-"+wiId;

        Log.e("AndroidID:",uid);
        return uid;
    }
    
    public String deviceDescription() {
        SharedPreferences persistantData = context.getSharedPreferences(kPreferencesTag, Context.MODE_PRIVATE);
        // Null until the login screen has saved a description.
        String descript = persistantData.getString(kDescriptionKey, null);
        return descript;
    }

    public void setDeviceDescription(String descript) {
        SharedPreferences persistantData = context.getSharedPreferences(kPreferencesTag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = persistantData.edit();
        editor.putString(kDescriptionKey, descript);
        editor.commit();
    }

    public boolean deviceIsRegistered() {
        SharedPreferences persistantData = context.getSharedPreferences(kPreferencesTag, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install sends a registration request.
        boolean isRegistered = persistantData.getBoolean(kRegistrationStateKey, false);        
        return isRegistered;
    }
    
    public void setDeviceIsRegistered(boolean reg) {
        SharedPreferences persistantData = context.getSharedPreferences(kPreferencesTag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = persistantData.edit();
        editor.putBoolean(kRegistrationStateKey, reg);
        editor.commit();        
    }
}
