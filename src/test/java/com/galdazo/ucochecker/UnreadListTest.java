package com.galdazo.ucochecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen lists the unread INBOX messages; the start as a user makes it. */
public class UnreadListTest extends MailTestBase {

	@Test
	public void listsUnreadMailNewestFirstAndStoresTheFolders() throws Exception {
		entregar("INBOX", "Primero", "uno", "text/plain", false, 3);
		entregar("INBOX", "Leido", "dos", "text/plain", true, 4);
		entregar("INBOX", "Tercero", "tres", "text/plain", false, 5);
		credenciales(USER, PASS);

		UCOMailCheckerActivity a = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup().get();
		ListView lista = (ListView) a.findViewById(R.id.listamensajes);
		esperar(() -> filas(lista) == 2);

		View fila = lista.getAdapter().getView(0, null, lista);
		assertEquals("Tercero", ((TextView) fila.findViewById(R.id.asunto)).getText().toString());
		assertEquals("Profesor <profesor@uco.es>", ((TextView) fila.findViewById(R.id.from)).getText().toString());
		assertEquals("05-03-2024 - 10:15", ((TextView) fila.findViewById(R.id.dateandtime)).getText().toString());
		assertEquals("Primero", asunto(lista, 1));
		esperar(() -> a.getSharedPreferences("UCOCHECKER", 0).getString("folders_array", "").contains("INBOX"));
	}

	@Test
	public void withoutCredentialsNothingLoads() throws Exception {
		UCOMailCheckerActivity a = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup().get();
		esperar(() -> muestra(a, "Configura Usuario y Contraseña en Configuración"));
		assertNull(((ListView) a.findViewById(R.id.listamensajes)).getAdapter());
	}

	@Test
	public void anEmptyInboxSaysSo() throws Exception {
		credenciales(USER, PASS);
		UCOMailCheckerActivity a = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup().get();
		esperar(() -> muestra(a, a.getString(R.string.toast_sin_correos2)));
	}

	@Test
	public void withoutNetworkItSaysSoAndOpensTheWirelessSettings() throws Exception {
		credenciales(USER, PASS);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		UCOMailCheckerActivity a = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup().get();
		esperar(() -> muestra(a, a.getString(R.string.toast_sin_red)));
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void wrongPasswordWarnsAndCloses() throws Exception {
		credenciales(USER, "mala");
		UCOMailCheckerActivity a = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup().get();
		esperar(a::isFinishing);

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(50);
		assertEquals("Error en el usuario/contraseña", shadowOf(n).getContentTitle().toString());
		assertEquals(Preferencias.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
