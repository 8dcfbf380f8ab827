package dev.axolotl.taxi.chofer.componentes.foreground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import dev.axolotl.taxi.chofer.Socketio;

/**
 * The app's one helper for the service's own notifications, such as the connection state.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "ServicioForeground";
    private static NotificationHelper instance;
    private final Context context;
    private final NotificationManager mNotificationManager;

    private NotificationHelper(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Servicio", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new NotificationHelper(app);
        }
        return instance;
    }

    public Notification getNotificacion(String titulo, String texto, String icono) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setSmallIcon(Socketio.getResourceIdForResourceName(context, icono))
                .setOngoing(true)
                .build();
    }

    public void updateNotificacion(int id, String titulo, String texto, String icono) {
        mNotificationManager.notify(id, getNotificacion(titulo, texto, icono));
    }
}
