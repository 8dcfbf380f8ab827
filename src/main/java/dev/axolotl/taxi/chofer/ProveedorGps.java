package dev.axolotl.taxi.chofer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Listens to the GPS provider, keeps the last fix and hands each one to Socketio.
 */
public class ProveedorGps implements LocationListener {
    public Location ubicacionActual = null;
    public Socketio socketio = null;

    // MainActivity starts the service only once location is granted.
    @SuppressLint("MissingPermission")
    public ProveedorGps(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        ubicacionActual = location;
        if (socketio != null) {
            socketio.enviaUbicacion(location);
        }
    }
}
