// Stand-in for Google Play Services' client settings (Google's services are not rebuilt here).
package com.google.android.gms.common.internal;

public class as {
}
