/*
 * Lists the user's mail from an IMAP server and opens any message in a dialog. User, password and
 * load flags live in the UCOCHECKER preferences: onStart reads the credentials and stores the
 * server's folder names there, and onResume reads the flags and starts CargadorMensajes. That task
 * calls cargarMensajes on a pool thread, which either searches unread messages or fetches one page
 * of all messages from the folder named by FOLDER, then appends them to the list on the UI thread.
 * The session, store and folder fields are created on first use and reused by later loads, and
 * onDestroy closes them and resets the stored flags. Tapping a row runs ObtenerMensaje to render
 * the body; closing the dialog marks the message read and, in unread mode, removes its row.
 */
package com.galdazo.ucochecker;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;

import org.json.JSONArray;

public class UCOMailCheckerActivity extends UCMBase {

	public static final boolean DEBUG = true;
	
	/**
	 * Set after each load from whether the list is empty; while true the scroller asks for no
	 * further pages.
	 */
	private boolean NOMAIL = false;
	/**
	 * Set by leerCredenciales, true only when both stored user and password are non-empty; it
	 * gates the folder listing, the loading in onResume and the send menu item.
	 */
	private boolean CREDENCIALES_ON = false;

	Context c;
	private NotificationManager nm; 
	Intent notificationIntent;
	
	public static String one =
		"YOUR_PUBLIC_KEY_PART_ONE";

	CharSequence tickerText="";

	CharSequence contentTitle="";

	/**
	 * Stays null until inicializarPropiedades builds it, and cargarMensajes passes it to
	 * Session.getInstance, so that method must run before the first load.
	 */
	Properties prop = null;
	private String user = "";
	private String pass = "";	
	private int parar = 0;
	/**
	 * The open IMAP folder is kept between loads so paging and later flag changes act on the same
	 * folder; cargarMensajes replaces it when FOLDER changes and onDestroy closes it.
	 */
	Folder folder;
	private ProgressBar pbutton;
	ProgressDialog progreso;

 	Dialog dialog;

	private AlertDialog alerta;

	ListView listaMensajes;

	Address[] direcciones;
	/**
	 * Backs the list's adapter and is read by AdaptadorMensajes.getView by position; refresh swaps
	 * in a new list together with a new adapter.
	 */
	List<Mensaje> mensajes=new ArrayList<Mensaje>();
	AdaptadorMensajes adaptador=null;
	boolean bandera=true;
	/**
	 * Index of the tapped row; the cancel handler uses it to decide whether to remove that row or
	 * reload.
	 */
	int pos_mensaje=0;
	int pos_borrar=0;
	
	/**
	 * Raw result of the last search or page fetch, set to null once converted into Mensaje items.
	 */
	Message[] mensa=null;
	/**
	 * In all-messages mode these hold the 1-based numbers bounding the last fetched page; both at
	 * 0 means the next load starts again from the newest message.
	 */
	int upper_limit=0;
	int lower_limit=0;
	/**
	 * Copied from preferences in onResume; true there starts a fresh load.
	 */
	private boolean NEEDSLOAD =  true;
	
	Session sesion=null;
	Store store=null;
	/**
	 * True while a load is in progress. It starts true so the scroller cannot start a page before
	 * the first load completes, and CargadorMensajes clears it on the UI thread.
	 */
	private boolean LOADINMORE = true;
	
    public int currentFirstVisibleItem;

    public int currentVisibleItemCount;

    public int currentScrollState;
	private String FOLDER_TO_LOAD;
	/**
	 * Read from preferences in onResume and cleared when a load completes; while true the scroller
	 * does not page.
	 */
	private boolean INITIATING;
	/**
	 * True lists every message of the folder page by page; false lists only messages without the
	 * SEEN flag.
	 */
	boolean LOADALL;
	private boolean LOADALLININIT;



	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Fabric.with(this, new Crashlytics());
	    setContentView(R.layout.main);
	    
		prepareDrawerLayout();


	    INITIATING = true;
	    c=getApplicationContext();
	    	    
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
		// 50 is the id showNot posts under; cancelAll then clears every other notification of the
		// app as well.
		nm.cancel(50);
		nm.cancelAll();
	    	    
