package com.galdazo.ucochecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A folder chosen in the drawer lists all its messages, page by page down to message 1. */
public class FoldersTest extends MailTestBase {

	private ActivityController<UCOMailCheckerActivity> controller;

	/** Taps the drawer's entry; as the framework does, the restart reaches the same screen paused. */
	private void elegir(String entrada) {
		ListView drawer = (ListView) controller.get().findViewById(R.id.left_drawer);
		int posicion = 0;
		while (!drawer.getAdapter().getItem(posicion).equals(entrada)) {
			posicion++;
		}
		shadowOf(drawer).performItemClick(posicion);
		Intent reinicio = shadowOf(controller.get()).getNextStartedActivity();
		assertTrue((reinicio.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		controller.pause().newIntent(reinicio).resume();
	}

	private String titulo() {
		return controller.get().getSupportActionBar().getTitle().toString();
	}

	@Test
	public void folderListsAllItsMessagesPageByPageThenUnreadViewReturns() throws Exception {
		servidor.getManagers().getImapHostManager().createMailbox(servidor.getUserManager().getUser(USER), "Archivo");
		for (int i = 1; i <= 25; i++) {
			entregar("Archivo", "m" + i, "hola", "text/plain", true, i);
		}
		entregar("INBOX", "Sin leer", "hola", "text/plain", false, 1);
		credenciales(USER, PASS);
		controller = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup();
		ListView lista = (ListView) controller.get().findViewById(R.id.listamensajes);
		ListView drawer = (ListView) controller.get().findViewById(R.id.left_drawer);
		esperar(() -> filas(lista) == 1 && filas(drawer) == 4);

		elegir("Archivo");
		esperar(() -> filas(lista) == 11);
		assertEquals("Archivo", titulo());
		assertEquals("m25", asunto(lista, 0));
		assertEquals("m15", asunto(lista, 10));

		while (filas(lista) < 25) {
			int antes = filas(lista);
			lista.setSelection(antes - 1);
			// A page is whole once its loader has let go of the fetched array.
			esperar(() -> filas(lista) > antes && controller.get().mensa == null);
		}
		Set<String> asuntos = new HashSet<String>();
		for (int i = 0; i < filas(lista); i++) {
			asuntos.add(asunto(lista, i));
		}
		assertEquals(25, filas(lista));
		assertEquals(25, asuntos.size());
		assertEquals("m1", asunto(lista, 24));

		elegir("Mensajes sin leer");
		esperar(() -> filas(lista) == 1 && asunto(lista, 0).equals("Sin leer"));
		assertEquals("Mensajes sin leer", titulo());
	}
}
