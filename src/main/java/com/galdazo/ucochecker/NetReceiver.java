/*
 * Broadcast receiver that may start Servicio with the NET_RECEIVER action whenever a broadcast
 * does not carry noConnectivity set to true. It starts the service only if the check_with_red
 * preference is on (it defaults to true) and more than 300 seconds have passed both since the last
 * boot-time run and since its own last start. Both times are stored as Unix seconds in the
 * UCOCHECKER preferences, and after a start it records the current time as its own.
 */
package com.galdazo.ucochecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galdazo.ucochecker.service.Servicio;

public class NetReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of onReceive; readCheckWithNet reads preferences through it, so it works
	 * only after that assignment.
	 */
	Context context;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx;
		Log.e("UCM", "action: " + intent.getAction());
		boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
		if (noConnectivity) {
			Log.e("UCM", "SIN CONEXION: " + NetReceiver.class.getSimpleName());
		} else {
			Log.e("UCM", "CON CONEXION " + NetReceiver.class.getSimpleName());
			// comprobamos si esta marcada la comprobacion al
			// conectarnos o no
			if (readCheckWithNet()) {
				long last_boot_time = getLastBoot(ctx);
				long last_net_receiver = getLastNetReceiver(ctx);
				// All times are in seconds. A missing key reads as 0, so with nothing stored the
				// difference equals the current Unix time and passes the check; with a boot run
				// stored at 1000 and now at 1200, diference is 200 and the service is not started.
				long unixTime = System.currentTimeMillis() / 1000L;

				long diference = unixTime - last_boot_time;
				long diference_net = unixTime - last_net_receiver;
				// si se ha encendido y ha pasado un tiempo, se ejecuta el
				// comprobador de correos

				if (diference > 300 && diference_net > 300) {

					Log.e("UCM", "DE APAGADO A ENCENDIDO Y COMPROBAMOS EL CORREO");
					Intent i = new Intent(ctx, Servicio.class);
					i.setAction("com.galdazo.ucochecker.NET_RECEIVER");
					ctx.startService(i);
					// The time is recorded only after a start, so further connectivity broadcasts
					// within the next 300 seconds do not start the service again.
					updateLastNetReceiber(ctx, unixTime);
				}

			}

		}
	}

	public boolean readCheckWithNet() {
		SharedPreferences settings = context.getSharedPreferences("UCOCHECKER", Context.MODE_PRIVATE);
		return settings.getBoolean("check_with_red", true);
	}

	public void updateLastNetReceiber(Context context, long unixTime) {
		SharedPreferences settings = context.getSharedPreferences("UCOCHECKER", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putLong("last_netreceiver_executed", unixTime);
		// commit writes the value synchronously before returning.
		ed.commit();
	}

	public long getLastNetReceiver(Context context) {
		SharedPreferences settings = context.getSharedPreferences("UCOCHECKER", Context.MODE_PRIVATE);
		return settings.getLong("last_netreceiver_executed", 0);
	}

	/**
	 * Writes the same key that getLastBoot reads.
	 */
	public void updateLastBoot(Context context, long unixTime) {
		SharedPreferences settings = context.getSharedPreferences("UCOCHECKER", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putLong("last_boot_completed_launched", unixTime);
		ed.commit();
	}

	public long getLastBoot(Context context) {
		SharedPreferences settings = context.getSharedPreferences("UCOCHECKER", Context.MODE_PRIVATE);
		return settings.getLong("last_boot_completed_launched", 0);
	}
}