	    listaMensajes = (ListView) findViewById(R.id.listamensajes);
	    listaMensajes.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// The row position indexes mensajes directly, as the adapter shows that list
					// in its own order.
					pos_mensaje=position;
					
					dialog = new Dialog(UCOMailCheckerActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.mensajedialog);
					// This progress dialog stays up until ObtenerMensaje.onPostExecute dismisses
					// it.
					progreso = ProgressDialog.show(UCOMailCheckerActivity.this, "", "Cargando Mensaje...", true);
					progreso.show();
					
					// Clamps a position past the end to the last index, e.g. position 7 with 5
					// messages becomes 4.
					if (pos_mensaje>=mensajes.size()) {
						pos_mensaje=mensajes.size()-1;
					}

					Log.e("UCM","Posicion pulsada: "+pos_mensaje);					
					// The dialog must already hold its layout here, because ObtenerMensaje looks
					// up its content TextView when the task object is created.
					ObtenerMensaje ele = new ObtenerMensaje();
					ele.execute(mensajes.get(pos_mensaje).getMsg());					
			}
	    });	    
	    
	  }

		private void prepareDrawerLayout() {

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerList = (ListView) findViewById(R.id.left_drawer);
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			String cl = this.getLocalClassName();
			String app_name = this.getResources().getString(R.string.app_name_html);
			super.prepareDrawerLayout(cl, app_name);
	}
	  
	/**
	 * Reads subject, sender and body of one message on a worker thread and writes the body into
	 * the dialog's content view; onPostExecute then sets subject, sender and reply button and
	 * shows the dialog.
	 */
	private class ObtenerMensaje extends AsyncTask<Message, Object, Object>{
	    Message men;
		String finalContent="";
		String finalSubject;
		String finalRemitente;
		Boolean htmll = false;
	    TextView contenido = (TextView)dialog.findViewById(R.id.contenido);

		
		@Override
		protected Object doInBackground(Message... message) {

			// Only the first message passed to execute is used.
			men=message[0];
			
				try {
				  	try {
				  		// An empty subject shows as (Sin Asunto); a null subject throws on equals,
				  		// lands in the catch and gets the same text.
				  		if (men.getSubject().equals("")) {
				  			finalSubject = "(Sin Asunto)";
				  		}else{
				  			finalSubject = men.getSubject();
				  		}
				  	} catch (Exception e) {
						e.printStackTrace();
						finalSubject = "(Sin Asunto)";
					}
					
					
					// The sender array is kept in the outer field so the reply button can read its
					// first address. With several senders only the first is shown followed by " y
					// más"; names are decoded with MimeUtility.decodeText.
					direcciones=men.getFrom();
					if(direcciones.length>1){
    	        		finalRemitente=MimeUtility.decodeText(direcciones[0].toString())+" y más";
					}
					else{
				        finalRemitente=MimeUtility.decodeText(direcciones[0].toString());
					}
					
			        Log.w("UCM","CONTENT TYPE::: "+men.getContentType());
			        // Pooled threads are reused, and a thread takes only one Looper.
			        if (Looper.myLooper() == null) {
			        	Looper.prepare();
			        }
			        // The body is chosen by MIME type: plain text is appended as is, HTML is
			        // converted with Html.fromHtml, and multipart bodies are walked part by part
			        // below. Any other top-level type leaves the content empty.
			        if (men.isMimeType("text/plain")){
						Log.w("UCM" , "TEXTO");
						contenido.append(men.getContent().toString());
						
					}else if (men.isMimeType("text/html")){						
						Log.w("UCM" , "HTML");
						// Center tags are removed before conversion; the text is wrapped in html
						// tags.
						String con = men.getContent().toString().replace("<center>", "").replace("</center>", "");
						con = "<html>"+con+"</html>";
							htmll=true;
						contenido.append(Html.fromHtml(con));
						// Autolinking is turned off so that Linkify adds web links only, and
						// LinkMovementMethod makes those links respond to taps.
						contenido.setAutoLinkMask(0);
						Linkify.addLinks(contenido,Linkify.WEB_URLS);
						contenido.setMovementMethod(LinkMovementMethod.getInstance());
				    }else if (men.isMimeType("multipart/*")){
				    	Log.w("UCM" , "MULTIPART");
				    	finalContent="";
				    	contenido.setText("");										
						Multipart partes = (Multipart)men.getContent();
						BodyPart p;
						String con;

						for(int i = 0; i < partes.getCount(); i++){
							Log.d("UCM" , "MULTIPART: "+i);									
							p = partes.getBodyPart(i);										
							
							if (p.isMimeType("text/plain")){
								
								Log.d("UCM" , "TEXTO 2");									
								contenido.append(p.getContent().toString());	
								
							}else if (p.isMimeType("text/html")){
								
								Log.d("UCM" , "HTML 2");								 	 
								con = p.getContent().toString().replace("<center>", "").replace("</center>", "");	
								htmll = true;
								contenido.append(Html.fromHtml(con));	
								contenido.setAutoLinkMask(0);	
								Linkify.addLinks(contenido,Linkify.WEB_URLS);	
								contenido.setMovementMethod(LinkMovementMethod.getInstance());	
								
							}else if (p.isMimeType("multipart/alternative")){
								
								Log.d("UCM" , "MULTIPART: "+"ALTERNATIVE");									
								Multipart partes2 = (Multipart)p.getContent();
								BodyPart p2;
								if (partes2.getCount()>0){
									
									for(int l = 0; l<partes2.getCount();l++){
										p2=partes2.getBodyPart(l);
										
										if (p2.isMimeType("text/plain")){
											Log.w("UCM" , "WOW: "+"ES TEXTO");
											contenido.append(p2.getContent().toString());	
										}else if (p2.isMimeType("text/html")){
											Log.w("UCM" , "WOW: "+"ES multipart/alternative + html");
											con = p2.getContent().toString().replace("<center>", "").replace("</center>", "");	
											htmll = true;
											contenido.append(Html.fromHtml(con));
											contenido.setAutoLinkMask(0); 
											Linkify.addLinks(contenido,Linkify.WEB_URLS);	 
											contenido.setMovementMethod(LinkMovementMethod.getInstance());	
										}
										contenido.append("");
									}
								}
							}
							contenido.append("");
						}
					}
							
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {				
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every failure is only printed, so the dialog still shows whatever was gathered
			// before it; the return value is not read.
			return 0;
		}

		@Override
		protected void onPostExecute(Object o){
			super.onPostExecute(o);
			Log.i("UCM" , "ON POST EXECUTE OBTENER MESNSAJE");
			
			Button responder=(Button)dialog.findViewById(R.id.responder);
			TextView asunto = (TextView)dialog.findViewById(R.id.asunto);
			TextView remitente = (TextView)dialog.findViewById(R.id.remitente);
			

				responder.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent in = new Intent(UCOMailCheckerActivity.this, EnviarCorreo.class);
						// The reply goes to the first From address, which is cast to
						// InternetAddress, and carries the original subject.
						in.putExtra("email", ((InternetAddress) direcciones[0]).getAddress());
						in.putExtra("asunto", finalSubject);
						startActivity(in);
					}
				});

			
			// Reply is offered only while the shown folder is INBOX.
			if (FOLDER.equals("INBOX")) {
				responder.setVisibility(View.VISIBLE);
			}else{
				responder.setVisibility(View.GONE);
			}
			
			asunto.setText(finalSubject);
			
			remitente.setText(finalRemitente);
			contenido.setAutoLinkMask(0);
			Linkify.addLinks(contenido,Linkify.WEB_URLS);						    
			contenido.setMovementMethod(LinkMovementMethod.getInstance());
 			
			// Dismissed only if still showing, as the user may have closed it already.
			if(progreso.isShowing()){
				progreso.dismiss();
			}

 			dialog.show();
 			
	        dialog.setCancelable(true);
	        
	        
	        // Cancelling the dialog marks the message read on the server. This runs on a new
	        // thread because setFlag talks to the server, and list changes are posted back to the
	        // UI thread.
	        dialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialogInterface) {

					// Marca el mensaje como leído fuera del hilo de la interfaz
					Thread clean = new Thread() {
	    			    @Override
	    			    public void run() {
	    			    	try {
								// While the index is still inside the list the message gets the
								// SEEN flag; otherwise the list is emptied and a fresh load is
								// started.
								if (mensajes.size()>pos_mensaje) {
						    		men.setFlag(Flag.SEEN, true);
						    		// In unread mode the row is removed because the message no
						    		// longer matches the unread search; in all-messages mode it
						    		// stays.
						    		if (!LOADALL) {
										runOnUiThread(new Runnable() {
											public void run() {
												mensajes.remove(pos_mensaje);
									    		adaptador.notifyDataSetChanged();
									    		if (mensajes.isEmpty()) {
									    			mostrarCustomToast(getResources().getString(R.string.toast_sin_correos), Toast.LENGTH_LONG);
												}
											}
										});										    							    			
							    		
									}
								}
								else{
									runOnUiThread(new Runnable() {
										public void run() {
								    		mensajes.clear();
								    		adaptador.notifyDataSetChanged();
										}
									});
				    			    new CargadorMensajes().executeOnThreadPool();
								}
							} catch (MessagingException e) {
								e.printStackTrace();
							}	    			    	
	    			    }
	    			};
	    			
						clean.start();
					
					
				}
			});
	        

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// The menu resource depends on LOADALL, which onResume reads from preferences.
		if (LOADALL) {
			inflater.inflate(R.menu.uco_mail_checker_all, menu);
		}else{
			inflater.inflate(R.menu.uco_mail_checker, menu);
		}

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.refresh_mail) {

			handled = true;

			showIndeterminateProgress();

			// Zero limits make cargarMensajes start again from the newest message.
			upper_limit=0;
			lower_limit=0;

			// A fresh list and adapter replace the old ones only when a list was already shown;
			// otherwise formatearMensajes creates the adapter after the load.
			if (mensajes != null && adaptador != null) {

				mensajes.clear();
				mensa = null;
				mensajes = new ArrayList<Mensaje>();
				adaptador = new AdaptadorMensajes(UCOMailCheckerActivity.this,
						mensajes);
				listaMensajes.setAdapter(adaptador);
			}

			new CargadorMensajes().executeOnThreadPool();

		}else if (id == R.id.send_mail) {
			handled = true;

				// Sending needs stored credentials; without them only an alert is shown.
				if (CREDENCIALES_ON) {
					
					Intent in = new Intent(UCOMailCheckerActivity.this,EnviarCorreo.class);
					startActivity(in);
					
				}else{
					Crouton.showText(this,
							"Sin usuario y contraseña no se pueden enviar emails.", Style.ALERT);
				}

		} else {
			// Any other item is handled by UCMBase.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cierra la carpeta y el almacén IMAP fuera del hilo de la interfaz
		Thread clean = new Thread() {
		    @Override
		    public void run() {
		    	try {
	    	    	if (folder!=null)
						if(folder.isOpen()){
							folder.close(true); 
						}
	    	    	if (store!=null) {
	    	    		store.close();
	    	    	}
				} catch (MessagingException e) {
					e.printStackTrace();
				}
		    }
		};
		
		clean.start();		
		
 		// Resets the stored flags so the next start does a fresh load of unread messages from
 		// INBOX.
 		SharedPreferences settings = c.getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
 		SharedPreferences.Editor editor = settings.edit();
 		editor.putBoolean("NEEDSLOAD", true);
 		editor.putBoolean("LOADALL", false);
 		editor.putString("folder_lo_load", "INBOX");
 		editor.putBoolean("INITIATING",true);
 		editor.commit();		
 		 		
		Crouton.cancelAllCroutons();
	
 		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		super.onActivityResult(requestCode, resultCode, data);
		Log.d("UCM", "onActivityResult handled by IABUtil.");

	}
	

	
	/**
	 * Before HONEYCOMB_MR1 the layout's own ProgressBar is shown, looked up on first use; later
	 * versions use the window's indeterminate progress.
	 */
	public void showIndeterminateProgress() {

	    if (BUILD_CODE < Build.VERSION_CODES.HONEYCOMB_MR1) {

	        if (pbutton == null) pbutton = (ProgressBar) findViewById(R.id.pbut);
	        pbutton.setVisibility(View.VISIBLE);

	    }
	    else {

	        setProgressBarIndeterminateVisibility(true);

	    }

	}
	
	public void dismissIndeterminateProgress() {

	    // On older versions pbutton is only looked up in showIndeterminateProgress, so that method
	    // must have run before this one.
	    if (BUILD_CODE < Build.VERSION_CODES.HONEYCOMB_MR1) {

	        pbutton.setVisibility(View.GONE);

	    }
	    else {

	        setProgressBarIndeterminateVisibility(false);

	    }

	}
	

