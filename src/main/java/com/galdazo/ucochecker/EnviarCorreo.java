/*
 * Screen for composing and sending a mail. onCreate fills the recipient and subject fields from
 * the launching intent's "email" and "asunto" extras and loads the stored user name and password.
 * The contacts button opens the contact picker after a short scale animation, and the chosen
 * contact's addresses are offered in a dialog and added to the recipient field. The send menu item
 * runs prepararMensaje, which checks the fields, appends the stored signature and passes on to
 * enviarCorreo. enviarCorreo splits the recipients on commas, validates each one, and sends over
 * SMTP on a background thread that reports through runOnUiThread and closes the screen on success;
 * every notice to the user is a Crouton alert shown by mostrarCustomToast.
 */
package com.galdazo.ucochecker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EnviarCorreo extends ActionBarActivity {

	private static final String TAG = "UcoChecker";
	/**
	 * Request code given to startActivityForResult for the contact picker and matched again in
	 * onActivityResult.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	EditText email;
	Button contacts;
	EditText cuerpo;
	EditText asunto;
	/**
	 * Filled by leerCredenciales in onCreate; the user name also forms the sender address when
	 * joined to a fixed domain in enviarCorreo.
	 */
	private String user = "";
	private String pass = "";
	public static String two = "j1Fp9alOBgkS/XkmCmbNJsnspXvVbUYCvTKas2EiyWF6C77gbsaiI74Yl0F6HBaYrEYLmJ3upBetJVP";
	/**
	 * Kept as a field so the list click listener, built before the dialog exists, can dismiss it
	 * once it is shown.
	 */
	private Dialog dialogoOpciones = null;
	AlertDialog.Builder builder = null;
	ListView modeList = null;
	ArrayAdapter<String> opcionesLongClick = null;
	String emailRecv = "";
	String asuntoRecv = "";
	/**
	 * Written and read only inside the send thread, to choose between the success and error paths.
	 */
	boolean good = true;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_mail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(Html.fromHtml("<b><font color='#FFA438'>Enviar Email</font></b>"));
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

		// extras is null when the activity starts without any extras; getString also yields null
		// for a key that is absent.
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
			emailRecv = extras.getString("email");
			asuntoRecv = extras.getString("asunto");
		}
		else
		{
			emailRecv = "";
			asuntoRecv = "";
		}

		email = (EditText)findViewById(R.id.editText1);
		asunto = (EditText)findViewById(R.id.editText2);
		cuerpo = (EditText)findViewById(R.id.editText3);
		contacts = (Button)findViewById(R.id.button1);

		email.setText(emailRecv);
		asunto.setText(asuntoRecv);

		// The credentials must be loaded here, before any send, because enviarCorreo uses the user
		// and pass fields as they stand.
		leerCredenciales();

		contacts.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) 
			{
				ScaleAnimation scale;
				scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, v.getWidth()/2, v.getHeight()/2);        		
				scale.setDuration(100);
				scale.setInterpolator(new LinearInterpolator());
				v.startAnimation(scale);
				// The listener is attached right after the animation starts, so the picker opens
				// only once the 100 ms scale animation has ended.
				scale.setAnimationListener(new Animation.AnimationListener() 
				{
					public void onAnimationStart(Animation animation) 
					{
						
					}
					
					public void onAnimationRepeat(Animation animation) 
					{
						
					}
					
					public void onAnimationEnd(Animation animation) 
					{
						Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
					}
				});
			}
		});
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_send_mail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int itemId = item.getItemId();

		// android.R.id.home is the up arrow enabled in onCreate; both it and the back key finish
		// the screen with the reverse transition.
		if (itemId == android.R.id.home) 
		{
			finish();
			overridePendingTransition(R.anim.anim_out_in, R.anim.anim_out_out);
		}
		else if (itemId == R.id.send_mail) 
		{
			prepararMensaje();
		}
		return true;
	}

	/**
	 * Finishes with the reverse transition when back is pressed; it returns true for every key, so
	 * no key press reaches the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			switch (keyCode) 
			{
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.anim_out_in, R.anim.anim_out_out);
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Requires a recipient and a body that are not blank, while the subject may be empty. It then
	 * appends two newlines and the signature, so a body "Hola" with no stored signature becomes
	 * "Hola\n\nEnviado desde UCO Mail Checker." before enviarCorreo is called.
	 */
	private void prepararMensaje()
	{
		String direccion = email.getText().toString();

		if(direccion != null && direccion.trim().length() == 0)
		{
			mostrarCustomToast("Debes indicar un destinatario", Toast.LENGTH_LONG);
		}
		else
		{
			String subject = asunto.getText().toString();
			String mensaje = cuerpo.getText().toString();

			if(mensaje != null && mensaje.trim().length() == 0)
			{
				mostrarCustomToast("Debes introducir algo de texto, ¿no?", Toast.LENGTH_LONG);
			}
			else
			{
				mensaje += "\n\n"+leerFirma();
				enviarCorreo(direccion, subject, mensaje);
			}   					
		}
	}

	/**
	 * Works like prepararMensaje but also requires a subject that is not blank; here the body
	 * check runs after the signature has been appended.
	 */
	public void checkMail()
	{
		String direccion = email.getText().toString();

		if(direccion != null && direccion.trim().length() == 0)
		{
			mostrarCustomToast("Debes indicar un destinatario", Toast.LENGTH_LONG);
		}
		else
		{
			String subject = asunto.getText().toString();
			if(subject != null && subject.trim().length() == 0)
			{
				mostrarCustomToast("Debes indicar un Asunto", Toast.LENGTH_LONG);
			}
			else
			{
				String mensaje = cuerpo.getText().toString();
				mensaje += "\n\n"+leerFirma();
				if(mensaje != null && mensaje.trim().length() == 0)
				{
					mostrarCustomToast("Debes indicar un Cuepo", Toast.LENGTH_LONG);
				}
				else
				{
					enviarCorreo(direccion, subject, mensaje);
				}  					
			}			
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only a successful pick that carries the picker's request code is handled; a cancelled
		// picker does nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT:
				obtenerUsuario(data);
				break;
			}
		}
	}

	/**
	 * Takes the contact id from the last path segment of the picked URI and queries every email
	 * row with that contact id. With one or more rows, the addresses are copied in cursor order
	 * and offered through seleccionarEmail; with none, a notice is shown instead. The cursor is
	 * closed in both cases.
	 */
	public void obtenerUsuario(Intent data)
	{
		Uri result = data.getData();
		Log.v(TAG, "Got a result: "+ result.toString());
		String id = result.getLastPathSegment();
		Cursor cursor = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?", new String[]{id}, null);
		int emailIdx = cursor.getColumnIndex(Email.DATA);

		// collect every email of the chosen contact
		if (cursor.getCount() >= 1)
		{
			String[] emails = new String[cursor.getCount()];
			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++)
			{
				emails[i] = cursor.getString(emailIdx);
				cursor.moveToNext();
			}

			seleccionarEmail(emails);
		}
		else
		{
			mostrarCustomToast("El usuario no tiene emails asignados", Toast.LENGTH_SHORT);
		}

		if(cursor != null)
		{
			cursor.close();
		}
	}

	public void seleccionarEmail(final String[] emails)
	{
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Emails disponibles");
		modeList = new ListView(this);
		opcionesLongClick = new ArrayAdapter<String>(this, R.layout.file_row, emails);
		modeList.setAdapter(opcionesLongClick);
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view,
					int position, long id)
			{
				dialogoOpciones.dismiss();
				String emailBefore = email.getText().toString();
				if(emailBefore.trim().equals(""))
				{
					email.setText(emails[position]);
					// Places the text cursor at the end of the inserted address.
					email.setSelection(email.getText().length());
				}
				else
				{
					email.append(", "+emails[position]);
				}
			}
		});
		builder.setView(modeList);
		dialogoOpciones = builder.create();
		dialogoOpciones.show();
	}

	public String[] parsearEmail(String cadena)
	{
		StringTokenizer token = new StringTokenizer(cadena, ",");
		String [] em = new String[token.countTokens()];
		int i=0;
		while(token.hasMoreElements())
		{
			em[i] = token.nextToken().trim();
			i++;
		}
		return em;
	}

	public void enviarCorreo(String dir, String subj, String body)
	{
		// Some network must report CONNECTED before anything is built; otherwise only a notice is
		// shown.
		if(checkConex(getBaseContext()))
		{
			boolean mal = false;
			Properties props = new Properties();  
			// STARTTLS, required, on port 587, and the certificate must name the host. The user
			// and password were read once in onCreate.
			props.setProperty("mail.smtp.host", "mandarcorreo.uco.es");  
			props.setProperty("mail.smtp.starttls.enable", "true");  
			props.setProperty("mail.smtp.starttls.required", "true");
			props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
			props.setProperty("mail.smtp.port","587");  
			props.setProperty("mail.smtp.user", user+"@uco.es");  
			// getDefaultInstance returns the process-wide default session, which is created from
			// props on the first call and returned unchanged on later calls.
			final Session session = Session.getDefaultInstance(props);  

			try {  
				final MimeMessage message = new MimeMessage(session);  
				message.setFrom(new InternetAddress(user+"@uco.es"));
				// The same comma split as parsearEmail, done inline here.
				StringTokenizer token = new StringTokenizer(dir, ",");
				String [] em = new String[token.countTokens()];
				int i=0;
				while(token.hasMoreElements())
				{
					em[i] = token.nextToken().trim();
					i++;
				}

				// Each valid address becomes a TO recipient, while any invalid one sets mal, and
				// then nothing is sent at all.
				for(int l=0; l<em.length; l++)
				{
					if(isValidEmailAddress(em[l]))
					{
						message.addRecipient(Message.RecipientType.TO, new InternetAddress(em[l]));
					}
					else
					{
						mal = true;
					}
				}

				if(!mal)
				{
					message.setSubject(subj);  
					message.setText(body); 

					// SMTP connect and send block, so they run on a new thread; the UI is touched
					// only through runOnUiThread.
					new Thread()
					{
						@Override
						public void run()
						{
							// Reset before each attempt so that an earlier failure does not carry
							// over.
							good = true;
							try
							{
								Transport t = session.getTransport("smtp");
								t.connect(user, pass);
								t.sendMessage(message, message.getAllRecipients());
								t.close();
							} 
							catch (MessagingException e)
							{
								good = false;						
							}	

							if(good)
							{
								EnviarCorreo.this.runOnUiThread(new Runnable()
								{
									public void run()
									{
										mostrarCustomToast("¡Correo Enviado!", Toast.LENGTH_LONG);
									}
								});
								// Waits one second so the confirmation can be seen before finish
								// closes the screen.
								try
								{
									Thread.sleep(1000);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}	

								finish();
								overridePendingTransition(R.anim.anim_out_in, R.anim.anim_out_out);
							}
							else
							{
								EnviarCorreo.this.runOnUiThread(new Runnable()
								{
									public void run()
									{
										mostrarCustomToast("Se ha producido un error al enviar el correo", Toast.LENGTH_LONG);
									}
								});
							}
						}
					}.start();
				}
				else
				{
					mostrarCustomToast("Revisa los emails.", Toast.LENGTH_SHORT);
				}

			} catch (MessagingException e) {  
				e.printStackTrace();  
				if(e.getMessage().contains("Illegal whitespace"))
				{
					mostrarCustomToast("Revisa los emails. Recuerda poner comas entre ellos.", Toast.LENGTH_SHORT);
				}
				else
				{
					mostrarCustomToast("Error al enviar el correo. Revisa los datos introducidos", Toast.LENGTH_SHORT);
				}
			}  
		}
		else
		{
			mostrarCustomToast("¡No estás conectado a internet!", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Shows mensaje as a Crouton alert on this activity; duration is not used.
	 */
	public void mostrarCustomToast(String mensaje, int duration)
	{
		Crouton.showText(this, mensaje, Style.ALERT);
	}

	public static boolean isValidEmailAddress(String email)
	{
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when there is no
	 * connectivity service, no network list or no connected entry.
	 */
	public static boolean checkConex(Context ctx)
	{
		ConnectivityManager connectivity = (ConnectivityManager)ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if(info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Both values fall back to an empty string when nothing has been stored yet.
	 */
	public void leerCredenciales()
	{
		SharedPreferences settings = getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
		user = settings.getString("user_key", "");
		pass = settings.getString("user_secret", "");
	}

	/**
	 * A fixed signature is returned when the user has not stored one.
	 */
	public String leerFirma()
	{
		SharedPreferences settings = getSharedPreferences("UCOCHECKER", MODE_PRIVATE);
		return settings.getString("user_firma", "Enviado desde UCO Mail Checker.");
	}
}
