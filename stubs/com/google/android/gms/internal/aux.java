// Stand-in for a Google Play Services marker annotation (Google's services are not rebuilt here).
package com.google.android.gms.internal;

public @interface aux {
}
