package com.galdazo.ucochecker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the main screen: the navigation drawer, which lists the unread view, the mailbox's
 * folders and the settings, and the folder that the screen shows.
 */
public class UCMBase extends ActionBarActivity {

	protected String FOLDER = "INBOX";
	protected final int BUILD_CODE = Build.VERSION.SDK_INT;
	/** The app's own Crouton style, for notices that are not errors: the titles' orange. */
	protected final Style propiosCrouton = new Style.Builder().setBackgroundColorValue(0xFFFFA438).build();

	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mTitle;
	private final List<String> entradas = new ArrayList<String>();
	private ArrayAdapter<String> adaptadorDrawer;

	/**
	 * Joins the drawer to the action bar's home button, showing app_name (HTML) while it is open,
	 * and fills its list.
	 */
	protected void prepareDrawerLayout(String cl, final String app_name) {
		adaptadorDrawer = new ArrayAdapter<String>(this, R.layout.file_row, entradas);
		mDrawerList.setAdapter(adaptadorDrawer);
		mDrawerList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				elegir(position);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				mTitle = getSupportActionBar().getTitle();
				getSupportActionBar().setTitle(Html.fromHtml(app_name));
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (mTitle != null) {
					getSupportActionBar().setTitle(mTitle);
				}
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		refreshMenu();
	}

	/**
	 * Entry 0 is INBOX's unread mail, the last one the settings, and those between the folders.
	 * A view is chosen through the keys that the main screen's onResume reads.
	 */
	private void elegir(int position) {
		mDrawerLayout.closeDrawer(mDrawerList);
		if (position == entradas.size() - 1) {
			startActivity(new Intent(this, Preferencias.class));
			return;
		}
		// The chosen view sets its own title, which the closing drawer must not put back.
		mTitle = null;
		SharedPreferences.Editor editor = getSharedPreferences("UCOCHECKER", MODE_PRIVATE).edit();
		editor.putBoolean("LOADALL", position > 0);
		editor.putString("folder_lo_load", position > 0 ? entradas.get(position) : "INBOX");
		editor.putBoolean("NEEDSLOAD", true);
		editor.commit();
		Intent intent = new Intent(this, getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Fills the drawer from the folder names stored under "folders_array" and has the action bar's
	 * menu made again.
	 */
	public void refreshMenu() {
		entradas.clear();
		entradas.add(Html.fromHtml(getString(R.string.unread_msg_title)).toString());
		try {
			JSONArray carpetas = new JSONArray(getSharedPreferences("UCOCHECKER", MODE_PRIVATE).getString("folders_array", "[]"));
			for (int i = 0; i < carpetas.length(); i++) {
				entradas.add(carpetas.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		entradas.add(getString(R.string.configuracion));
		adaptadorDrawer.notifyDataSetChanged();
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
