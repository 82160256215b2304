package com.galdazo.ucochecker;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What the settings screen stores is what the main screen reads mail with. */
public class PreferenciasTest extends MailTestBase {

	@Test
	public void userAndPasswordSetInTheSettingsLoadTheMail() throws Exception {
		entregar("INBOX", "Bienvenida", "hola", "text/plain", false, 3);
		Preferencias p = Robolectric.buildActivity(Preferencias.class).setup().get();
		((EditTextPreference) p.findPreference("user_key")).setText(USER);
		((EditTextPreference) p.findPreference("user_secret")).setText(PASS);

		UCOMailCheckerActivity a = Robolectric.buildActivity(UCOMailCheckerActivity.class).setup().get();
		ListView lista = (ListView) a.findViewById(R.id.listamensajes);
		esperar(() -> filas(lista) == 1);
		assertEquals("Bienvenida", asunto(lista, 0));
	}
}
