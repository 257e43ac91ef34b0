// Stand-in for Google Play Services' ad view (ad services are not rebuilt here): an empty view
// that the layout inflates; it loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
   /**
    * Unlike Google's AdView, this reads no ad attributes.
    */
   public AdView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void loadAd(AdRequest request) {
   }

   /** Destroys the ad view. */
   public void destroy() {
   }
}
