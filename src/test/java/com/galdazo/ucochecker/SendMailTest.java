package com.galdazo.ucochecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/** Sending mail and picking a contact, on the send screen that the main screen opens. */
public class SendMailTest extends MailTestBase {

	/** The host's contacts: contact 7 has two addresses. */
	public static class Contactos extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String orden) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Email.CONTACT_ID, Email.DATA });
			if (uri.equals(Email.CONTENT_URI) && selection.equals(Email.CONTACT_ID + "=?") && args[0].equals("7")) {
				cursor.addRow(new Object[] { 7, "ana@ejemplo.com" });
				cursor.addRow(new Object[] { 7, "ana@uco.es" });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final List<MimeMessage> recibidos = new CopyOnWriteArrayList<MimeMessage>();
	private SMTPServer smtp;

	/** The university's SMTP server: on 587, STARTTLS with the test key, then the user's login. */
	@Before
	public void arrancarSmtp() throws Exception {
		KeyStore claves = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(CLAVES)) {
			claves.load(in, CLAVE.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(claves, CLAVE.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		smtp = SMTPServer.port(587).bindAddress(InetAddress.getByName("127.0.0.1"))
				.enableTLS().requireTLS().startTlsSocketFactory(tls).requireAuth()
				.authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, pass, contexto) -> {
					if (!user.equals(USER) || !pass.equals(PASS)) {
						throw new LoginFailedException();
					}
				}))
				.simpleMessageListener(new SimpleMessageListener() {
					@Override
					public boolean accept(String de, String para) {
						return true;
					}

					/** Called once for each recipient, as a mailbox would get its copy. */
					@Override
					public void deliver(String de, String para, InputStream datos) throws IOException {
						try {
							recibidos.add(new MimeMessage(Session.getInstance(System.getProperties()), datos));
						} catch (MessagingException e) {
							throw new IOException(e);
						}
					}
				}).build();
		smtp.start();
	}

	@After
	public void pararSmtp() {
		smtp.stop();
	}

	private EnviarCorreo abrirEnvio() throws InterruptedException {
		credenciales(USER, PASS);
		UCOMailCheckerActivity a = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup().get();
		esperar(() -> muestra(a, a.getString(R.string.toast_sin_correos2)));
		shadowOf(a).clickMenuItem(R.id.send_mail);
		Intent envio = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(EnviarCorreo.class.getName(), envio.getComponent().getClassName());
		// The main screen's notice leaves with it, so that the send screen's own show at once.
		Crouton.cancelAllCroutons();
		return Robolectric.buildActivity(EnviarCorreo.class, envio).setup().get();
	}

	private static void escribir(EnviarCorreo e, String para, String cuerpo) {
		((EditText) e.findViewById(R.id.editText1)).setText(para);
		((EditText) e.findViewById(R.id.editText2)).setText("Asunto");
		((EditText) e.findViewById(R.id.editText3)).setText(cuerpo);
		shadowOf(e).clickMenuItem(R.id.send_mail);
	}

	@Test
	public void sendsToEveryRecipientWithTheSignatureAndCloses() throws Exception {
		EnviarCorreo e = abrirEnvio();
		escribir(e, "uno@ejemplo.com, dos@ejemplo.com", "Hola");

		esperar(() -> recibidos.size() == 2);
		for (MimeMessage m : recibidos) {
			assertEquals(USER + "@uco.es", m.getFrom()[0].toString());
			assertEquals("Hola\r\n\r\nEnviado desde UCO Mail Checker.\r\n", m.getContent());
		}
		assertEquals(2, recibidos.get(0).getAllRecipients().length);
		esperar(() -> muestra(e, "¡Correo Enviado!"));
		esperar(e::isFinishing);
	}

	@Test
	public void refusesAMissingRecipientAndABadAddress() throws Exception {
		EnviarCorreo e = abrirEnvio();
		escribir(e, " ", "Hola");
		esperar(() -> muestra(e, "Debes indicar un destinatario"));

		Crouton.cancelAllCroutons();
		escribir(e, "uno@ejemplo.com, no-es-correo", "Hola");
		esperar(() -> muestra(e, "Revisa los emails."));
		assertEquals(0, recibidos.size());
	}

	@Test
	public void pickedContactsAddressFillsTheFieldThenIsAppended() throws Exception {
		Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
		EnviarCorreo e = abrirEnvio();
		EditText para = (EditText) e.findViewById(R.id.editText1);

		for (int eleccion = 0; eleccion < 2; eleccion++) {
			e.findViewById(R.id.button1).performClick();
			esperar(() -> shadowOf(e).peekNextStartedActivityForResult() != null);
			IntentForResult selector = shadowOf(e).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, selector.intent.getAction());
			assertEquals(ContactsContract.Contacts.CONTENT_URI, selector.intent.getData());
			shadowOf(e).receiveResult(selector.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

			assertEquals(2, e.modeList.getAdapter().getCount());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			e.modeList.performItemClick(null, eleccion, eleccion);
		}
		assertEquals("ana@ejemplo.com, ana@uco.es", para.getText().toString());
	}
}
