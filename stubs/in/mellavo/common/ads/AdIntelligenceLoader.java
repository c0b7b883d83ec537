/*
 * Stand-in for the ad module's in.mellavo.common.ads.AdIntelligenceLoader: ads are not loaded here.
 */
package in.mellavo.common.ads;

import android.app.Activity;

public class AdIntelligenceLoader {
    public static void loadAdIntelligence(Activity activity) {
    }
}
