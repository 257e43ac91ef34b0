// Stand-in for a Google Play Services client that the activity fetches on start (Google's
// services are not rebuilt here): it connects to nothing.
package com.google.android.gms.a;

import android.content.Context;

public class c {
   public static c a(Context context) {
      return new c();
   }
}
