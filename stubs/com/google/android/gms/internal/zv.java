// Stand-in for Google Play Services' base of local binder objects (Google's services are not
// rebuilt here): the object is its own binder.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class zv extends Binder implements IInterface {
   public IBinder asBinder() {
      return this;
   }
}
