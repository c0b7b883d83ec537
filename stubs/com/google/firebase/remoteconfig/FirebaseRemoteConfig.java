/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): there is no
 * config server here; settings and defaults go to the log under the tag "Firebase".
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i("Firebase", "remote config minimum fetch interval " + settings.getMinimumFetchIntervalInSeconds() + " s");
    }

    public void setDefaultsAsync(Map<String, Object> defaults) {
        Log.i("Firebase", "remote config defaults " + defaults);
    }
}
