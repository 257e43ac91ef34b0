/*
 * Requires that m's a, given the application, the main looper, a fresh as and nulls for the
 * options and both callbacks, returns an xl.
 */
package com.google.android.gms.c;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.common.internal.as;
import com.google.android.gms.internal.xl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MTest {
	@Test
	public void buildsTheClient() {
		assertTrue(new m().a(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), new as(), null, null, null) instanceof xl);
	}
}
