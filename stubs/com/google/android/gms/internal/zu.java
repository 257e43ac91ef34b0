// Stand-in for Google Play Services' base of binder proxies (Google's services are not rebuilt
// here): it keeps the remote binder.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class zu implements IInterface {
   private final IBinder remote;

   protected zu(IBinder remote, String descriptor) {
      this.remote = remote;
   }

   public IBinder asBinder() {
      return remote;
   }
}
