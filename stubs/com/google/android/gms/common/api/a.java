// Stand-in for Google Play Services' API description (Google's services are not rebuilt here):
// b builds an API's client, f.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.as;

public final class a {
   public abstract static class b {
      public abstract f a(Context context, Looper looper, as settings, Object options, e.b callbacks, e.c listener);
   }

   public interface f {
   }
}
