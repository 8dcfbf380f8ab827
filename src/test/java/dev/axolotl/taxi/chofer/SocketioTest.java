package dev.axolotl.taxi.chofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import dev.axolotl.taxi.chofer.componentes.foreground.ForegroundService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app as it starts (MainActivity, its service, Socketio) against the dispatch stand-in in
 * stubs/, playing the UI's part through the commAReact and commDeReact broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketioTest {
    static Process servidor;
    static PrintWriter consola;
    static final BlockingQueue<String> lineas = new LinkedBlockingQueue<>();

    Application app;
    ServiceController<ForegroundService> servicio;
    final List<Intent> recibidos = new ArrayList<>();

    @BeforeClass
    public static void iniciaServidor() throws Exception {
        servidor = new ProcessBuilder("node", "stubs/servidor.js").redirectErrorStream(true).start();
        consola = new PrintWriter(servidor.getOutputStream(), true);
        Thread lector = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(servidor.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    lineas.add(l);
                }
            } catch (Exception e) {
                // the stand-in has stopped
            }
        });
        lector.setDaemon(true);
        lector.start();
        espera("escuchando");
    }

    @AfterClass
    public static void detieneServidor() {
        servidor.destroy();
    }

    @Before
    public void preparaTelefono() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("wit_player_shared_preferences", Context.MODE_PRIVATE).edit()
                .putString("Token", "tok-1").putString("EdoActual", "1").commit();
        // The phone's notification sound and the app's own tone, which Ringtone plays.
        Uri sonido = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sonido.toString());
        for (Uri uri : new Uri[]{sonido, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.solicitud_servicio)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(600, 0));
        }
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recibidos.add(intent);
            }
        }, new IntentFilter("commAReact"), Context.RECEIVER_NOT_EXPORTED);
        lineas.clear();
    }

    @After
    public void detieneApp() throws InterruptedException {
        if (servicio != null) {
            servicio.destroy();
            espera("desconectado");
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Launches the app with its permissions granted and waits until the stand-in has it connected. */
    Socketio inicia() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        servicio = Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create();
        espera("conectado auth=tok-1");
        hasta(() -> "Conectado".equals(titulo(notificacion(1))) ? true : null);
        return (Socketio) Thread.getDefaultUncaughtExceptionHandler();
    }

    static String espera(String inicio) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        for (String l; (l = lineas.poll(fin - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (l.startsWith(inicio)) {
                return l;
            }
        }
        throw new AssertionError("The stand-in did not print: " + inicio);
    }

    /** Runs the main looper until the value turns up; the socket's events come on its own thread. */
    static <T> T hasta(Supplier<T> valor) throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = valor.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    Intent broadcast(String tipoComm) throws InterruptedException {
        return hasta(() -> recibidos.stream().filter(i -> tipoComm.equals(i.getStringExtra("TipoComm"))).findFirst().orElse(null));
    }

    Notification notificacion(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String titulo(Notification n) {
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    Intent actividad() throws InterruptedException {
        Intent intent = hasta(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The UI's request. */
    void pide(Intent extras, String tipoComm) {
        app.sendBroadcast(extras.setAction("commDeReact").setPackage(app.getPackageName()).putExtra("TipoComm", tipoComm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void activa() {
        pide(new Intent().putExtra("Edo", 1), "setActivo");
    }

    @Test
    public void arrancaYConectaConElToken() throws Exception {
        inicia();
    }

    @Test
    public void sinPermisoElServicioEsperaAlPermiso() {
        ActivityController<MainActivity> actividad = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(actividad.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        actividad.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mensajeSinUiEsNotificacion() throws Exception {
        inicia();
        consola.println("mensaje {\"Mensaje\":\"Hola\"}");
        Notification n = hasta(() -> notificacion(2));
        assertEquals("Nuevo mensaje", titulo(n));
        assertEquals("Hola", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Chat", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("Tipo"));
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        consola.println("mensaje {\"Mensaje\":null}");
        hasta(() -> "\uD83D\uDD0A".equals(notificacion(2).extras.getString(Notification.EXTRA_TEXT)) ? true : null);
    }

    @Test
    public void setActivoDecideEntreBroadcastYNotificacion() throws Exception {
        inicia();
        activa();
        consola.println("mensaje {\"Mensaje\":\"Arriba\"}");
        assertTrue(broadcast("Mensaje").getStringExtra("Mensaje").contains("Arriba"));
        assertNull(notificacion(2));
        pide(new Intent().putExtra("Edo", 0), "setActivo");
        consola.println("mensaje {\"Mensaje\":\"Abajo\"}");
        hasta(() -> notificacion(2));
    }

    @Test
    public void leidoConUi() throws Exception {
        inicia();
        activa();
        consola.println("leido {\"IdMensaje\":7}");
        assertEquals(7.0, broadcast("Leido").getDoubleExtra("IdMensaje", 0), 0);
    }

    @Test
    public void nuevoServSoloConEdoActualUno() throws Exception {
        app.getSharedPreferences("wit_player_shared_preferences", Context.MODE_PRIVATE).edit().putString("EdoActual", "0").commit();
        Socketio socketio = inicia();
        activa();
        consola.println("nuevoServ {}");
        consola.println("enBase {\"Tipo\":\"marca\"}");
        broadcast("EnBase");
        assertTrue(recibidos.stream().noneMatch(i -> "NuevoServ".equals(i.getStringExtra("TipoComm"))));
        assertFalse(socketio.ringtoneServicio.isPlaying());

        app.getSharedPreferences("wit_player_shared_preferences", Context.MODE_PRIVATE).edit().putString("EdoActual", "1").commit();
        consola.println("nuevoServ {}");
        broadcast("NuevoServ");
        assertTrue(socketio.ringtoneServicio.isPlaying());
    }

    @Test
    public void cancelaServicio() throws Exception {
        // A phone with no notification sound still passes the cancellation on.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
        inicia();
        consola.println("cancelaServicio {\"Razon\":\"Lluvia\",\"Id\":\"s1\"}");
        Intent intent = actividad();
        assertEquals("CancelaServ", intent.getStringExtra("Tipo"));
        assertEquals("Lluvia", intent.getStringExtra("Razon"));
        activa();
        consola.println("cancelaServicio {\"Razon\":null,\"Id\":\"s2\"}");
        Intent i = broadcast("CancelaServicio");
        assertEquals("Sin razón", i.getStringExtra("Razon"));
        assertEquals("s2", i.getStringExtra("Id"));
    }

    @Test
    public void cancelaSolicitudLlevaTextoPlano() throws Exception {
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
        inicia();
        consola.println("cancelaSolicitud El cliente ya no viaja");
        Intent intent = actividad();
        assertEquals("CancelaSolicitud", intent.getStringExtra("Tipo"));
        assertEquals("El cliente ya no viaja", intent.getStringExtra("Razon"));
    }

    @Test
    public void aceptadoPorOtro() throws Exception {
        inicia();
        activa();
        consola.println("aceptadoPorOtro {\"Id\":\"s3\",\"IdChofer\":\"c4\"}");
        Intent i = broadcast("AceptadoPorOtro");
        assertEquals("s3", i.getStringExtra("Id"));
        assertEquals("c4", i.getStringExtra("IdChofer"));
    }

    @Test
    public void enBaseYOrdenBase() throws Exception {
        inicia();
        consola.println("enBase {\"Tipo\":\"Entrada\"}");
        consola.println("ordenBase {\"Orden\":3}");
        assertEquals("Entrada", broadcast("EnBase").getStringExtra("Tipo"));
        assertEquals(3, broadcast("OrdenBase").getIntExtra("Orden", 0));
    }

    @Test
    public void setLeidoLlegaAlServidor() throws Exception {
        inicia();
        pide(new Intent().putExtra("IdMensaje", 5.0).putExtra("IdCliente", "c9"), "setLeido");
        String linea = espera("leido ");
        assertTrue(linea, linea.contains("\"IdMensaje\":5") && linea.contains("\"IdCliente\":\"c9\""));
    }

    @Test
    public void reconectaSocketUsaElTokenNuevo() throws Exception {
        Socketio socketio = inicia();
        app.getSharedPreferences("wit_player_shared_preferences", Context.MODE_PRIVATE).edit().putString("Token", "tok-2").commit();
        pide(new Intent(), "reconectaSocket");
        espera("desconectado");
        espera("conectado auth=tok-2");
        hasta(() -> socketio.socket.connected() ? true : null);
    }

    @Test
    public void ubicacionConDestinoDaRuta() throws Exception {
        inicia();
        pide(new Intent(), "getGps");
        assertTrue(recibidos.isEmpty());
        pide(new Intent().putExtra("Lat", 19.43).putExtra("Lon", -99.13), "setDestino");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.40);
        fix.setLongitude(-99.16);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        String linea = espera("Ubic ");
        assertTrue(linea, linea.contains("\"LatD\":19.43") && linea.contains("\"LonD\":-99.13"));
        Intent ruta = broadcast("Ruta");
        assertEquals("19.4,-99.16 -> 19.43,-99.13", ruta.getStringExtra("Ruta"));
        assertEquals("4.585", ruta.getStringExtra("Dist"));
        assertEquals(9, ruta.getIntExtra("Tiempo", -1));
        pide(new Intent(), "getGps");
        assertEquals(-99.16, broadcast("Ubicacion").getDoubleExtra("Lon", 0), 1e-9);
    }

    @Test
    public void alDestruirElServicioNoReconecta() throws Exception {
        inicia();
        servicio.destroy();
        servicio = null;
        espera("desconectado");
        Thread.sleep(3000);
        assertTrue(lineas.stream().noneMatch(l -> l.startsWith("conectado")));

        // Destroyed while the stand-in is down and the socket is waiting to reconnect.
        Socketio socketio = inicia();
        servidor.destroy();
        hasta(() -> socketio.socket.connected() ? null : true);
        servicio.destroy();
        servicio = null;
        iniciaServidor();
        Thread.sleep(4000);
        assertTrue(lineas.stream().noneMatch(l -> l.startsWith("conectado")));
    }

    @Test
    public void unFalloProgramaElReinicioYSaleConDos() throws Exception {
        inicia();
        int[] estado = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                estado[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
            fail();
        } catch (SecurityException salida) {
            assertEquals(2, estado[0]);
        } finally {
            System.setSecurityManager(null);
        }
        PendingIntent alarma = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(alarma).isImmutable());
        Intent reinicio = shadowOf(alarma).getSavedIntent();
        assertTrue(reinicio.getBooleanExtra("crash", false));
        assertEquals(MainActivity.class.getName(), reinicio.getComponent().getClassName());
    }
}
