package com.galdazo.ucochecker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.security.Security;
import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Starts GreenMail in place of the university's IMAP server, IMAPS on 993 of 127.0.0.1, which the
 * JVM's hosts file gives both of the app's host names. Its key is the one that the build makes.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class MailTestBase {

	static final String USER = "alumno";
	static final String PASS = "clave";

	/** A self-signed key whose certificate names leercorreo.uco.es and mandarcorreo.uco.es. */
	static final String CLAVES = "target/uco.p12";
	static final String CLAVE = "changeit";

	GreenMail servidor;

	@Before
	public void arrancarServidor() {
		// The app's javax.net.ssl.SSLSocketFactory is to trust the test key's certificate.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		System.setProperty("greenmail.tls.keystore.file", CLAVES);
		System.setProperty("greenmail.tls.keystore.password", CLAVE);
		System.setProperty("greenmail.tls.key.password", CLAVE);
		servidor = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		servidor.start();
		servidor.setUser(USER + "@uco.es", USER, PASS);
	}

	@After
	public void pararServidor() {
		Crouton.cancelAllCroutons();
		servidor.stop();
	}

	static void credenciales(String user, String pass) {
		RuntimeEnvironment.getApplication().getSharedPreferences("UCOCHECKER", Context.MODE_PRIVATE).edit()
				.putString("user_key", user).putString("user_secret", pass).commit();
	}

	/** Puts a message from profesor@uco.es into the user's folder, received on the given day. */
	MimeMessage entregar(String carpeta, String asunto, Object cuerpo, String tipo, boolean leido, int dia)
			throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
		m.setFrom("Profesor <profesor@uco.es>");
		m.setSubject(asunto);
		m.setContent(cuerpo, tipo);
		m.saveChanges();
		Date fecha = new GregorianCalendar(2024, 2, dia, 10, 15).getTime();
		servidor.getManagers().getImapHostManager()
				.getFolder(servidor.getUserManager().getUser(USER), carpeta)
				.appendMessage(m, leido ? new Flags(Flags.Flag.SEEN) : new Flags(), fecha);
		return m;
	}

	/** Runs the main looper, and lets the clock move on, until the condition holds. */
	static void esperar(BooleanSupplier condicion) throws InterruptedException {
		long fin = System.currentTimeMillis() + 20000;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > fin) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	static int filas(ListView lista) {
		return lista.getAdapter() == null ? 0 : lista.getAdapter().getCount();
	}

	static String asunto(ListView lista, int fila) {
		return ((Mensaje) lista.getAdapter().getItem(fila)).getAsunto();
	}

	/** Whether a TextView in the activity's window, such as a Crouton's, shows the text. */
	static boolean muestra(Activity activity, String texto) {
		return muestra(activity.getWindow().getDecorView(), texto);
	}

	private static boolean muestra(View v, String texto) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (muestra(((ViewGroup) v).getChildAt(i), texto)) {
					return true;
				}
			}
		}
		return false;
	}
}
