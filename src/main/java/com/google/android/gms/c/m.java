/*
 * Client builder whose a() builds and returns a new xl from the context, looper, settings and the
 * two callback objects.
 */
package com.google.android.gms.c;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.as;
import com.google.android.gms.internal.xl;

final class m extends com.google.android.gms.common.api.a.b {
   @Override
   public final com.google.android.gms.common.api.a.f a(Context context, Looper looper, as settings, Object options, com.google.android.gms.common.api.e.b callbacks, com.google.android.gms.common.api.e.c listener) {
      return new xl(context, looper, settings, callbacks, listener);
   }
}
