// Stand-in for Google Play Services' API client (Google's services are not rebuilt here): b is
// told of connections, c of failed ones.
package com.google.android.gms.common.api;

public abstract class e {
   public interface b {
   }

   public interface c {
   }
}
