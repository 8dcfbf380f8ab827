/*
 * Keeps a Socket.IO connection to the server open for the driver app and turns server events into
 * either in-package "commAReact" broadcasts or user-facing notifications and activity launches.
 * The choice between those depends on the "estaActiva" flag in the default shared preferences,
 * which the "setActivo" command from the UI writes. Commands arrive from the UI as "commDeReact"
 * broadcasts and are handled by a receiver the constructor registers: reconnect, report GPS, mark
 * a message read, set the active flag, or set a destination. Location updates go out through
 * enviaUbicacion only while "EdoActual" is "1", and the server's route reply is broadcast back.
 * The constructor does all setup and connects, and desconecta closes the socket.
 */
package dev.axolotl.taxi.chofer;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.axolotl.taxi.chofer.componentes.foreground.NotificationHelper;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;
import io.socket.engineio.client.transports.WebSocket;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as an uncaught-exception handler: uncaughtException schedules MainActivity to relaunch
 * and then ends the process.
 */
public class Socketio implements Thread.UncaughtExceptionHandler {
    /**
     * Stays null only if IO.socket throws URISyntaxException for the configured url string.
     */
    Socket socket = null;
    Boolean termina;
    int playerCuenta = 0;
    /**
     * ringtone is the device's default notification sound, played on cancellations;
     * ringtoneServicio is the app's bundled raw sound, played when a new service arrives.
     */
    Ringtone ringtone, ringtoneServicio;
    Context context;
    JsonParser jsonParser;
    ProveedorGps proveedorGps;
    SharedPreferences prefs;
    /**
     * In-memory copy of the flag that "setActivo" also writes to the default preferences.
     */
    Boolean estaActivo = false;
    /**
     * Null means no destination, so enviaUbicacion sends no LatD/LonD; set or cleared by the
     * "setDestino" command.
     */
    Location destino = null;
    NotificationManager mNotificationManager;

    public Socketio(Context context, ProveedorGps proveedorGps) {

        termina = false;
        ringtone = null;
        ringtoneServicio = null;
        this.proveedorGps = proveedorGps;
        this.context = context;
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        jsonParser = new JsonParser();


        // Looking up the default ringtone can throw on some devices; the catch leaves ringtone
        // null, and both cancellation handlers check for null before playing it.
        try {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        } catch (Exception e) {
            Log.e("xx", e.toString());
            e.printStackTrace();
        }

        // Builds an android.resource URI from the package name and the raw resource id, so the
        // sound ships inside the APK.
        ringtoneServicio = RingtoneManager.getRingtone(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.solicitud_servicio));

