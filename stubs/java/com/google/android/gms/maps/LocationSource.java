// Stand-in for Google Maps' LocationSource (com.google.android.gms.maps), not available here: only its listener is used.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
