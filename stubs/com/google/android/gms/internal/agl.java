// Stand-in for Google Play Services' ad view state behind com.google.android.gms.ads.d.b (ad
// services are not rebuilt here): it holds the listener, sizes and unit id it is given.
package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class agl {
   private AdListener listener;
   private AdSize[] sizes;
   private String adUnitId;

   public final void a(AdListener listener) {
      this.listener = listener;
   }

   public final void a(AdSize[] sizes) {
      this.sizes = sizes;
   }

   public final void a(String adUnitId) {
      this.adUnitId = adUnitId;
   }

   public final AdListener b() {
      return listener;
   }

   /** The first size set, or null. */
   public final AdSize c() {
      return sizes == null ? null : sizes[0];
   }

   public final String e() {
      return adUnitId;
   }
}
