// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), not available here: the stand-in client never fails to connect.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
