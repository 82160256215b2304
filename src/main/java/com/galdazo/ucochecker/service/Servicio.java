package com.galdazo.ucochecker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.galdazo.ucochecker.Preferencias;
import com.galdazo.ucochecker.R;
import com.galdazo.ucochecker.UCOMailCheckerActivity;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Checks INBOX for unread mail with the stored credentials, off the main thread, and warns of it
 * with a notification that opens the app. Started by Recibidor on boot and by NetReceiver when
 * the network returns; it stops itself when done.
 */
public class Servicio extends Service {

	private static final int ID_CORREOS = 1;
	// The main screen's error notification uses this id too.
	private static final int ID_ERROR = 50;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			@Override
			public void run() {
				comprobarCorreo();
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void comprobarCorreo() {
		SharedPreferences settings = getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
		String user = settings.getString("user_key", "");
		String pass = settings.getString("user_secret", "");
		if (user.equals("") || pass.equals("") || !UCOMailCheckerActivity.checkConex(this)) {
			return;
		}
		// The same IMAP over SSL as the main screen's.
		Properties prop = new Properties();
		prop.setProperty("mail.imap.starttls.enable", "false");
		prop.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		prop.setProperty("mail.imap.socketFactory.fallback", "false");
		prop.setProperty("mail.imap.ssl.checkserveridentity", "true");
		prop.setProperty("mail.imap.port", "993");
		prop.setProperty("mail.imap.socketFactory.port", "993");
		try {
			Store store = Session.getInstance(prop).getStore("imap");
			store.connect("leercorreo.uco.es", user, pass);
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			int sinLeer = inbox.getUnreadMessageCount();
			inbox.close(false);
			store.close();
			if (sinLeer > 0) {
				String texto = sinLeer == 1 ? "Tienes 1 correo sin leer" : "Tienes " + sinLeer + " correos sin leer";
				avisar(ID_CORREOS, texto, UCOMailCheckerActivity.class);
			}
		} catch (AuthenticationFailedException e) {
			avisar(ID_ERROR, "Error en el usuario/contraseña", Preferencias.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void avisar(int id, String texto, Class<?> destino) {
		SharedPreferences settings = getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
		Intent intent = new Intent(this, destino);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int defaults = 0;
		if (settings.getBoolean("vibracion", false)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (settings.getBoolean("sonido", false)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
		notification.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
			.setSmallIcon(R.drawable.notificacion)
			.setTicker(texto)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(texto)
			.setContentText(texto);
		if (settings.getBoolean("luz", false)) {
			// White light, 1500 ms on and 1500 ms off, as the main screen's.
			notification.setLights(Color.WHITE, 1500, 1500);
		}
		notification.setDefaults(defaults);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification.build());
	}
}
