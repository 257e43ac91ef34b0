// Stand-in for Google Play Services' ads entry point (ad services are not rebuilt here): it
// initializes nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
   public static void initialize(Context context, String applicationId) {
   }
}
