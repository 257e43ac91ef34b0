/*
 * Robolectric test of b's measuring and layout: empty, its measured size must be its AdSize;
 * holding one child, that child must sit centred.
 */
package com.google.android.gms.ads.d;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTest {
	private static final int ANY = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

	@Test
	public void centresItsChildOrTakesTheAdSize() {
		b view = new b(RuntimeEnvironment.getApplication());
		view.setAdSize(new AdSize(320, 50));
		// AdSize multiplies by display density, so 320 by 50 pixels here needs a density of 1.
		view.measure(ANY, ANY);
		assertEquals(320, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());

		View child = new View(RuntimeEnvironment.getApplication());
		view.addView(child, new ViewGroup.LayoutParams(300, 40));
		view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), ANY);
		view.layout(0, 0, 320, 60);
		// 10 both ways is the centring offset: (320 - 300) / 2 across and (60 - 40) / 2 down,
		// within the bounds given to layout.
		assertEquals(10, child.getLeft());
		assertEquals(10, child.getTop());
		assertEquals(300, child.getWidth());
	}
}
