package dev.axolotl.taxi.chofer.componentes.foreground;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dev.axolotl.taxi.chofer.ProveedorGps;
import dev.axolotl.taxi.chofer.Socketio;

/**
 * Keeps the app's connection alive: creates ProveedorGps and Socketio, and ends the connection
 * when destroyed.
 */
public class ForegroundService extends Service {
    Socketio socketio;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1, NotificationHelper.getInstance(this)
                .getNotificacion("Conectando", "Espera...", "ic_launcher"));
        ProveedorGps proveedorGps = new ProveedorGps(this);
        socketio = new Socketio(this, proveedorGps);
        proveedorGps.socketio = socketio;
        Thread.setDefaultUncaughtExceptionHandler(socketio);
    }

    @Override
    public void onDestroy() {
        socketio.desconecta();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
