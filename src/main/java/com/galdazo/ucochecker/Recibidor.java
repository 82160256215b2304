package com.galdazo.ucochecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Starts Servicio through its action string, unless the previous broadcast came less than 300 s
 * ago.
 */
public class Recibidor extends BroadcastReceiver
{
	private static final String TAG = "UcoChecker";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// OBTENEMOS UNIX TIME ACTUAL
		long unixTime = System.currentTimeMillis() / 1000L;

		long last_boot_time = getLastBoot(context);
		long diference = unixTime - last_boot_time;

		// Stored before the check, so every broadcast restarts the window, including skipped ones.
		// Broadcasts at 0, 200 and 400 s skip the last two.
		updateLastBoot(context, unixTime);

		// si han pasado menos de 5 minutos desde el ultimo arranque, no
		// hacemos caso
		if (diference > 300)
		{
			Intent servicio = new Intent();
			servicio.setAction("com.galdazo.ucochecker.Servicio");
			// Android 5.0 and later start a service only from an explicit intent.
			servicio.setPackage(context.getPackageName());
			context.startService(servicio);
		}
		Log.i(TAG, "ARRANCANDO EL SERVICIO POR BOOT:: " + diference);
	}

	// MODIFICAMOS LA ULTIMA VEZ QUE SE LANZO EL OBTENER CORREOS COMPLETADO AL
	// TERMINAR DE ENCENDERSE
	public void updateLastBoot(Context context, long unixTime)
	{
		SharedPreferences settings = context.getSharedPreferences("UCOCHECKER", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putLong("last_boot_completed_launched", unixTime);
		ed.commit();
	}

	// OBTENEMOS LA ULTIMA VEZ QUE SE LANZO EL OBTENER CORREOS COMPLETADO AL
	// TERMINAR DE ENCENDERSE
	public long getLastBoot(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("UCOCHECKER", Context.MODE_PRIVATE);
		// Defaults to 0, so the first broadcast always starts the service.
		return settings.getLong("last_boot_completed_launched", 0);
	}
}
