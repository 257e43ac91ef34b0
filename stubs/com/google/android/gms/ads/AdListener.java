// Stand-in for Google Play Services' ad listener (ad services are not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener {
}
