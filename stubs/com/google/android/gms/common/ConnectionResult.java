// Stand-in for Google Play services' connection result.
package com.google.android.gms.common;

public class ConnectionResult {
}
