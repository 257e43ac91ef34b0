// Stand-in for a Google Play Services API client that com.google.android.gms.c.m builds (Google's
// services are not rebuilt here): it connects to nothing.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.internal.as;

public class xl implements a.f {
   public xl(Context context, Looper looper, as settings, e.b callbacks, e.c listener) {
   }
}
