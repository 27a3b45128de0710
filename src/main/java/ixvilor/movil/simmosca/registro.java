/*
 * Android screen for recording a visit to one trap. It loads the trap's name, type and reference
 * coordinates either from a scanned QR text or from a row of the locations catalog, then follows
 * GPS fixes and shows the distance and direction to the trap. The form is enabled only while a
 * trap is loaded and the fix accuracy is within Constants.MIN_ACCURACY. Saving runs a chain of
 * checks, writes each field into the shared Constants.SYS_VALUES array (indexed by name through
 * Constants.SYS_FIELDS), inserts the row locally with DBHelper and, when online, posts it to
 * Constants.SYS_URL. setDefaults must run before a trap is loaded, because it creates dbH and
 * clears qrRead, hasGPSLock and hasAccuracy.
 */
package ixvilor.movil.simmosca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class registro extends Activity {
	
	/**
	 * Helper for alerts, status messages, IMEI, connectivity checks and HTTP calls; onCreate,
	 * onResume and setDefaults each create it again.
	 */
	FuncionesGenerales func;
	/**
	 * Local SQLite helper; setDefaults creates it, and insertaLocal replaces it before updating a
	 * row's status.
	 */
	DBHelper dbH;
	Context cntxt;
	
	/**
	 * Records which extra loaded the trap, "qr" or "list", as read from the launching intent.
	 */
	String init_method ;
	RelativeLayout RL;
	Button btnGlobal;
	Spinner cbo;
	WebView wbv;
	
	TextView lblInfoBottom;
	TextView lblInfoTop;
	
	TextView txtVal1;
	TextView txtVal2;
	TextView txtVal3;
	TextView txtVal4;
	TextView txtVal5;
	TextView txtVal6;
	
	EditText edit;
	
	LocationManager mlocManager;
	LocationListener mlocListener;
	/**
	 * format and format2 are replaced in setDefaults with versions that force '.' as the decimal
	 * separator; format3 keeps the device locale and formats the distance text.
	 */
	DecimalFormat format = new DecimalFormat ( "#.#####" ) ;
	DecimalFormat format2 = new DecimalFormat ( "#.##" ) ;
	DecimalFormat format3 = new DecimalFormat ( "#,###,###.##" ) ;
	
	/**
	 * True once a trap has been loaded by getQRParams or setDefaultsSel and setTopInfo has
	 * succeeded; saving is refused while it is false.
	 */
	public boolean qrRead = false;
	/**
	 * Tracks whether the GPS provider is enabled. setDefaults sets it from the provider, a fix
	 * sets it to true and onProviderDisabled clears it.
	 */
	public boolean hasGPS = false;
	/**
	 * Becomes true on the first fix after setDefaults; distance and saving need it.
	 */
	public boolean hasGPSLock = false;
	/**
	 * Accuracy of the latest fix in meters, compared with Constants.MIN_ACCURACY; it starts at
	 * 10000 and onProviderDisabled puts it back there.
	 */
	float accuracy =  10000;
	
	String QR_Name = "";
	String QR_Campo = "";
	float QR_Lat = 0;
	float QR_Lon = 0;
	float QR_Superf = 0;
	int QR_Zona = 0;
	String QR_ZonaName = "";
	/**
	 * Result of the last checkAccuracy run; validateAndSetValues refuses to save while it is
	 * false.
	 */
	boolean hasAccuracy = false;
	
	int plaga_id;
	
	TextView txtDistancia ;
	/**
	 * Field names looked up in Constants.SYS_FIELDS to find the matching slot in
	 * Constants.SYS_VALUES.
	 */
	String nomLatitud = "latitud";
	String nomLongitud = "longitud";
	String nomAccuracy = "accuracy";
	String nomDistancia = "distancia_qr";
	String nomIdentif = "trampa_id";
	/**
	 * Id returned by func.checkIfExists for today's date and this trap; setTopInfo assigns it.
	 */
	long ID_REGISTRO = -1;
	
	/**
	 * Shared ToggleButton reference that setDefaults methods reuse while setting switch states.
	 */
	ToggleButton sw;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			try
			{
				// Allowing every operation on the main thread lets insertaLocal make its HTTP call
				// from a button handler without StrictMode throwing.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			super.onCreate(savedInstanceState);
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			setContentView(R.layout.activity_registro);
				if (Constants.isDebuggable) { func.alert( "Modo depuracion"); }
				
				// finish only asks for the activity to close; the rest of onCreate still runs.
				if (func.getIMEI() == null)
				{
					finish();
				}
			setDefaults();
			
			
			// The "method" extra selects how the trap is loaded. If it is absent, getString
			// returns null, compareTo throws and the catch below handles it.
			Bundle extras = getIntent().getExtras();
			if (extras != null) 
			{
				String method = extras.getString("method");
				if (method.compareTo("qr") == 0)
				{
					init_method = "qr";
					String _qr = extras.getString("qr");
					// setDefaults has already run, so the parsed trap values are not cleared
					// afterwards.
					setDefaultsQR(_qr);
				}
				else
				if (method.compareTo("list") == 0)
				{
					init_method = "list";
					int id_ubic = extras.getInt("id_ubic");
					// The boolean result is not used; setDefaultsSel shows its own alert when the
					// location is not found.
					setDefaultsSel(id_ubic);
				}
			}
			
			}
			catch(Exception ex)
			{
				// Errors are only printed to the log, and shown to the user only in debug builds.
				ex.printStackTrace();
				if (Constants.isDebuggable) {
				func.alert( ex.getMessage());}
			}
	}



	@Override
	protected void onResume() {
			
			try
			{
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				// onResume repeats the whole setup, including inflating the layout again. Any
				// unsaved input is lost whenever the activity comes back to the foreground; the
				// trap is loaded again from the intent, where a scan also keeps its QR.
				super.onResume();
				cntxt = this;
				func = new FuncionesGenerales(cntxt);
				setContentView(R.layout.activity_registro);
					if (Constants.isDebuggable) { func.alert( "Modo depuracion"); }
					
					if (func.getIMEI() == null)
					{
						finish();
					}
				setDefaults();
				
				
				// onActivityResult writes a fresh scan into these extras before onResume runs, so
				// a new QR replaces an earlier list selection here.
				Bundle extras = getIntent().getExtras();
				if (extras != null) 
				{
					String method = extras.getString("method");
					if (method.compareTo("qr") == 0)
					{
						init_method = "qr";
						String _qr = extras.getString("qr");
						setDefaultsQR(_qr);
					}
					else
					if (method.compareTo("list") == 0)
					{
						init_method = "list";
						int id_ubic = extras.getInt("id_ubic");
						setDefaultsSel(id_ubic);
					}
				}
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				if (Constants.isDebuggable) {
				func.alert( ex.getMessage());}
			}
	}



	@Override
	protected void onPause() {
		super.onPause();
		// Stops GPS fixes while the screen is hidden. The listener object is kept, and setDefaults
		// registers it again on resume.
		if (mlocListener != null) { mlocManager.removeUpdates(mlocListener); }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registro, menu);
		return true;
	}

	
	/**
	 * Blanks the latitude, longitude and accuracy readouts; onProviderDisabled calls it.
	 */
	public void noGPS()
	{
		TextView txtLat = (TextView) findViewById(R.id.txtLat);
		TextView txtLon = (TextView) findViewById(R.id.txtLon);
		TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
		txtLat.setText("");
		txtLon.setText("");
		txtAcc.setText("");
	}
	
	/**
	 * Saves the current latitude, longitude and accuracy as doubles after a local insert, so
	 * compareLastValues can refuse a second save from the same fix. A value that fails to parse
	 * stops the copy at that field; earlier fields are already updated.
	 */
	private void setLastValues()
	{
		try
		{
		 Constants.lastLatitud = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]);
		 Constants.lastLongitud = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]);
		 Constants.lastAccuracy = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]);
		 
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Returns true when at least one of the three current values differs from the last saved one.
	 * Each saved double is turned back into text with String.valueOf and compared with the stored
	 * text; for example, "19.4326" against a saved 19.4326 is equal, so if all three match the
	 * result is false.
	 */
	private boolean compareLastValues() {
	    
		if (!	(
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo( String.valueOf(Constants.lastLatitud) ) != 0
				||
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo( String.valueOf(Constants.lastLongitud) ) != 0
				||
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo( String.valueOf(Constants.lastAccuracy) ) != 0
				)
			)
		{
		return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true only when latitude, longitude and accuracy are all present. The test is on
	 * exact text, so only the strings "" and "0" count as missing.
	 */
	private boolean hasAllGPSValues() {
	    
		if (!	(
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo("" ) != 0
				&&
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo("0" ) != 0
				&&
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo("" ) != 0
				&&
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo("0") != 0
				&&
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo("" ) != 0
	    		&&
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo( "0" ) != 0
				)
			)
		{
		return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * Writes the distance and compass direction from the current fix to the trap's reference point
	 * into the given view, and stores the raw distance in meters under distancia_qr. It does
	 * nothing until GPS is enabled and a fix has arrived.
	 */
	private void getDistance(View v)
	{
	
		if (hasGPS && hasGPSLock)
		{
			Location loc_qr = new Location("QR");
			loc_qr.setLongitude(Constants.QR_Lon);
			loc_qr.setLatitude(Constants.QR_Lat);
			
			Location loc_gps = new Location("GPS");
			// The fix is read back from SYS_VALUES, where onLocationChanged stores it as text.
			loc_gps.setLongitude( Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)] ));
			loc_gps.setLatitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]));
				
				// bearingTo gives degrees east of true north from the fix toward the trap;
				// func.getOrien turns that number into the direction text.
				float bear = loc_gps.bearingTo(loc_qr);
				String orien = func.getOrien(bear);
				((TextView) v).setText(format3.format(loc_gps.distanceTo(loc_qr))  + " m. | Dir: " + orien);
				
			
			// The stored distance is unformatted; for example, 1234.567 is shown as "1,234.57 m."
			// in an English locale but saved as "1234.567".
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomDistancia)] = String.valueOf( loc_gps.distanceTo(loc_qr) );
		}
		}

	
		
	/**
	 * Sets hasAccuracy from the latest accuracy and enables or disables the form. A precise fix
	 * with no trap loaded still leaves the form disabled, because the second habilitar call undoes
	 * the first.
	 */
	private void checkAccuracy()
	{
			if (accuracy <= Constants.MIN_ACCURACY)
			{
				hasAccuracy = true;
				habilitar(true);
				if (!qrRead)
				{
					func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
					habilitar(false);
				}
				else
				{
					func.setMsg(getString(R.string.msg_listo), lblInfoTop, lblInfoBottom);
				}
			}
			else
			{
				hasAccuracy = false;
				habilitar(false);
				// The precision warning replaces only an empty label or the "ready" message, so a
				// message such as waiting for a QR stays visible.
				if (lblInfoTop.getText().toString().equals("") || lblInfoTop.getText().toString().equals(getString(R.string.msg_listo)))
				{
					func.setMsg(getString(R.string.msg_precision), lblInfoTop, lblInfoBottom);
				}
			}
		
	}
	
	/**
	 * Starts the ZXing scanner through its public SCAN action with request code 1; the scanned
	 * text arrives in onActivityResult.
	 */
	public void fnLeerQR(View view)
	{
		Intent viewIntent = new Intent("com.google.zxing.client.android.SCAN");
		 try {
	        startActivityForResult(viewIntent, 1);
		 }
		 catch (Exception ex)
		 {
			 // When no app handles the scan action, startActivityForResult throws; the user is
			 // then told and sent to a store search for the scanner.
			 func.alert(getString(R.string.msg_error_no_lector));
			 String url = "market://search?q=barcode%20scanner%20zxing%20team";
			 Intent viewIntent1 = new Intent("android.intent.action.VIEW", Uri.parse(url));
			 startActivity(viewIntent1);
		 } 
    }
	
	
	
	/**
	 * Save-button handler. validateAndSetValues fills SYS_VALUES, and the insert runs only if
	 * every check passed.
	 */
	public void fnGuardar(View v)
	{
	
		if (validateAndSetValues(true))
		{
			guardarLocalYEnLinea();
		}
	
	}

	/**
	 * Opens the upload screen with request code 2; its result only clears qrRead in
	 * onActivityResult.
	 */
	private void subirDatos() {
		Intent viewIntent = new Intent(getApplicationContext(), SubirDatos.class);
		startActivityForResult(viewIntent, 2);
	}
	
	
	
	/**
	 * Opens the review screen with request code 3, handled like the upload screen.
	 */
	private void revision() {
		Intent viewIntent = new Intent(getApplicationContext(), mostrar.class);
		startActivityForResult(viewIntent, 3);
	}
	
	
	/**
	 * Wrapper kept for the save path; insertaLocal already catches its own exceptions, so this
	 * catch only sees errors raised outside it.
	 */
	public void guardarLocalYEnLinea()
	{
		try
		{
			insertaLocal();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void  insertaLocal()
	{
		try
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
		    
		    params.clear();
		    long lastID = -1;

			// Timestamps are taken at save time and overwrite any earlier date, including the one
			// set when the trap was loaded.
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] =  DateFormat.format("yyyy-MM-dd",  new Date()).toString();
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] =  DateFormat.format("yyyy-MM-dd kk:mm:ss",  new Date()).toString();
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss",  new Date()).toString();
			// New rows start with status "2"; the status changes to "1" only after the server
			// replies success 1 with msg "Insertado".
			Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "2";
			
			// The loop starts at 1, so SYS_FIELDS[0] is not sent; every other field goes out in
			// array order, as name/value pairs.
			for (int i = 1; i < Constants.SYS_FIELDS.length ; i++) {
				params.add( new BasicNameValuePair(Constants.SYS_FIELDS[i], Constants.SYS_VALUES[i] ));
			}

		    // insertar returns the new row id; any value of 0 or less is treated as a failed
		    // insert.
		    lastID = dbH.insertar( params, true);
		    
		if (lastID > 0)
		    {
				func.alert(getString(R.string.msg_insertado_local));
				func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
				// The last-saved position is recorded right after the local insert, whatever the
				// upload result, so the same fix cannot be saved twice.
				setLastValues();
				
			if (func.isOnline())
				{
		    		// The local row id is added only to the online request, so the server can link
		    		// its record to the phone's row.
		    		params.add( new BasicNameValuePair("id_bd_cel", String.valueOf(lastID) ));
		    		
					// Inserta en linea
					JSONObject res = null;
					try {
							if (func.isOnline())
						{
							res = func.getJSONFromUrl(Constants.SYS_URL, params);
						}
							// Success requires a JSON reply whose success field is 1 and whose msg
							// is exactly "Insertado"; a null reply or anything else takes the else
							// branch.
							if (res != null && res.has("success") && !res.isNull("success") && res.getInt("success") == 1
									&& res.has("msg") && !res.isNull("success") && res.getString("msg").compareTo("Insertado") == 0)
							    {
							    	dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
							    	
							    	
						    		List<NameValuePair> params2 = new ArrayList<NameValuePair>();
						    		params2.add( new BasicNameValuePair("status", "1" ));
						    		// Marks the local row as uploaded by setting status to "1".
						    		if (dbH.modificar((int) lastID, params2)) 
						    		{
										func.alert(getString(R.string.msg_insertado_linea));
										func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
										
										setDefaults();
										
										finish();
						    		}
						    		else
						    		{
										// The server accepted the record but the local status
										// stays "2", so the activity stays open and the message is
										// shown.
										func.alert(getString(R.string.msg_error_act_status));
										func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
						    		}
							    }
							else
							{
								// Upload failed or was refused: the row keeps status "2" for a
								// later upload, and the screen resets and closes.
								func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
								setDefaults();
								
								finish();
							}
						}
					catch (JSONException e) {
						// A reply without the expected fields ends here; the activity stays open
						// and the local row keeps status "2".
						e.printStackTrace();
					}
				}
			else
				{
					// Offline: only the local row exists, with status "2".
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					setDefaults();
					
					finish();
				}
			}
		    else
		    {
		    	// The local insert failed, so the form values are kept for another try.
		    	func.alert(getString(R.string.msg_error_insertar));
				func.setMsg(getString(R.string.msg_error_insertar), lblInfoTop, lblInfoBottom);
		    }
		}
		    catch (Exception ex)
			{
			   ex.printStackTrace();
			   if (Constants.isDebuggable) { func.alert(ex.getMessage());}
			}    
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The labels are looked up again because onResume inflates a new layout and the old
		// references would point to views no longer shown.
		lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);
		super.onActivityResult(requestCode, resultCode, data);
		// qrRead is cleared for every returning activity, including upload (2) and review (3).
		// The onResume that follows loads the trap again from the intent.
		qrRead = false;
	   //Checamos que nuestra librería nos regrese correctamente nuestro string.
	   switch (requestCode) {
	      case 1:
	         if (resultCode == RESULT_OK) {
	        	
	        	 // The form is reset before parsing, so values left from a previous trap are
	        	 // cleared.
	        	 setDefaults();
		    // SCAN_RESULT lleva el contenido del QR leido.
		    String barCodeContent = "" + data.getStringExtra("SCAN_RESULT");
		    // Storing the scan in the intent lets the onResume that follows, which rebuilds the
		    // screen, parse the same QR again.
		    getIntent().putExtra("method", "qr").putExtra("qr", barCodeContent);
		    
		    qrRead = getQRParams(barCodeContent);
	         }
	         break;
	         
	      default:
	         break;
	         }
	   } 
	
	
	/**
	 * Parses an '&'-separated QR text and, if valid, loads the trap into SYS_VALUES and the
	 * Constants QR fields. For example, "123&x&Trap A&2&TypeB&19.43&-99.13" gives trap id "123",
	 * type 2, latitude 19.43 and longitude -99.13.
	 */
	private boolean getQRParams(String barCodeContent)
	{
		lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);
		boolean exito = false;
		try
		{
	  	        String[] Arr = barCodeContent.split("&");
	  	      // split always returns at least one element; an empty text gives [""], which fails
	  	      // the non-empty test below.
	  	      if (Arr.length > 0)
	          {
		  
				 if (func.isNumeric(Arr[0]) && Arr[0].compareTo("") != 0)
				  {
						// Campos del QR: id & ? & nombre & tipo trampa id & tipo trampa & lat & lon
							Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)] =  Arr[0];
							Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] =  DateFormat.format("yyyy-MM-dd",  new Date()).toString();
							Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";
							// Fewer than seven fields or a non-numeric coordinate or type throws
							// here and returns false, but the trap id and date above are already
							// written.
							Constants.QR_Lat = Float.valueOf(Arr[5]);
							Constants.QR_Lon = Float.valueOf(Arr[6]) ;
							Constants.QR_Name = Arr[2];
							Constants.QR_TipoTrampaId = Integer.valueOf( Arr[3] );
							Constants.QR_TipoTrampaName = Arr[4];
							
						// setTopInfo fills the header and visibility; if it fails, the scan counts
						// as unread.
						if (setTopInfo())
						{
							qrRead = true;
							exito = true;
						}
						else
						{
							qrRead = false;
							exito = false;
						}
					}
				else
				{
			 	 exito = false;
				}
	        }
	  	  else
	  	  {
	      		
	         		 exito = false;
	  	  }
	      		
  } catch (Exception e) {
  	
	  	  e.printStackTrace();
	  	  exito = false;
	        }     
		
		return exito;
	}
	
	/**
	 * Runs the save checks in a fixed order: GPS on, a fix, all GPS values, trap loaded, position
	 * changed since the last save, accuracy, action, omission, counts. The first failure shows its
	 * alert and stops the chain. Checks that pass write their fields into SYS_VALUES at once, so a
	 * later failure leaves those fields updated.
	 */
	private boolean validateAndSetValues(boolean registro)
	{
		int accion_id = 0;
		int tipoTrampa = Constants.QR_TipoTrampaId;
		// resp holds the current check's result; each nested branch runs only while every earlier
		// check has passed.
		boolean resp = hasGPS;
      
			if (!resp)
			{
				func.alert(getString(R.string.msg_habilitar_GPS));
			}
			else
			{
				resp = hasGPSLock;
				if (!resp)
				{
					func.alert(getString(R.string.msg_esperando_posicion));
				}
				else
				{
					resp = hasAllGPSValues();
					if (!resp)
					{
						func.alert(getString(R.string.msg_esperando_posicion));
					}
					else
					{
						resp = qrRead ;
						if (!resp)
						{
							func.alert(getString(R.string.msg_error_no_QR));
						}
						else
						{
							resp = compareLastValues();
							if (!resp)
							{
								func.alert(getString(R.string.msg_esperando_cambios));
							}
							else
								 {
									resp = hasAccuracy;
									if (!resp)
									{
										func.alert(getString(R.string.msg_precision));
									}
									else
									{
										String msg = getString(R.string.msg_valida_1);
										String indx = "accion_id";
										
										Spinner cbo = (Spinner) findViewById(R.id.cboAccion);
										String str = cbo.getSelectedItem().toString();
										resp = func.isNotEmpty(str, msg);
										if (!resp)
										{
											cbo.requestFocus();
										}
										else
										{
											// The selected action text is mapped back to its
											// catalog id; parseInt below expects that id to be
											// numeric.
											Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = dbH.getIDPorValor("catAcciones", cbo.getSelectedItem().toString());
											
											accion_id = Integer.parseInt( Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accion_id")] ); 
											
											msg = getString(R.string.msg_valida_2);
											indx  = "omision_id";
											
											// Only action 2, the omission case in setDefaults(int,
											// int), requires an omission reason; every other
											// action stores "0".
											if (accion_id == 2 )
											{
												cbo = (Spinner) findViewById(R.id.cboOmision);
												str = cbo.getSelectedItem().toString();
												
												resp = func.isNotEmpty(str, msg);
												
												if (!resp)
												{
													cbo.requestFocus();
												}								
												else
													{
														Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = dbH.getIDPorValor("catOmisiones", cbo.getSelectedItem().toString());
													}
											}
											else
											{
												
												Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = "0";
											}
												
											if (resp)
											{
												int val = 0;
												LinearLayout ll = (LinearLayout) findViewById(R.id.llCaptura);
												
												msg =  "Verificar capturas machos";
												indx = "capturas";
												
												// The male count is read only while the capture
												// panel is visible (actions 1 and 5); otherwise 0 is
												// stored. Accepted text must be numeric and between
												// 0 and 1000, for example "12" gives 12.
												if (ll.getVisibility() == View.VISIBLE)
												{
													EditText txtBox = (EditText) findViewById(R.id.txtCapturas);
													str = txtBox.getText().toString();
													resp = func.isNotEmpty(str, msg);
													if (!resp)
													{
														txtBox.requestFocus();
													}
													else
													{
														resp = func.isNumeric(str);
														if (!resp)
														{
															func.alert(msg);
															txtBox.requestFocus();
														}
														else
														{
															resp = func.validaRango(Float.valueOf(str), msg, 0, 1000 );
															if (!resp)
															{
																txtBox.requestFocus();
															}
															else
															{
																val = Integer.valueOf(str);
															}
														}
													}
												}
												
												if (resp)
												{
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val );
													
													val = 0;
													ll = (LinearLayout) findViewById(R.id.llCaptura);
													msg =  "Verificar capturas hembras";
													indx = "capturas_hembras";
													
													// The female count depends on the same capture panel
													// as the male count and follows the same rules.
													if (ll.getVisibility() == View.VISIBLE)
													{
														EditText txtBox = (EditText) findViewById(R.id.txtCapturas_hembras);
														str = txtBox.getText().toString();
														resp = func.isNotEmpty(str, msg);
														if (!resp)
														{
															txtBox.requestFocus();
														}
														else
														{
															resp = func.isNumeric(str);
															if (!resp)
															{
																func.alert(msg);
																txtBox.requestFocus();
															}
															else
															{
																resp = func.validaRango(Float.valueOf(str), msg, 0, 1000 );
																if (!resp)
																{
																	txtBox.requestFocus();
																}
																else
																{
																	val = Integer.valueOf(str);
																}
															}
														}
													}
												}
												
												if (resp)
												{
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val );
													
													indx = "cambio_atrayente";
													LinearLayout ll1 = (LinearLayout) findViewById(R.id.llCambioAtrayente);
													int val2 = 0;
													ToggleButton sw;
													// Each change switch is saved as 1 only when its
													// panel is visible and the switch is on; a hidden
													// panel always gives 0.
													if (ll1.getVisibility()  == View.VISIBLE)
													{
														sw= (ToggleButton) findViewById(R.id.sw_CambioAtrayente);
														if (sw.isChecked())
														{
															val2 = 1;
														}
														else
														{
															val2 = 0;
														}
													}
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val2 );
												
													indx = "cambio_canastilla";
													LinearLayout ll2 = (LinearLayout) findViewById(R.id.llCambioCanastilla);
													val2 = 0;
													
													if (ll2.getVisibility()  == View.VISIBLE)
													{
														sw= (ToggleButton) findViewById(R.id.sw_CambioCanastilla);
														if (sw.isChecked())
														{
															val2 = 1;
														}
														else
														{
															val2 = 0;
														}
													}
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val2 );
												

														
													indx = "cambio_gancho";
													LinearLayout ll3 = (LinearLayout) findViewById(R.id.llCambioGancho);
													val2 = 0;
													if (ll3.getVisibility()  == View.VISIBLE)
													{
														sw= (ToggleButton) findViewById(R.id.sw_CambioGancho);
														if (sw.isChecked())
														{
															val2 = 1;
														}
														else
														{
															val2 = 0;
														}
													}
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val2 );
												
													
													indx = "cambio_laminilla";
													LinearLayout ll4 = (LinearLayout) findViewById(R.id.llCambioLaminilla);
													val2 = 0;
													
													// For trap types 2, 3 and 4 with action 1 or 5 the
													// change is always recorded as 1, whatever the
													// switch shows; for example, type 4 with action 1
													// gives 1 even with the switch off.
													if ((tipoTrampa == 2 || tipoTrampa == 3 || tipoTrampa == 4) && (accion_id == 1 || accion_id == 5) )
													{
														val2 = 1;
													}
													else
														if (ll4.getVisibility()  == View.VISIBLE)
														{
															sw= (ToggleButton) findViewById(R.id.sw_CambioLaminilla);
															if (sw.isChecked())
															{
																val2 = 1;
															}
															else
															{
																val2 = 0;
															}
														}
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val2 );
												
												
													
													indx = "cambio_prisma";
													LinearLayout ll5 = (LinearLayout) findViewById(R.id.llCambioPrisma);
													val2 = 0;
													if (ll5.getVisibility()  == View.VISIBLE)
													{
														sw= (ToggleButton) findViewById(R.id.sw_CambioPrisma);
														if (sw.isChecked())
														{
															val2 = 1;
														}
														else
														{
															val2 = 0;
														}
													}
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val2 );
											
												
													
													indx = "cambio_mecha";
													LinearLayout ll6 = (LinearLayout) findViewById(R.id.llCambioMecha);
													val2 = 0;
													if (ll6.getVisibility()  == View.VISIBLE)
													{
														sw= (ToggleButton) findViewById(R.id.sw_CambioMecha);
														if (sw.isChecked())
														{
															val2 = 1;
														}
														else
														{
															val2 = 0;
														}
													}
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val2 );
											
													
													
													indx = "recebado";
													// ll4 is reused here for the recebado panel.
													ll4 = (LinearLayout) findViewById(R.id.llRecebado);
													val2 = 0;
													
													// Recebado is forced to 1 for trap types 1, 5, 6 and
													// 7 with action 1 or 5, in the same way as the
													// forced change above.
													if ((tipoTrampa == 1 || tipoTrampa == 5 || tipoTrampa == 6 || tipoTrampa == 7) && (accion_id == 1 || accion_id == 5) )
													{
														val2 = 1;
													}
													else
														if (ll4.getVisibility()  == View.VISIBLE)
														{
															sw= (ToggleButton) findViewById(R.id.sw_Recebado);
															if (sw.isChecked())
															{
																val2 = 1;
															}
															else
															{
																val2 = 0;
															}
														}
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val2 );
												
												
												
													// The installed flag comes from its switch only when
													// its panel is visible, which setDefaults(int, int)
													// allows for actions 1, 5 and 6.
													indx = "trampas_instaladas";
													ll4 = (LinearLayout) findViewById(R.id.llInstalada);
													val2 = 0;
													if (ll4.getVisibility()  == View.VISIBLE)
													{
														sw= (ToggleButton) findViewById(R.id.sw_Instalada);
														if (sw.isChecked())
														{
															val2 = 1;
														}
														else
														{
															val2 = 0;
														}
													}
													Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( val2 );
														
												}
													
											}
										}
										}}}}}}
			
			return resp;
		
	}
	
	
	
	/**
	 * Puts the male count back to "0", the same starting value that setDefaults uses.
	 */
	private void clearTextBox() {
		 EditText txtBox = (EditText) findViewById(R.id.txtCapturas);
		 txtBox.setText("0");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno;
		try
		{
		int id = item.getItemId();
		 
		  switch (id) {
		  case R.id.optSubir:
			  subirDatos();
			  retorno = true;
			  break;
		  case R.id.optRevisar:
			  revision();
			  retorno = true;
			  break;
		  // Downloads the omissions catalog again through func.updateTable and refills its spinner
		  // from the local table.
		  case R.id.optActualizar:
			  try
				  {
				  String t = "catOmisiones";
				  Spinner cboAux = (Spinner) findViewById(R.id.cboOmision);
				  
						func.updateTable(t);
						func.fillComboFromTable (dbH, t, cboAux);
						retorno = true;
				  }
				catch(Exception e)
					{
						 e.printStackTrace();
						 retorno = false;
					}
			  break;
		  // Refreshes the locations catalog, then shows how many rows it holds, read from the
		  // first column of the count query.
		  case R.id.optActualizarUbicaciones:
			  try
			  {
			  String t = Constants.cat_ubicaciones_name;
			  
					func.updateTable(t, true);
					TextView tvi = (TextView) findViewById(R.id.lblUbicInfo);
					Cursor c = dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);
					int cuenta = 0;
					if (c.moveToFirst()) { cuenta = c.getInt(0);}
					// The cursor is closed once the count is read, so it is not left open.
					c.close();
					tvi.setText(getString(R.string.lblUbicInfo, cuenta));
					retorno = true;
			  }
			catch(Exception e)
				{
					 e.printStackTrace();
					 retorno = super.onOptionsItemSelected(item);
				}
			  break;
		  // Shows the about dialog and still returns the framework's default result.
		  case R.id.optAbout:
			  func.showAbout(cntxt);
			  retorno = super.onOptionsItemSelected(item);
			  break;
		  	
	      	
	      case R.id.optSalir:
			  {
				  finish();
				    // killProcess ends the app's process at once, so code queued after finish,
				    // such as onPause, may not run.
				    android.os.Process.killProcess(android.os.Process.myPid());
				    retorno = true;
				    break;
			}
		  	default:
			  retorno = super.onOptionsItemSelected(item);
		}
		  
		return retorno;
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
			retorno = super.onOptionsItemSelected(item);
			return retorno;
		}
	}
	
	/**
	 * Enables or disables every input and the save button together. If one view is missing, the
	 * exception stops the loop of calls and the views after it keep their previous state.
	 */
	public void habilitar(boolean ac)
	{
		
	try
	{
		View v = findViewById(R.id.cboAccion);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.cboOmision);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.txtCapturas);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.txtCapturas_hembras);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.sw_Instalada) ;
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.sw_CambioAtrayente);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.sw_CambioCanastilla);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.sw_CambioGancho);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.sw_CambioLaminilla);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.sw_CambioPrisma);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.sw_CambioMecha);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.sw_Recebado);
		v.setClickable(ac);
		v.setEnabled(ac);
		v = findViewById(R.id.btnGlobal);
		v.setClickable(ac);
		v.setEnabled(ac);
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
		
	}

	/**
	 * Shows only the panels that fit the selected action and trap type. Actions 1 and 5 show
	 * captures and installation, action 2 shows only the omission reason, action 6 shows only
	 * installation, and any other action hides everything. The trap type then picks which change
	 * panels appear.
	 */
	private void setDefaults(int accion_id, int tipoTrampa)
	{
		switch (accion_id)
		{
			case 1:
			case 5:
				LinearLayout ll = (LinearLayout) findViewById(R.id.llOmision);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCaptura);
				ll.setVisibility(View.VISIBLE);
				
				ll = (LinearLayout) findViewById(R.id.llInstalada);
				ll.setVisibility(View.VISIBLE);
				
				// A trap type outside 1 to 8 matches no case here, so the change panels keep
				// whatever visibility they had.
				switch (tipoTrampa)
				{
					case 1:
					case 5:
					case 6:
					case 7:
					case 8:
						ll = (LinearLayout) findViewById(R.id.llCambioAtrayente);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioCanastilla);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioGancho);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llCambioLaminilla);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioPrisma);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioMecha);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llRecebado);
						ll.setVisibility(View.GONE);
						break;

					case 2:
					case 3:
						ll = (LinearLayout) findViewById(R.id.llCambioAtrayente);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioCanastilla);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioGancho);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llCambioLaminilla);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioPrisma);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llCambioMecha);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llRecebado);
						ll.setVisibility(View.VISIBLE);
						break;
					case 4:
						ll = (LinearLayout) findViewById(R.id.llCambioAtrayente);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llCambioCanastilla);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llCambioGancho);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llCambioLaminilla);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llCambioPrisma);
						ll.setVisibility(View.VISIBLE);
						ll = (LinearLayout) findViewById(R.id.llCambioMecha);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llRecebado);
						ll.setVisibility(View.GONE);
						// Type 4 also turns the laminilla switch on in advance, which the user can
						// still change.
						sw= (ToggleButton) findViewById(R.id.sw_CambioLaminilla);
						sw.setChecked(true);
						break;
					
				}
				
				break;
				
			case 2: //omision
				
				ll = (LinearLayout) findViewById(R.id.llOmision);
				ll.setVisibility(View.VISIBLE);
				
				ll = (LinearLayout) findViewById(R.id.llCaptura);
				ll.setVisibility(View.GONE);
				
				ll = (LinearLayout) findViewById(R.id.llInstalada);
				ll.setVisibility(View.GONE);

				ll = (LinearLayout) findViewById(R.id.llCambioAtrayente);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioCanastilla);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioGancho);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioLaminilla);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioPrisma);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioMecha);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llRecebado);
				ll.setVisibility(View.GONE);
						break;
			case 6:
						
				ll = (LinearLayout) findViewById(R.id.llOmision);
				ll.setVisibility(View.GONE);
				
				ll = (LinearLayout) findViewById(R.id.llCaptura);
				ll.setVisibility(View.GONE);
				
				ll = (LinearLayout) findViewById(R.id.llInstalada);
				ll.setVisibility(View.VISIBLE);

				ll = (LinearLayout) findViewById(R.id.llCambioAtrayente);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioCanastilla);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioGancho);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioLaminilla);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioPrisma);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioMecha);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llRecebado);
				ll.setVisibility(View.GONE);
				break;
			default:
				ll = (LinearLayout) findViewById(R.id.llOmision);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCaptura);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llInstalada);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioAtrayente);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioCanastilla);
				ll.setVisibility(View.GONE);
				ll = (LinearLayout) findViewById(R.id.llCambioGancho);
				ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioLaminilla);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioPrisma);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llCambioMecha);
						ll.setVisibility(View.GONE);
						ll = (LinearLayout) findViewById(R.id.llRecebado);
						ll.setVisibility(View.GONE);
				break;
		}
	
	}
	 
		
	/**
	 * Resets the screen for a new record: creates helpers, registers for GPS, sets number formats,
	 * clears labels, switches and counts, fills both catalog spinners and marks no trap loaded.
	 * Any trap data must be loaded after this call, because qrRead is cleared here.
	 */
	private void setDefaults() 
	{
		try
		{
			cntxt = this;
	func = new FuncionesGenerales( cntxt);
	dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME,null,Constants.SQLITE_DB_VERSION);
			
			
		mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (mlocListener == null) { mlocListener = new MyLocationListener(); }
	    // GPS updates are requested with a minimum time of 0 and a minimum distance of 0, so every
	    // fix reaches onLocationChanged. The one listener's request replaces the last one, and
	    // onPause removes it.
	    mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 
	    		0, 0, mlocListener);
	    
	    if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	    {
			hasGPS = true;
		}
		else
		{
			hasGPS = false;
			
		}
	  
	    // Forcing '.' and ',' keeps coordinates such as 19.4326 the same in every locale; the new
	    // format also drops to four decimals, so 19.123456 is shown as 19.1235.
	    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( Locale.getDefault() );
	    otherSymbols.setDecimalSeparator('.');
	    otherSymbols.setGroupingSeparator(',');
	    format = new DecimalFormat ( "#.####" , otherSymbols) ;
	    format2 = new DecimalFormat ( "#.##" , otherSymbols) ;
	
			func.setDefaults();
			
			lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
			lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);
			
			hasAccuracy = false;
			// accuracy still holds the last fix's value here, so this check can show "ready" until
			// the next fix updates it.
			checkAccuracy();
			
			btnGlobal = (Button) findViewById(R.id.btnGlobal);
				
				((TextView) findViewById(R.id.txtVal1)).setText("---");
				((TextView) findViewById(R.id.txtVal2)).setText("---");
				((TextView) findViewById(R.id.txtVal3)).setText("---");
				((TextView) findViewById(R.id.txtVal4)).setText("---");
				((TextView) findViewById(R.id.txtVal5)).setText("---");
				
				txtDistancia = (TextView) findViewById(R.id.txtVal4);
			
			
			  // Every record carries the device IMEI, and id "-1" marks it as new until setTopInfo
			  // finds an existing record.
			  Constants.SYS_VALUES  [Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")] = func.getIMEI();
			  Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";
			  
			  cbo = (Spinner) findViewById(R.id.cboAccion);
			  func.fillComboFromTable (dbH,"catAcciones", cbo);
			  
			  // Each action choice looks up its catalog id and reapplies panel visibility for the
			  // current trap type; a Spinner also reports its first selection this way.
			  cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		           @Override
		           public void onItemSelected(AdapterView<?> parentView, View selectedItemView,    int position, long id) {
		               int accion = Integer.valueOf( dbH.getIDPorValor("catAcciones", parentView.getItemAtPosition(position).toString() ) );
		               
		               setDefaults(accion, Constants.QR_TipoTrampaId);
		           }

		           @Override
		           public void onNothingSelected(AdapterView<?> parentView) {
		           }

		       });
		       
			  
			  cbo = (Spinner) findViewById(R.id.cboOmision);
			  func.fillComboFromTable (dbH,"catOmisiones", cbo);
			  
			  EditText et;
			  et = (EditText) findViewById(R.id.txtCapturas);  
			  et.setText("0");
			  et.clearFocus();
			  et = (EditText) findViewById(R.id.txtCapturas_hembras);  
			  et.setText("0");
			  et.clearFocus();
				
				sw= (ToggleButton) findViewById(R.id.sw_Instalada) ;
				sw.setChecked(false);
				sw= (ToggleButton) findViewById(R.id.sw_CambioAtrayente);
				sw.setChecked(false);
				sw= (ToggleButton) findViewById(R.id.sw_CambioCanastilla);
				sw.setChecked(false);
				sw= (ToggleButton) findViewById(R.id.sw_CambioGancho);
				sw.setChecked(false);
				sw= (ToggleButton) findViewById(R.id.sw_CambioLaminilla);
				sw.setChecked(false);
				sw= (ToggleButton) findViewById(R.id.sw_CambioPrisma);
				sw.setChecked(false);
				sw= (ToggleButton) findViewById(R.id.sw_CambioMecha);
				sw.setChecked(false);
				sw= (ToggleButton) findViewById(R.id.sw_Recebado);
				sw.setChecked(false);

				  // Cleared here so that neither distance nor saving uses a fix received before
				  // this reset.
				  hasGPSLock = false;
				  qrRead = false;
				if (!qrRead)
				{
					func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
				}
				
	       // Keeps the keyboard hidden when the screen opens, even though the count fields can
	       // take focus.
	       this.getWindow().setSoftInputMode(WindowManager.LayoutParams. SOFT_INPUT_STATE_HIDDEN);
		}
		catch (Exception ex)
		{
			// If any setup step fails, the form is disabled so no partial record can be saved.
			ex.printStackTrace();
			habilitar(false);
		}
  }



	/**
	 * Loads a trap from QR text passed in the intent and alerts when it cannot be parsed.
	 */
	private void setDefaultsQR(String qr) {
		if (!getQRParams(qr))
		 {
		func.alert(getString(R.string.msg_error_QR));
		 }
	}
	
	
	/**
	 * Loads a trap from the locations catalog row whose id is given, in the same way as
	 * getQRParams, and returns whether it succeeded. A missing row alerts and leaves no trap
	 * loaded.
	 */
	private boolean setDefaultsSel(int ubic_id) {
	boolean exito = true;
		Cursor c = dbH.selectRecordFromID( Constants.cat_ubicaciones_name, String.valueOf( ubic_id ));
		try
		{
			if (c.moveToFirst()) 
			{
						Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)] =  String.valueOf( ubic_id );
						Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] =  DateFormat.format("yyyy-MM-dd",  new Date()).toString();
						Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";
											
						// In the catalog, column y holds the latitude and column x holds the
						// longitude.
						Constants.QR_Lat = c.getFloat(c.getColumnIndex("y"));
						Constants.QR_Lon = c.getFloat(c.getColumnIndex("x"));
						Constants.QR_Name = c.getString(c.getColumnIndex("name"));
						Constants.QR_TipoTrampaId = c.getInt(c.getColumnIndex("tipo_trampa"));
						Constants.QR_TipoTrampaName = c.getString(c.getColumnIndex("tipo_trampa_nom"));
						
					if (setTopInfo())
					{
						qrRead = true;
						exito = true;
					}
					else
					{
						qrRead = false;
						exito = false;
					}
				}
			else
			{
			 	 func.alert(getString(R.string.msg_error_ubicacion));
			 	qrRead = false;
			 	exito = false;
			}
} catch (Exception e) 
{
	  // A null cursor or a missing column ends up here, which disables the form.
	  e.printStackTrace();
	  qrRead = false;
	  habilitar(false);
	  exito = false;
        }
		if (c != null) { c.close(); }
		return exito;
	}

	/**
	 * Fills the header with the loaded trap, sets the enabled state and status message from the
	 * GPS flags, and links an existing record when one is found. Any exception returns false, and
	 * callers then treat the trap as not loaded.
	 */
	private boolean setTopInfo() 
	{
		try
		{
			// A zero coordinate only triggers a warning; loading continues, so a distance to that
			// point can still be shown.
			if (Constants.QR_Lat == 0 || Constants.QR_Lon == 0)
			{
				func.alert("Latitud y/o Longitud erronea en QR");
			}
			
		    txtVal1 = (TextView) findViewById(R.id.txtVal1);
			txtVal2 = (TextView) findViewById(R.id.txtVal2);
			txtVal3 = (TextView) findViewById(R.id.txtVal3);
			txtVal4 = (TextView) findViewById(R.id.txtVal4);
			txtVal5 = (TextView) findViewById(R.id.txtVal5);
			
			txtVal1.setText(Constants.QR_Name);
			txtVal2.setText(Constants.QR_TipoTrampaName);
			 // Coordinates are shown as (longitude, latitude).
			 txtVal3.setText( "( " + format.format( Constants.QR_Lon ) + ", " + format.format( Constants.QR_Lat ) + " )");
			 
			 txtVal5.setText( DateFormat.format("yyyy-MM-dd", new Date()).toString());
			 
			 txtDistancia = txtVal4; 
			 
			 if (hasGPS && hasGPSLock)
			 {
			 getDistance( txtDistancia);
			 if (!hasAccuracy)
			 {
				 habilitar(false);
				 func.setMsg(getString(R.string.msg_precision), lblInfoTop, lblInfoBottom);
			 }
			 else
			 {
				 habilitar(true);
				 func.setMsg(getString(R.string.msg_listo), lblInfoTop, lblInfoBottom);
			 }
			 }
			 else
			 {
				 habilitar(false);
				 if (!hasGPS)
				 {
					 func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
				 }
				 else
				 {
					 func.setMsg(getString(R.string.msg_esperando_posicion), lblInfoTop, lblInfoBottom);
				 }
			 }
			 
			  // Looks for a record with today's date and this trap, passing "3" as its last
			  // argument; a positive id is written into the "id" field so the save refers to that
			  // record.
			  int main_id = func.checkIfExists(dbH, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")], Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)], "3");
			  
			  ID_REGISTRO = main_id;
			  
			  if ( main_id > 0)
			 	{
			 	 Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] =  String.valueOf(main_id);
			 	}
					
				// Applies panel visibility for the action already selected, since loading a trap
				// changes the trap type without a new spinner event.
				Spinner s = (Spinner) findViewById(R.id.cboAccion);
				int accion = Integer.valueOf( dbH.getIDPorValor("catAcciones", s.getSelectedItem().toString() ) );
				setDefaults(accion, Constants.QR_TipoTrampaId);
				
				String indx = "tipo_trampa_id";
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf( Constants.QR_TipoTrampaId);
			  
			  return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Receives GPS fixes and provider changes, updating the shared flags, readouts and SYS_VALUES
	 * that the save checks read.
	 */
	public class MyLocationListener implements LocationListener{
		         
		@Override
		public void onLocationChanged(Location loc) {
			try
			{
				// A fix proves the provider works, so both flags are set even if setDefaults found
				// the provider off.
				hasGPS = true;
				hasGPSLock = true;
				
					TextView txtLat = (TextView) findViewById(R.id.txtLat);
					TextView txtLon = (TextView) findViewById(R.id.txtLon);
					TextView txtPrec = (TextView) findViewById(R.id.txtAcc);
					txtLat.setText(format.format(loc.getLatitude()));
					txtLon.setText(format.format(loc.getLongitude()));
					txtPrec.setText(format.format(loc.getAccuracy()));
				
				// accuracy must be updated before checkAccuracy runs, because that check reads
				// this field.
				accuracy = loc.getAccuracy();
				
				checkAccuracy();
				
				// The fix is stored as text in SYS_VALUES, where hasAllGPSValues,
				// compareLastValues and getDistance read it.
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)] =  String.valueOf( loc.getLatitude());
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)] =  String.valueOf( loc.getLongitude() );
				Constants.SYS_VALUES [Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)] =  String.valueOf( loc.getAccuracy() );
				
				// Distance is only meaningful once a trap's reference point is loaded.
				if (qrRead)
				{
					getDistance( txtDistancia);
				}
			}
				
			catch(Exception E)
			{
				E.printStackTrace();
			}
		}
		         
		@Override
		public void onProviderDisabled(String provider) {
		    func.alert( 
		      getString(R.string.msg_habilitar_GPS) );
		    func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
		    					// Everything that depends on a fix is reset, and accuracy returns
		    					// to its starting value, so the next fix must pass checkAccuracy
		    					// again.
		    					hasGPS = false;
								hasGPSLock = false;
								accuracy =  10000;
								hasAccuracy = false;
								habilitar( false);
								noGPS();
		}
		         
		@Override
		public void onProviderEnabled(String provider) {
		  
			// hasAccuracy has just been cleared, so with a trap loaded the else branch runs and
			// the form stays disabled until a fix passes checkAccuracy.
			hasAccuracy = false;
			hasGPS = true;
			func.alert( getString(R.string.msg_GPS_activado));
			if (qrRead)
			{
					if (hasAccuracy)
					{
						func.setMsg("", lblInfoTop, lblInfoBottom);
						habilitar(true);
					}
					else
					{
						func.setMsg(getString(R.string.edo_esperando_precision), lblInfoTop, lblInfoBottom);
						habilitar( false  );
					}
				
			}
			else
			{
				func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
				habilitar(false);
			}
		}
		         
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		         
	}
	
	

}
