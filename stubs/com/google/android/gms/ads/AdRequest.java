// Stand-in for Google Play Services' ad request (ad services are not rebuilt here): it holds nothing.
package com.google.android.gms.ads;

public class AdRequest {
   public static class Builder {
      public AdRequest build() {
         return new AdRequest();
      }
   }
}
