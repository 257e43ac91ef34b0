/*
 * ViewGroup that holds a single child and sizes itself to that child, or to the configured ad size
 * when no visible child exists. The listener, ad size and unit id are read and written through the
 * held a, and setAdSize wraps the single size in a one-element array before handing it over.
 */
package com.google.android.gms.ads.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.agl;
import com.google.android.gms.internal.aux;
import com.google.android.gms.internal.jw;

@aux
public final class b extends ViewGroup {
   private agl a;

   public final AdListener getAdListener() {
      return this.a.b();
   }

   public final AdSize getAdSize() {
      return this.a.c();
   }

   public final String getAdUnitId() {
      return this.a.e();
   }

   protected b(Context context) {
      super(context);
      this.a = new agl();
   }

   /**
    * Centres the first child inside this view's own bounds. A gone child is not laid out.
    * Example: a width of 320 and a child of 300 give a left edge of 10.
    */
   protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      View child = this.getChildAt(0);
      if(child != null && child.getVisibility() != View.GONE) {
         int childWidth = child.getMeasuredWidth();
         int childHeight = child.getMeasuredHeight();
         // Integer division; a child larger than the view gets a negative edge, e.g. a child 340
         // wide in a view 320 wide gives a left edge of -10.
         int childLeft = (right - left - childWidth) / 2;
         int childTop = (bottom - top - childHeight) / 2;
         child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
      }
   }

   /**
    * Measures the first child with the parent's specs when it is visible. Otherwise the ad size in
    * pixels is used, or 0 by 0 when the size is null or reading it throws NullPointerException.
    */
   protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      View child = this.getChildAt(0);
      int width;
      int height;
      if(child != null && child.getVisibility() != View.GONE) {
         this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
         width = child.getMeasuredWidth();
         height = child.getMeasuredHeight();
      } else {
         width = 0;
         height = 0;

         AdSize adSize;
         try {
            adSize = this.getAdSize();
         } catch (NullPointerException e) {
            jw.b("Unable to retrieve ad size.", e);
            adSize = null;
         }

         if(adSize != null) {
            Context context = this.getContext();
            width = adSize.getWidthInPixels(context);
            height = adSize.getHeightInPixels(context);
         }
      }

      // The suggested minimum wins over smaller content, then resolveSize fits the result to the
      // spec; under an exact spec of 400 the measured size is 400 whatever the content needs.
      int minWidth = Math.max(width, this.getSuggestedMinimumWidth());
      int minHeight = Math.max(height, this.getSuggestedMinimumHeight());
      this.setMeasuredDimension(resolveSize(minWidth, widthMeasureSpec),
            resolveSize(minHeight, heightMeasureSpec));
   }

   public final void setAdListener(AdListener listener) {
      this.a.a(listener);
   }

   public final void setAdSize(AdSize adSize) {
      this.a.a(new AdSize[]{adSize});
   }

   public final void setAdUnitId(String adUnitId) {
      this.a.a(adUnitId);
   }
}
