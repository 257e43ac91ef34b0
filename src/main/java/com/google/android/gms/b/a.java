/*
 * Binder interface for a wrapped object, with a stub whose static a() turns an IBinder into this
 * interface: null gives null, a same-process object under the descriptor is cast and returned, and
 * anything else is wrapped in proxy b.
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.zv;

public interface a extends IInterface {
   class a_2 extends zv implements a {
      public a_2() {
         attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
      }

      public static a a(IBinder binder) {
         a result = null;
         if(binder != null) {
            IInterface local = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if(local instanceof a) {
               result = (a)local;
            } else {
               result = new b(binder);
            }
         }

         return result;
      }
   }
}
