package com.galdazo.ucochecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Reading, replying and refreshing on the main screen. */
public class ReadMessageTest extends MailTestBase {

	private UCOMailCheckerActivity a;
	private ListView lista;

	private void abrirApp(int filasEsperadas) throws Exception {
		credenciales(USER, PASS);
		a = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup().get();
		lista = (ListView) a.findViewById(R.id.listamensajes);
		esperar(() -> filas(lista) == filasEsperadas);
	}

	/** Taps the row and waits for the message's dialog. */
	private Dialog abrir(int fila) throws Exception {
		Dialog anterior = ShadowDialog.getLatestDialog();
		shadowOf(lista).performItemClick(fila);
		esperar(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != anterior && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String texto(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void eachOpenedMessageShowsItsBodyAndLeavesTheUnreadListWhenClosed() throws Exception {
		entregar("INBOX", "Plano", "cuerpo plano", "text/plain", false, 3);
		entregar("INBOX", "Html", "<p>cuerpo <b>html</b></p>", "text/html", false, 4);
		MimeMultipart alternativa = new MimeMultipart("alternative");
		MimeBodyPart plano = new MimeBodyPart();
		plano.setText("alternativa plana");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<p>alternativa html</p>", "text/html");
		alternativa.addBodyPart(plano);
		alternativa.addBodyPart(html);
		entregar("INBOX", "", alternativa, alternativa.getContentType(), false, 5);
		abrirApp(3);

		String[][] esperados = { { "(Sin Asunto)", "alternativa plana" }, { "Html", "cuerpo html" },
				{ "Plano", "cuerpo plano" } };
		for (int i = 0; i < esperados.length; i++) {
			Dialog d = abrir(0);
			assertEquals(esperados[i][0], texto(d, R.id.asunto));
			assertEquals("Profesor <profesor@uco.es>", texto(d, R.id.remitente));
			assertTrue(texto(d, R.id.contenido), texto(d, R.id.contenido).contains(esperados[i][1]));
			d.cancel();
			int quedan = esperados.length - i - 1;
			esperar(() -> filas(lista) == quedan);
		}
		for (StoredMessage m : servidor.getManagers().getImapHostManager()
				.getInbox(servidor.getUserManager().getUser(USER)).getMessages()) {
			assertTrue(m.getFlags().contains(Flags.Flag.SEEN));
		}
	}

	@Test
	public void replyOpensTheSendScreenWithSenderAndSubject() throws Exception {
		entregar("INBOX", "Examen", "hola", "text/plain", false, 3);
		abrirApp(1);

		abrir(0).findViewById(R.id.responder).performClick();

		Intent respuesta = shadowOf(a).getNextStartedActivity();
		EnviarCorreo enviar = Robolectric.buildActivity(EnviarCorreo.class, respuesta).setup().get();
		assertEquals("profesor@uco.es", ((EditText) enviar.findViewById(R.id.editText1)).getText().toString());
		assertEquals("Examen", ((EditText) enviar.findViewById(R.id.editText2)).getText().toString());
	}

	@Test
	public void refreshListsNewMailFirst() throws Exception {
		entregar("INBOX", "Viejo", "hola", "text/plain", false, 3);
		abrirApp(1);

		Folder abierta = a.folder;
		entregar("INBOX", "Nuevo", "hola", "text/plain", false, 4);
		shadowOf(a).clickMenuItem(R.id.refresh_mail);

		// The list's data changes only on the UI thread: while the loader runs, and until this
		// thread takes its result, the list stays as the refresh left it.
		long fin = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < fin) {
			assertEquals(0, filas(lista));
			Thread.sleep(10);
		}
		esperar(() -> filas(lista) == 2);
		// The reload uses the folder that is open, or closes it: no connection is left behind.
		assertTrue(abierta == a.folder || !abierta.isOpen());
		assertEquals("Nuevo", asunto(lista, 0));
		assertEquals("Viejo", asunto(lista, 1));
	}
}
