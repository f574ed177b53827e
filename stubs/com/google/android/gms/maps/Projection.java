// Stand-in for Google Maps' com.google.android.gms.maps.Projection: screen pixels <-> latitude
// and longitude for one camera and view size, in Web Mercator (the world is 256 dp wide at zoom
// 0 and doubles with each zoom level; the camera target sits at the centre of the padded view).
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final float MAX_ZOOM = 21;
    private static final double TILE_DP = 256;
    private static final double MAX_LATITUDE = 85.0511;

    private final double world, targetX, targetY, centreX, centreY;
    private final int width, height;

    Projection(LatLng target, float zoom, float density, int width, int height, int[] padding) {
        world = TILE_DP * density * Math.pow(2, zoom);
        targetX = x(target.longitude);
        targetY = y(target.latitude);
        centreX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        centreY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        this.width = width;
        this.height = height;
    }

    /** Mercator x of a longitude, 0..1 across the world. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Mercator y of a latitude, 0 (north) .. 1 (south). */
    static double y(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    /** The zoom at which bounds just fit width x height pixels. */
    static float zoomToFit(LatLngBounds bounds, int width, int height, float density) {
        double dx = x(bounds.northeast.longitude) - x(bounds.southwest.longitude);
        double dy = y(bounds.southwest.latitude) - y(bounds.northeast.latitude);
        double scale = Math.min(Math.max(1, width) / dx, Math.max(1, height) / dy) / (TILE_DP * density);
        return (float) Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
    }

    PointF toScreenLocation(LatLng point) {
        return new PointF((float) (centreX + (x(point.longitude) - targetX) * world),
                (float) (centreY + (y(point.latitude) - targetY) * world));
    }

    LatLng fromScreenLocation(float sx, float sy) {
        double mx = targetX + (sx - centreX) / world;
        double my = targetY + (sy - centreY) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(0, height),
                fromScreenLocation(width, 0)));
    }
}
