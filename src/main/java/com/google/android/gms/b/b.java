/*
 * Proxy for a remote binder, registered under the same descriptor a_2 checks.
 */
package com.google.android.gms.b;

import android.os.IBinder;

import com.google.android.gms.internal.zu;

public final class b extends zu implements a {
   b(IBinder binder) {
      super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
   }
}
