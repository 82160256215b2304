package com.galdazo.ucochecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galdazo.ucochecker.service.Servicio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The receivers start Servicio within their windows, and Servicio warns of unread mail. */
public class BackgroundCheckTest extends MailTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent servicioTrasDifusion(String accion) {
		app.sendBroadcast(new Intent(accion));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceOnceWithinFiveMinutes() {
		Intent servicio = servicioTrasDifusion(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(Servicio.class.getName(),
				app.getPackageManager().resolveService(servicio, 0).serviceInfo.name);
		assertNull(servicioTrasDifusion(Intent.ACTION_BOOT_COMPLETED));
	}

	@Test
	public void networkReturnStartsTheServiceOnceWithinFiveMinutesAndOnlyWhenSet() {
		Intent servicio = servicioTrasDifusion(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(Servicio.class.getName(), servicio.getComponent().getClassName());
		assertNull(servicioTrasDifusion(ConnectivityManager.CONNECTIVITY_ACTION));

		app.getSharedPreferences("UCOCHECKER", 0).edit().clear().putBoolean("check_with_red", false).commit();
		assertNull(servicioTrasDifusion(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void serviceWarnsOfTheUnreadCountAndOpensTheApp() throws Exception {
		entregar("INBOX", "uno", "hola", "text/plain", false, 3);
		entregar("INBOX", "dos", "hola", "text/plain", false, 4);
		entregar("INBOX", "leido", "hola", "text/plain", true, 5);
		credenciales(USER, PASS);

		Robolectric.buildService(Servicio.class).create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		esperar(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Tienes 2 correos sin leer", shadowOf(n).getContentText().toString());
		assertEquals(UCOMailCheckerActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
