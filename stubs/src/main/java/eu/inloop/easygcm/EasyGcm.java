// Stand-in for the EasyGcm push library (eu.inloop:easygcm, not served by any registry), written from the app's calls; there is no push service here.
package eu.inloop.easygcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class EasyGcm {

    private static final String TOKEN_KEY = "EASYGCM_REGISTRATION_ID";
    private static final String SENDER_ID = "local-sender";

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString(TOKEN_KEY, "");
        if (token.isEmpty()) {
            token = "local:" + UUID.randomUUID();
            prefs.edit().putString(TOKEN_KEY, token).apply();
        }
        return token;
    }

    public static String getGcmSenderId(Context context) {
        return SENDER_ID;
    }
}
