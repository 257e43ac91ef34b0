/*
 * Requires of a.a_2.a that null gives null, an a_2 comes back as itself, and any other Binder
 * comes back wrapped in a b whose asBinder returns that Binder.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ATest {
	@Test
	public void wrapsABinderAsTheLocalObjectOrAProxy() {
		assertNull(a.a_2.a(null));
		a.a_2 local = new a.a_2();
		assertSame(local, a.a_2.a(local));
		Binder foreign = new Binder();
		a proxy = a.a_2.a(foreign);
		assertTrue(proxy instanceof b);
		assertSame(foreign, proxy.asBinder());
	}
}