/**
 * Inflates each row once and keeps its TextViews in a ViewHolder stored as the view's tag, so
 * recycled rows skip findViewById; the data comes from the outer mensajes list at the row's
 * position.
 */
class AdaptadorMensajes extends ArrayAdapter<Mensaje> {
	Activity context;
	List<Mensaje> items;

	public AdaptadorMensajes(Activity context, List<Mensaje> listin) {
		super(context, R.layout.mensaje, listin);
		this.context = context;
		this.items = listin;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		ViewHolder holder;
		
		if (item == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			item = inflater.inflate(R.layout.mensaje, null);

			holder = new ViewHolder();
			holder.subject = (TextView) item.findViewById(R.id.asunto);
			holder.fromwho = (TextView) item.findViewById(R.id.from);
			holder.datetime = (TextView) item.findViewById(R.id.dateandtime);

			item.setTag(holder);
		}else{
			holder = (ViewHolder) item.getTag();
		}
		
		// Any failure while filling a recycled row blanks all three fields, so no text is left
		// over from the message shown there before; an unsupported encoding only prints and keeps
		// what was set.
		try {
			Mensaje m = mensajes.get(position);
			holder.subject.setText(m.getAsunto());					 
			holder.fromwho.setText(MimeUtility.decodeText(m.getDireccion().toString()));		
			holder.datetime.setText(m.getDate());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
			holder.subject.setText("");
			holder.fromwho.setText("");
			holder.datetime.setText("");
		}
				
		return (item);
	 
	}

	}

	/**
	 * Holds the three TextViews of one row, stored as that row's tag.
	 */
	static class ViewHolder {
		TextView subject;
		TextView fromwho;
		TextView datetime;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("UCM","UCM ON START");
		// Credentials are read again on each start, so values changed in settings take effect on
		// return.
		leerCredenciales();
		new LoadFolders().executeOnThreadPool();

	}
	
	/**
	 * Connects to the store if needed, lists the top-level folders under the default folder and
	 * saves their full names as a JSON array string under folders_array; onPostExecute then asks
	 * the base class to refresh its menu.
	 */
	private class LoadFolders extends AsyncTask<Object,Object,Object>{

		 public void executeOnThreadPool(Object... data) {
			// From ICE_CREAM_SANDWICH on, tasks are put on the thread pool executor so this one
			// can run alongside others; earlier versions use execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
			} else {
				execute(data);
			}
		 }
		
		@Override
		protected Object doInBackground(Object... params) {
			if (CREDENCIALES_ON) {
				inicializarPropiedades();
				if (sesion==null) {
					sesion = Session.getInstance(prop);
				}
				try {
	    	    	 if (store==null) {
	        	    	store=sesion.getStore("imap");	    	    		
					}
	    	    	 if (!store.isConnected()) {
	    	    			store.connect("leercorreo.uco.es", user, pass);
					}
					Folder[] f = store.getDefaultFolder().list();

					SharedPreferences prefs = c.getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < f.length; i++)
						jsonArray.put(f[i].getFullName());
					
					editor.putString("folders_array", jsonArray.toString());
					System.out.println(jsonArray.toString());
					editor.commit();

				} catch (AuthenticationFailedException e) {
					showNot("Error en el usuario/contraseña");
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}					
			}
			return null;
 		}
		
		@Override
		protected void onPostExecute(Object o){
			super.onPostExecute(o);
			UCOMailCheckerActivity.super.refreshMenu();
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.e("UCM","RESUME UCM PRINCIPAL");
		
		if (CREDENCIALES_ON) {
			SharedPreferences settings = c.getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
		 	SharedPreferences.Editor editor = settings.edit();
		 	
		 	
		 	// The flags are read on every resume, as they live in preferences; defaults give a
		 	// fresh load of unread messages from INBOX.
		 	INITIATING = settings.getBoolean("INITIATING", true);
		 	LOADALL = settings.getBoolean("LOADALL", false);
			NEEDSLOAD = settings.getBoolean("NEEDSLOAD", true);
		   
			FOLDER_TO_LOAD = settings.getString("folder_lo_load", "INBOX");
			// FOLDER is what cargarMensajes opens and what the reply button checks.
			FOLDER = FOLDER_TO_LOAD;
			if (LOADALL) {
				super.setTitle(Html.fromHtml(getResources().getString(R.string.all_msg_title)));
				getSupportActionBar().setTitle(Html.fromHtml("<b><font color='#FFA438'>"+FOLDER+"</font></b>"));
 			}else{
				super.setTitle(Html.fromHtml(getResources().getString(R.string.unread_msg_title)));
	        	getSupportActionBar().setTitle(Html.fromHtml(getResources().getString(R.string.unread_msg_title)));	        	 		
			}
			
			
			// NEEDSLOAD is set false and saved, so later resumes keep the current list until the
			// stored flag is true again, as onDestroy sets it.
			if(NEEDSLOAD) {
				
				upper_limit=0;
				lower_limit=0;
				
				NEEDSLOAD = false;
				editor.putBoolean("NEEDSLOAD", NEEDSLOAD);
				// With no connected network an alert shows and wireless settings open instead of
				// loading.
				if (checkConex(getBaseContext())) {
					if (mensajes != null && adaptador != null) {

						mensajes.clear();
						adaptador.clear();
						adaptador.notifyDataSetChanged();
					}
					showIndeterminateProgress();
					new CargadorMensajes().executeOnThreadPool();
				} else{
					mostrarCustomToast(getResources().getString(R.string.toast_sin_red), Toast.LENGTH_LONG);
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					   intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
					                   Intent.FLAG_ACTIVITY_NEW_TASK);
					   startActivityForResult(intent, 0);
				}				

			}
			// Commits the NEEDSLOAD change made above.
			editor.commit();
		}
	}

	/**
	 * Reads the stored user and password and returns whether both are non-empty; either one empty
	 * shows an alert. CargadorMensajes calls it before each load as well.
	 */
	public boolean leerCredenciales(){

 		SharedPreferences settings = c.getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
	   
		user = settings.getString("user_key", "");
		pass = settings.getString("user_secret", "");

		
		if ((user.equals("")||pass.equals(""))) {
			Crouton.showText(this, "Configura Usuario y Contraseña en Configuración", Style.ALERT);
			CREDENCIALES_ON = false;
		}
		else{
			CREDENCIALES_ON = true;
		}
		
		return CREDENCIALES_ON;
			
	}
	
	public void inicializarPropiedades(){
		// Built once and reused. IMAP runs over SSL on port 993 with STARTTLS off. Fallback is
		// disabled so a failed SSL connection does not retry in plain text, and the server's
		// certificate must name the host.
		if(prop==null){
			prop = new Properties();
					prop.setProperty("mail.imap.starttls.enable", "false");

					// Requerido para SSL
					prop.setProperty("mail.imap.socketFactory.class",
							"javax.net.ssl.SSLSocketFactory");
					prop.setProperty("mail.imap.socketFactory.fallback", "false");
					prop.setProperty("mail.imap.ssl.checkserveridentity", "true");
					prop.setProperty("mail.imap.port", "993");
					prop.setProperty("mail.imap.socketFactory.port", "993");
		}		
	}
	
	/**
	 * Connects the shared store if needed, opens FOLDER read-write, gets either the unread
	 * messages or the next page, turns them newest first into Mensaje items and appends those on
	 * the UI thread. prop must have been built before the first call.
	 */
	public void cargarMensajes(){
		
		if (sesion==null) {
			sesion = Session.getInstance(prop);
		}
            
        try {
        	
        	if (store==null) {
            	store=sesion.getStore("imap");
			}
        	if (!store.isConnected()) {
				store.connect("leercorreo.uco.es", user, pass);
			}
        	
        	// The folder is fetched again when FOLDER has changed, so the change takes effect on
        	// the next load. The previous one is closed first, so that its connection is let go;
        	// the same folder stays open, as the messages already listed belong to it.
        	if(folder==null){
        		
        			folder = store.getFolder(FOLDER);
 
        	}
        	else if (!folder.getFullName().equals(FOLDER)) {
        		if (folder.isOpen()) {
        			folder.close(false);
        		}
				folder = store.getFolder(FOLDER);
        	}

            // Read-write access lets the cancel handler later set the SEEN flag on the same open
            // folder.
            if (!folder.isOpen()) {
                folder.open(Folder.READ_WRITE);
			}

            if (!LOADALL) {
            	// Unread mode returns the whole result of the search each time and does no paging.
            	mensa = folder.search(
	                    new FlagTerm(new Flags(Flag.SEEN), false));	
			}else{
				
				// Paging for "all messages" mode works downward from the newest message. Both
				// limits at 0 means a fresh load, which refresh and onResume arrange. With 25
				// messages the first page is 15..25, which is 11 messages. The next call gives
				// 4..14 and the last 1..3: a page never goes below message 1, and once message 1
				// is listed a further call gives no messages. A folder of 10 or fewer is read
				// whole as 1..count.
				if (upper_limit==0 && lower_limit==0) {
					upper_limit = folder.getMessageCount();
					if (upper_limit<=10) {
						lower_limit = 1;
					}else{
						lower_limit = folder.getMessageCount()-10;						
					}
				}else{
					upper_limit = lower_limit-1;
					lower_limit = Math.max(1, upper_limit-10);
				}

				mensa = folder.getMessages(lower_limit, upper_limit);
			}
	        
	        DateFormat df = new SimpleDateFormat("dd-MM-yyyy - HH:mm", Locale.getDefault());        	    
	        Mensaje o;
	        final List<Mensaje> nuevos = new ArrayList<Mensaje>();
			// Walks the array from its end so the highest numbered, newest message comes first.
			// Each item keeps the first From address, the subject, the Message itself for opening
			// later and the received date as day-month-year then hour and minute.
			for(int i=mensa.length-1;i>=0;i--){
        	   o=new Mensaje(mensa[i].getFrom()[0],mensa[i].getSubject(),mensa[i],df.format(mensa[i].getReceivedDate()));									
        	   nuevos.add(o);					 
           }
			mensa=null;
			// mensajes backs the list's adapter, so it grows only on the UI thread, and the list
			// is told at once.
			runOnUiThread(new Runnable() {
				public void run() {
					mensajes.addAll(nuevos);
					formatearMensajes();
				}
			});

        }catch (AuthenticationFailedException e){
        	runOnUiThread(new Runnable() {
        		public void run() {
        			dismissIndeterminateProgress();
        		}
        	});
			showNot("Error en el usuario/contraseña");
			finish();        	
        }catch(Exception e){
        	e.printStackTrace();
        }

	}
	
	/**
	 * Runs on the UI thread; the adapter is created on the first call only, and every call
	 * notifies it and sets the scroll listener again.
	 */
	public void formatearMensajes(){

		if(adaptador==null){
     	    adaptador = new AdaptadorMensajes(this, mensajes);
    		listaMensajes.setAdapter(adaptador);
		}
		
		adaptador.notifyDataSetChanged();
		
		listaMensajes.setOnScrollListener(scroller);
		
	}
	

	    /**
	     * Loads the next page in all-messages mode when the last row comes on screen, e.g. rows 20
	     * to 29 visible out of 30 gives lastItem 30, equal to the total.
	     */
	    OnScrollListener scroller = new OnScrollListener() {
	    	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
		        int lastItem = firstVisibleItem + visibleItemCount;
		        
		        if(LOADALL && !INITIATING && lastItem == totalItemCount){
		            // Needs more than 10 rows: a folder of 10 or fewer messages is read whole in
		            // one page, so it never pages. NOMAIL and LOADINMORE stop loads after an empty
		            // result or while one is running.
		            if(totalItemCount>10 && !NOMAIL && !LOADINMORE) {
		            	
		            	// Set before the task starts so the many scroll callbacks during the load
		            	// start no second one.
		            	LOADINMORE = true;
		            	Crouton.showText(UCOMailCheckerActivity.this, "Cargando más mensajes...", propiosCrouton);
		            	showIndeterminateProgress();
		            	new CargadorMensajes().executeOnThreadPool();
		        }
		    }
		        
		        
				
			}
	    	
		};	 
		

		public void mostrarCustomToast(String mensaje, int duration){
			
			// The message shows as a Crouton alert.
			Crouton.showText(this, mensaje, Style.ALERT);

	 	}
		
		/**
		 * Posts a notification under id 50 whose tap opens Preferencias; vibration, sound and
		 * light are added according to the stored preferences.
		 */
		public void showNot(String mensaje){

			int icon = R.drawable.notificacion;
			notificationIntent = new Intent(this, Preferencias.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);
	
			tickerText = mensaje;
			contentTitle = mensaje;

			long when = System.currentTimeMillis();
			
					NotificationCompat.Builder notification = new		  
		  	NotificationCompat.Builder(this);
		  	notification.setContentIntent(contentIntent)
		    .setSmallIcon(icon)
		    .setTicker(tickerText)
		    .setWhen(when)
		    .setAutoCancel(true)
		    .setContentTitle(contentTitle)
		    .setContentText(tickerText);	
		    // The chosen alerts add up: setDefaults takes them all at once.
		    int defaults = 0;
		    if (leerEstadoNotVib()) {

		    	defaults |= Notification.DEFAULT_VIBRATE;
		    	
			}
		    
			
		    if(leerEstadoNotSound()){

		    	defaults |= Notification.DEFAULT_SOUND;

			}
		    
			
		    if (leerEstadoNotLed()) {

				  defaults |= Notification.DEFAULT_LIGHTS;
				  // The light blinks white, 1500 ms on and 1500 ms off.
				  notification.setLights( Color.WHITE, 1500, 1500);

			}

		    

		    notification.setDefaults(defaults);

		    nm.notify(50, notification.build());

			
		}
		
	public boolean leerEstadoNotVib(){
		
 		SharedPreferences settings = c.getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
		// The preference defaults to false when it has never been stored.
		return settings.getBoolean("vibracion", false);
		
	}

	public boolean leerEstadoNotSound(){
		
 		SharedPreferences settings = c.getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
		// Defaults to false when the preference is unset.
		return settings.getBoolean("sonido",false);
		
	}
	public boolean leerEstadoNotLed(){
		
 		SharedPreferences settings = c.getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
		// Defaults to false when the preference is unset.
		return settings.getBoolean("luz", false);

	}
	
    /**
     * Returns true when any network reports the CONNECTED state, and false when there is no
     * connectivity service or no network list.
     */
    public static boolean checkConex(Context ctx)
    {
        ConnectivityManager connectivity = (ConnectivityManager) ctx
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
 
        }
        return false;
    }	
	
	/**
	 * Runs one load: it checks credentials, builds the properties and calls cargarMensajes, then
	 * on the UI thread clears INITIATING and LOADINMORE, hides progress and sets NOMAIL. Without
	 * credentials it only hides progress and closes the activity.
	 */
	private class CargadorMensajes extends AsyncTask<Object,Object,Object>{
		
		 public void executeOnThreadPool(Object... data) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
			} else {
				execute(data);
			}
		 }
		
		@Override
		protected Object doInBackground(Object... params) {

			Log.i("UCM" , "CARGANDO MENSAJES");
			if (leerCredenciales()) {
				
				inicializarPropiedades();
				cargarMensajes();
				// This Runnable is posted after the one cargarMensajes posted, so the new items
				// are already in the list when it runs.
				runOnUiThread(new Runnable() {
					public void run() {
						formatearMensajes();
						INITIATING = false;
						if (LOADINMORE) {
							LOADINMORE = false;
						}
						dismissIndeterminateProgress();
						// NOMAIL follows the whole list, not the last page, so it becomes true
						// only when nothing at all is listed.
						if (mensajes.isEmpty()) {
							NOMAIL = true;
							mostrarCustomToast(getResources().getString(R.string.toast_sin_correos2), Toast.LENGTH_SHORT);
						}else{
							NOMAIL =  false;
						}
					}
				});				
			
			}else {
				
				runOnUiThread(new Runnable() {
					public void run() {
						dismissIndeterminateProgress();
						finish();
					}
				});
			}
			
			return null;
			
		}
		
	}
  	   	
}
