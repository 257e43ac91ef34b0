// Stand-in for Google Play Services' ads logger (ad services are not rebuilt here): it writes to
// Android's log.
package com.google.android.gms.internal;

import android.util.Log;

public final class jw {
   public static void b(String message, Throwable error) {
      Log.w("Ads", message, error);
   }
}