        try {
            // WebSocket is the only transport, so there is no polling fallback. forceNew gives
            // this instance its own Manager. Reconnection starts after 1 s, backs off to at most 5
            // s, and effectively never gives up.
            IO.Options options = new IO.Options();
            options.path = "/socket/general";
            options.transports = new String[]{WebSocket.NAME};
            options.forceNew = true;
            options.reconnection = true;
            options.reconnectionDelay = 1000;
            options.reconnectionDelayMax = 5000;
            options.reconnectionAttempts = Integer.MAX_VALUE;
            socket = IO.socket(context.getString(R.string.url), options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }


        // Foreground notification id 1 shows "Conectando" until the EVENT_CONNECT handler replaces
        // it.
        NotificationHelper.getInstance(context)
                .updateNotificacion(1, "Conectando", "Espera...", "ic_launcher");

        // This private file holds "Token" and "EdoActual"; "estaActiva" lives in the default
        // preferences, a different store.
        prefs = context.getSharedPreferences(
                "wit_player_shared_preferences", Context.MODE_PRIVATE);


        // The manager creates a new transport on every connect and reconnect, and each one gets
        // this header hook. The "auth" header therefore carries the Token as stored at that
        // moment, or "" if none is saved.
        socket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Transport transport = (Transport) args[0];
                transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Map<String, List<String>> mHeaders = (Map<String, List<String>>) args[0];
                        mHeaders.put("auth", Arrays.asList(prefs.getString("Token", "")));
                    }
                });
            }
        });

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Reuses notification id 1, so the "Conectando" text is replaced instead of a
                // second notification being posted.
                NotificationHelper.getInstance(context)
                        .updateNotificacion(1, "Conectado", "Conectado", "ic_launcher");

            }
        }).on("mensaje", new Emitter.Listener() {
            // The raw JSON text of a chat message goes to the UI unparsed when it is active;
            // otherwise it is parsed here to build a notification.
            @Override
            public void call(Object... args) {
                //***Cuando recibimos un mensaje
                if (PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("estaActiva", false)) {
                    Intent i = new Intent("commAReact");
                    i.putExtra("Mensaje", args[0].toString());
                    i.putExtra("TipoComm", "Mensaje");
                    i.setPackage(context.getPackageName());
                    context.sendBroadcast(i);
                } else { //***Se muestra notificación
                    NotificationCompat.Builder mBuilder;
                    // Since Android O, a notification needs a channel; creating a channel with an
                    // existing id only updates its name and description, so the sound and
                    // importance stay as they were first set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String NOTIFICATION_CHANNEL_ID = "ServicioAppGpsMasterClient3";
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Servicio app GPS", NotificationManager.IMPORTANCE_HIGH);
                        // Configure the notification channel.
                        notificationChannel.setDescription("Servicio app GPS");

                        notificationChannel.enableVibration(false);
                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        notificationChannel.setSound(soundUri, audioAttributes);

                        mNotificationManager.createNotificationChannel(notificationChannel);
                        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                    } else {
                        mBuilder = new NotificationCompat.Builder(context);
                    }
                    // Expects a JSON object with a "Mensaje" key; when its value is JSON null, the
                    // notification keeps the default placeholder text.
                    JsonObject jsonObject = jsonParser.parse(args[0].toString()).getAsJsonObject();


                    mBuilder.setAutoCancel(true);

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("Tipo", "Chat");

                    // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier chat
                    // PendingIntent, so a tap opens MainActivity with "Tipo"="Chat". Newer Android
                    // versions require FLAG_IMMUTABLE.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    String texto = "\uD83D\uDD0A";
                    if (!jsonObject.get("Mensaje").isJsonNull()) {
                        texto = jsonObject.get("Mensaje").getAsString();
                    }
                    mBuilder.setContentTitle("Nuevo mensaje")
                            .setContentText(texto)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
                    mBuilder.setSmallIcon(getResourceIdForResourceName(context, "ic_coche"));
                    // A fixed id means each new message replaces the previous message notification
                    // instead of stacking a new one.
                    int mNotificationId = 2;

                    mNotificationManager.notify(mNotificationId, mBuilder.build());
                }
            }
        }).on("leido", new Emitter.Listener() {
            // Read receipts reach the UI only while it is active; otherwise they are dropped.
            // IdMensaje travels as a double, which is how "setLeido" reads it back.
            @Override
            public void call(Object... args) {
                if (PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("estaActiva", false)) {
                    JsonObject jsonObject = jsonParser.parse(args[0].toString()).getAsJsonObject();
                    Intent i = new Intent("commAReact");
                    i.putExtra("TipoComm", "Leido");
                    i.setPackage(context.getPackageName());
                    i.putExtra("IdMensaje", jsonObject.get("IdMensaje").getAsDouble());
                    context.sendBroadcast(i);
                }
            }
        }).on("nuevoServ", new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                // New services are announced only when the driver state "EdoActual" is "1". In any
                // other state the event is ignored silently, with no sound.
                if (prefs.getString("EdoActual", "0").equals("1")) {
                    ringtoneServicio.play();

                    if (PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("estaActiva", false)) {
                        Intent i = new Intent("commAReact");
                        i.putExtra("TipoComm", "NuevoServ");
                        i.setPackage(context.getPackageName());
                        context.sendBroadcast(i);
                    } else {
                        // With the UI inactive, MainActivity is brought up with no extras;
                        // FLAG_ACTIVITY_NEW_TASK is needed because this starts from a non-activity
                        // context.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        }).on("cancelaServicio", new Emitter.Listener() {
            @Override
            public void call(Object... args) {


                // Plays whether or not the UI is active, before the event is routed.
                if (ringtone != null) {
                    ringtone.play();
                }
                if (PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("estaActiva", false)) {
                    Intent i = new Intent("commAReact");
                    i.putExtra("TipoComm", "CancelaServicio");
                    i.setPackage(context.getPackageName());
                    // Payload must hold "Id" and "Razon". A JSON null "Razon" becomes "Sin razón",
                    // for example {"Id":"7","Razon":null} gives Razon="Sin razón" and Id="7".
                    JsonObject jsonObject = jsonParser.parse(args[0].toString()).getAsJsonObject();
                    if (jsonObject.get("Razon").isJsonNull()) {
                        i.putExtra("Razon", "Sin razón");
                    } else {
                        i.putExtra("Razon", jsonObject.get("Razon").getAsString());

                    }
                    i.putExtra("Id", jsonObject.get("Id").getAsString());
                    context.sendBroadcast(i);
                } else {
                    // Same extras as the broadcast branch, plus "Tipo"="CancelaServ" so
                    // MainActivity can tell why it was opened.
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    JsonObject jsonObject = jsonParser.parse(args[0].toString()).getAsJsonObject();

                    if (jsonObject.get("Razon").isJsonNull()) {
                        intent.putExtra("Razon", "Sin razón");
                    } else {
                        intent.putExtra("Razon", jsonObject.get("Razon").getAsString());
                    }
                    intent.putExtra("Id", jsonObject.get("Id").getAsString());
                    intent.putExtra("Tipo", "CancelaServ");
                    context.startActivity(intent);
                }
            }
        }).on("cancelaSolicitud", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The sound plays before the EdoActual check, so it is heard even when the state
                // is not "1" and nothing else happens.
                if (ringtone != null) {
                    ringtone.play();
                }
                if (prefs.getString("EdoActual", "0").equals("1")) {
                    if (PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("estaActiva", false)) {
                        Intent i = new Intent("commAReact");
                        i.putExtra("TipoComm", "CancelaSolicitud");
                        i.setPackage(context.getPackageName());

                        // Unlike the other cancellation, the argument is used as plain text for
                        // the reason rather than parsed as JSON.
                        if (args[0] == null) {
                            i.putExtra("Razon", "Sin razón");
                        } else {
                            i.putExtra("Razon", args[0].toString());

                        }

                        context.sendBroadcast(i);
                    } else {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if (args[0] == null) {
                            intent.putExtra("Razon", "Sin razón");
                        } else {
                            intent.putExtra("Razon", args[0].toString());

                        }

                        intent.putExtra("Tipo", "CancelaSolicitud");
                        context.startActivity(intent);
                    }
                }
            }
        }).on("aceptadoPorOtro", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("estaActiva", false)) {
                    Intent i = new Intent("commAReact");
                    i.putExtra("TipoComm", "AceptadoPorOtro");
                    i.setPackage(context.getPackageName());
                    // Both "Id" and "IdChofer" are read as strings; the inactive branch below
                    // launches MainActivity without them.
                    JsonObject jsonObject = jsonParser.parse(args[0].toString()).getAsJsonObject();
                    i.putExtra("Id", jsonObject.get("Id").getAsString());
                    i.putExtra("IdChofer", jsonObject.get("IdChofer").getAsString());
                    context.sendBroadcast(i);
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }
        }).on("enBase", args -> {
            JsonObject jsonObject = jsonParser.parse(args[0].toString()).getAsJsonObject();
            Intent i = new Intent("commAReact");
            i.putExtra("TipoComm", "EnBase");
            i.setPackage(context.getPackageName());
            i.putExtra("Tipo", jsonObject.get("Tipo").getAsString());
            context.sendBroadcast(i);
        }).on("ordenBase", args -> {
            JsonObject jsonObject = jsonParser.parse(args[0].toString()).getAsJsonObject();
            Intent i = new Intent("commAReact");
            i.putExtra("TipoComm", "OrdenBase");
            i.setPackage(context.getPackageName());
            // "Orden" must be numeric; getAsInt throws on non-numeric text.
            i.putExtra("Orden", jsonObject.get("Orden").getAsInt());
            context.sendBroadcast(i);
        });

        // Connects only after every listener above is registered, so no early event arrives
        // without a handler.
        socket.connect();


        // Receives UI commands; the filter's action name pairs with the "commAReact" action used
        // for outgoing broadcasts.
        IntentFilter filter = new IntentFilter("commDeReact");
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing "TipoComm" extra makes the switch throw on null; the outer catch
                    // logs it, and unknown values fall through with no effect.
                    switch (intent.getStringExtra("TipoComm")) {
                        case "reconectaSocket":
                            // Acts only on a connected socket; when disconnected, the automatic
                            // reconnection configured above handles it.
                            if (socket != null && socket.connected()) {
                                socket.disconnect();
                                socket.connect();
                            }
                            break;
                        case "getGps":
                            // Replies with the provider's last stored fix rather than requesting a
                            // new one; a null fix only logs.
                            if (proveedorGps.ubicacionActual != null) {
                                enviaUbicacionApp(proveedorGps.ubicacionActual, context);
                            } else {
                                Log.e("xx", "ubicacionNull");
                            }

                            break;
                        case "setLeido":
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // IdMensaje defaults to 0 when absent; IdCliente is added only
                                // when present and non-null.
                                jsonObject.put("IdMensaje", intent.getDoubleExtra("IdMensaje", 0));
                                if (intent.hasExtra("IdCliente") && intent.getStringExtra("IdCliente") != null) {
                                    jsonObject.put("IdCliente", intent.getStringExtra("IdCliente"));
                                }
                                socket.emit("leido", jsonObject);

                            } catch (JSONException e) {
                                return;
                            }
                            break;
                        case "setActivo":
                            // Any non-zero "Edo" means active. The default preferences copy is
                            // written with apply(), so it may reach disk later, but reads in this
                            // process see it at once.
                            estaActivo = intent.getIntExtra("Edo", 0) != 0;
                            // The server-event handlers read it from the default preferences.
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putBoolean("estaActiva", estaActivo).apply();
                            break;

                        case "setDestino":
                            try {
                                destino = new Location("");
                                // The presence of "Lat" decides between setting and clearing the
                                // destination. "Lon" defaults to 0 if missing, which
                                // enviaUbicacion then treats as no destination.
                                if (intent.hasExtra("Lat")) {
                                    destino.setLatitude(intent.getDoubleExtra("Lat", 0));
                                    destino.setLongitude(intent.getDoubleExtra("Lon", 0));
                                } else {
                                    destino = null;
                                }

                            } catch (Exception e) {
                                return;
                            }
                            break;

                    }

                } catch (Exception e) {
                    Log.e("xx", e.getMessage());
                }

            }

        };
        // Android 13 and later require an export flag when registering. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app, and older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, filter);
        }

    }

    /**
     * Sends the given fix to the UI; "Dir" holds the bearing in degrees, and the package
     * restriction keeps the broadcast inside this app.
     */
    public void enviaUbicacionApp(Location ubicacion, Context context) {
        Intent i = new Intent("commAReact");
        i.putExtra("Lat", ubicacion.getLatitude());
        i.putExtra("Lon", ubicacion.getLongitude());
        i.putExtra("Dir", ubicacion.getBearing());
        i.putExtra("TipoComm", "Ubicacion");
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }


    /**
     * An explicit disconnect stops Socket.IO's automatic reconnection, so the socket stays closed
     * until connect is called again.
     */
    public void desconecta() {

        termina = true;
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * Sends one location fix. It is dropped, not queued, when the socket is disconnected, the fix
     * is null, or "EdoActual" is not "1".
     */
    public void enviaUbicacion(Location ubicacion) {
        if (socket != null && socket.connected()) {
            if (ubicacion != null && prefs.getString("EdoActual", "0").equals("1")) {

                JSONObject ubic = new JSONObject();
                try {
                    ubic.put("Lat", ubicacion.getLatitude());
                    ubic.put("Lon", ubicacion.getLongitude());
                    ubic.put("Dir", ubicacion.getBearing());


                    // A destination is sent only when both coordinates are non-zero. For example,
                    // (19.4, -99.1) adds LatD/LonD, while (19.4, 0.0) is skipped.
                    if (destino != null) {
                        if (destino.getLatitude() != 0.0 && destino.getLongitude() != 0.0) {
                            ubic.put("LatD", destino.getLatitude());
                            ubic.put("LonD", destino.getLongitude());
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The acknowledgement callback runs on the socket's thread and expects a
                // JSONObject with string "Ruta" and "Dist" and an int "Tiempo".
                socket.emit("Ubic", ubic, new Ack() {
                    @Override
                    public void call(Object... args) {
                        if (args[0] != null) {
                            Intent i = new Intent("commAReact");

                            JSONObject resp = (JSONObject) args[0];
                            // If any key is missing, the exception is printed and the broadcast
                            // still goes out with whatever extras were set before the failure,
                            // always tagged "Ruta".
                            try {
                                i.putExtra("Ruta", resp.getString("Ruta"));
                                i.putExtra("Dist", resp.getString("Dist"));
                                i.putExtra("Tiempo", resp.getInt("Tiempo"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            i.putExtra("TipoComm", "Ruta");
                            i.setPackage(context.getPackageName());
                            context.sendBroadcast(i);
                        }
                    }
                });

            }
        }
    }


    /**
     * Looks in drawable first, then mipmap, and returns 0 if neither has the name. For example,
     * "ic_coche" resolves to whichever of the two defines it.
     */
    public static int getResourceIdForResourceName(Context context, String resourceName) {
        int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier(resourceName, "mipmap", context.getPackageName());
        }
        return resourceId;
    }

    /**
     * Resolves the launcher activity class from the package's launch intent; it returns null when
     * there is no launch intent or component, or when the class cannot be loaded.
     */
    private Class getMainActivityClass(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null && launchIntent.getComponent() != null) {
            try {
                return Class.forName(launchIntent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                Log.e("NotificationHelper", "Failed to get main activity class");
                return null;
            }
        } else {
            Log.e("NotificationHelper", "Failed to get launch intent or component");
            return null;
        }
    }

    /**
     * Sets an RTC alarm 100 ms ahead to start MainActivity with "crash"=true, then exits with
     * status 2. The alarm is held by the system, so it still fires after this process is gone, and
     * FLAG_ONE_SHOT lets it be used once.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(2);
    }
}
