// Stand-in for Google Maps' com.google.android.gms.maps.MapView: a plain view that carries a
// GoogleMap stand-in and takes its taps (it draws no tiles).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in map keeps no state across recreation: nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Hands the map over on the main thread once the caller's current work is done. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Nothing to resume: no tiles load. */
    public void onResume() {
    }
}
