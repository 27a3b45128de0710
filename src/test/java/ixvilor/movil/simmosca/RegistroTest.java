/*
 * Drives the registro activity end to end under Robolectric. The tests open it from the launcher,
 * from a scanned code or from the trap list, feed GPS fixes through Telefono.posicion, switch the
 * network through the connectivity shadow, and press the save button and the menu items. All tests
 * share the app database through dbH, so rows saved in one step are what later checks and the
 * SubirDatos and mostrar screens read.
 */
package ixvilor.movil.simmosca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.Telefono;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {

	/**
	 * Fields are separated by &. The first is the trap number saved as trampa_id, the third and
	 * fifth appear in txtVal1 and txtVal2, and the last two give the trap point, about 11 m south
	 * and 10 m west of the fixes used below.
	 */
	static final String QR = "101&x&Huerta El Limón 1&1&McPhail (Torula)&25.8012&-108.9871";
	Application app;
	DBHelper dbH;

	@Before
	public void preparar() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Telefono.preparar(app);
		dbH = new DBHelper(app, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		// lastLatitud is a static field, so without this reset it would carry a value from a
		// previous test into this one.
		Constants.lastLatitud = -9999;
	}

	registro abrir(Intent intent) {
		// setup runs create, start and resume, so the activity has its views, its catalogs and its
		// GPS request in place.
		return Robolectric.buildActivity(registro.class, intent).setup().get();
	}

	registro abrirConQR(String qr) {
		return abrir(new Intent(app, registro.class).putExtra("method", "qr").putExtra("qr", qr));
	}

	void posicion(double lat, double lon, float precision) {
		Telefono.posicion(app, lat, lon, precision);
	}

	void sinRed() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	void conRed() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
			org.robolectric.shadows.ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	int pedidosGPS() {
		// Returns the number of GPS listeners the activity has registered, which shows whether it
		// stops listening while paused.
		return shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).size();
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	//Un registro completo, como lo guarda insertaLocal.
	long guardar(String imei, String trampa) {
		// setDefaults resets SYS_VALUES first, so values set by an earlier call here do not leak
		// into this row.
		new FuncionesGenerales(app).setDefaults();
		List<String> campos = Arrays.asList(Constants.SYS_FIELDS);
		Constants.SYS_VALUES[campos.indexOf("imei")] = imei;
		Constants.SYS_VALUES[campos.indexOf("trampa_id")] = trampa;
		Constants.SYS_VALUES[campos.indexOf("fecha")] = "2026-01-10";
		Constants.SYS_VALUES[campos.indexOf("status")] = "2";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The loop starts at index 1, which leaves the first table column out of the insert; the
		// remaining fields go by name in table order.
		for (int i = 1; i < campos.size(); i++) params.add(new BasicNameValuePair(campos.get(i), Constants.SYS_VALUES[i]));
		return dbH.insertar(params);
	}

	String statusDe(long id) {
		Cursor c = dbH.selectRecordFromID(String.valueOf(id));
		c.moveToFirst();
		return c.getString(c.getColumnIndex("status"));
	}

	@Test
	public void alAbrirMuestraCatalogosYEsperaElQR() {
		Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(registro.class.getName(), inicio.getComponent().getClassName());
		registro a = abrir(inicio);
		// Four actions and five omission reasons are the catalog rows present before any update.
		assertEquals(4, ((Spinner) a.findViewById(R.id.cboAccion)).getCount());
		assertEquals(5, ((Spinner) a.findViewById(R.id.cboOmision)).getCount());
		assertEquals(a.getString(R.string.msg_esperando_lectura_QR), texto(a, R.id.lblInfoTop));
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());

		// A fix alone neither enables saving nor changes the message while no trap has been read.
		posicion(25.8013, -108.987, 10);
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());
		assertEquals(a.getString(R.string.msg_esperando_lectura_QR), texto(a, R.id.lblInfoTop));
	}

	@Test
	public void qrLeidoSigueTrasVolverAlFrente() {
		ActivityController<registro> control = Robolectric.buildActivity(registro.class).setup();
		registro a = control.get();
		assertEquals(1, pedidosGPS());
		a.findViewById(R.id.btnLeerQR).performClick();
		Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", pedido.getAction());

		control.pause();
		// There is one GPS request after setup, none while paused and one again after resume, so
		// the listener follows the pause and resume cycle.
		assertEquals(0, pedidosGPS());
		// The scan result arrives while the activity is paused and must still fill the form after
		// it resumes.
		shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", QR));
		control.resume();
		assertEquals(1, pedidosGPS());
		assertEquals("Huerta El Limón 1", texto(a, R.id.txtVal1));
		assertEquals("McPhail (Torula)", texto(a, R.id.txtVal2));
		posicion(25.8013, -108.987, 10);
		assertTrue(a.findViewById(R.id.btnGlobal).isEnabled());
	}

	@Test
	public void sinLectorDeQRAvisaYBuscaEnLaTienda() {
		registro a = abrir(new Intent(app, registro.class));
		Intent tienda = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://search?q=barcode%20scanner%20zxing%20team"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(tienda, new android.content.pm.ResolveInfo());
		// With activity checking on, only intents that have a resolver can start. The store search
		// is registered above and the scan intent is not, so pressing the button takes the
		// no-reader path.
		shadowOf(app).checkActivities(true);
		a.findViewById(R.id.btnLeerQR).performClick();
		assertEquals(a.getString(R.string.msg_error_no_lector), ShadowToast.getTextOfLatestToast());
		assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void abrePorQrOPorListaDeTrampas() {
		assertEquals("Huerta El Limón 1", texto(abrirConQR(QR), R.id.txtVal1));

		// In list mode the trap is read from the trampas table by id_ubic, so the row has to be
		// inserted first.
		dbH.execute("INSERT INTO trampas (id, name, status, y, x, tipo_trampa, tipo_trampa_nom) VALUES (103, 'Rancho Las Palmas', 1, 25.7654, -109.0123, 4, 'Jackson MED (Trimedlure)')");
		registro a = abrir(new Intent(app, registro.class).putExtra("method", "list").putExtra("id_ubic", 103));
		assertEquals("Rancho Las Palmas", texto(a, R.id.txtVal1));
		assertEquals("Jackson MED (Trimedlure)", texto(a, R.id.txtVal2));
		assertEquals("( -109.0123, 25.7654 )", texto(a, R.id.txtVal3));
	}

	@Test
	public void trampaDesconocidaOQrMaloAvisan() {
		// An id with no row in trampas gives the location error toast and leaves the placeholder
		// text.
		registro a = abrir(new Intent(app, registro.class).putExtra("method", "list").putExtra("id_ubic", 999));
		assertEquals(a.getString(R.string.msg_error_ubicacion), ShadowToast.getTextOfLatestToast());
		assertEquals("---", texto(a, R.id.txtVal1));

		// A first field that is not a number, with too few fields, is rejected with the QR error.
		a = abrirConQR("abc&x&Sin numero");
		assertEquals(a.getString(R.string.msg_error_QR), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laPosicionHabilitaLaFormaSoloConPrecision() {
		registro a = abrirConQR(QR);
		// Accuracy 50 keeps the button off and 10 turns it on, so the cutoff lies between them; a
		// worse fix later turns the button off again.
		posicion(25.8013, -108.987, 50);
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());

		posicion(25.8013, -108.987, 10);
		assertTrue(a.findViewById(R.id.btnGlobal).isEnabled());
		assertEquals(a.getString(R.string.msg_listo), texto(a, R.id.lblInfoTop));
		assertEquals("25.8013", texto(a, R.id.txtLat));
		// The fix is about 11 m north and 10 m east of the trap, about 14.9 m in all, so the
		// direction toward the trap is south-west, SO.
		assertTrue(texto(a, R.id.txtVal4), texto(a, R.id.txtVal4).matches("14\\.\\d+ m\\. \\| Dir: SO"));

		posicion(25.8013, -108.987, 50);
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());
		assertEquals(a.getString(R.string.msg_precision), texto(a, R.id.lblInfoTop));

		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// idle runs the provider-change callbacks queued on the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());
		assertEquals(a.getString(R.string.msg_habilitar_GPS), texto(a, R.id.lblInfoTop));
		assertEquals("", texto(a, R.id.txtLat));
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.edo_esperando_precision), texto(a, R.id.lblInfoTop));
	}

	@Test
	public void laAccionMuestraSusSecciones() {
		// Trap type 4 shows the llCaptura and llCambioAtrayente sections, hides llRecebado and
		// starts with the laminilla toggle on.
		registro a = abrirConQR("103&x&Rancho Las Palmas&4&Jackson MED (Trimedlure)&25.7654&-109.0123");
		assertTrue(visible(a, R.id.llCaptura));
		assertTrue(visible(a, R.id.llCambioAtrayente));
		assertFalse(visible(a, R.id.llRecebado));
		assertTrue(((ToggleButton) a.findViewById(R.id.sw_CambioLaminilla)).isChecked());

		Spinner accion = (Spinner) a.findViewById(R.id.cboAccion);
		accion.setSelection(1);
		// The spinner delivers its selection through the main looper, so the looper must be idled
		// before the sections change.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Omitida", accion.getSelectedItem());
		assertTrue(visible(a, R.id.llOmision));
		assertFalse(visible(a, R.id.llCaptura));
		assertFalse(visible(a, R.id.llCambioAtrayente));

		accion.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(visible(a, R.id.llInstalada));
		assertFalse(visible(a, R.id.llOmision));
		assertFalse(visible(a, R.id.llCaptura));
	}

	@Test
	public void guardarSinRedQuedaPendienteYCierra() {
		// Offline, the save keeps the row locally at status 2 and still closes the form.
		sinRed();
		registro a = abrirConQR(QR);
		posicion(25.8013, -108.987, 10);
		((EditText) a.findViewById(R.id.txtCapturas)).setText("7");
		a.findViewById(R.id.btnGlobal).performClick();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.msg_insertado_local), ShadowToast.getTextOfLatestToast());
		Cursor c = dbH.selectClavesPorStatus(2);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(101, c.getInt(c.getColumnIndex("trampa_id")));
		assertEquals(7, c.getInt(c.getColumnIndex("capturas")));
		assertEquals("356938035643809", c.getString(c.getColumnIndex("imei")));
		assertEquals(1, c.getInt(c.getColumnIndex("recebado")));
	}

	@Test
	public void guardarEnLineaLoMarcaEnviado() {
		registro a = abrirConQR(QR);
		posicion(25.8014, -108.987, 10);
		// With a network, the same save ends with the row at status 1 and nothing pending.
		a.findViewById(R.id.btnGlobal).performClick();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.msg_insertado_linea), ShadowToast.getTextOfLatestToast());
		assertEquals(1, dbH.selectClavesPorStatus(1).getCount());
		assertEquals(0, dbH.selectClavesPorStatus(2).getCount());
	}

	@Test
	public void laValidacionDetieneElGuardado() {
		sinRed();
		registro a = abrirConQR(QR);
		// Without a fix, the save stops with the waiting-for-position toast.
		a.findViewById(R.id.btnGlobal).performClick();
		assertEquals(a.getString(R.string.msg_esperando_posicion), ShadowToast.getTextOfLatestToast());

		posicion(25.8015, -108.987, 10);
		EditText capturas = (EditText) a.findViewById(R.id.txtCapturas);
		capturas.setText("1001");
		a.findViewById(R.id.btnGlobal).performClick();
		// A count of 1001 and an empty count both fail with the same message; the reset in between
		// makes the second match come from a new toast.
		assertEquals("Verificar capturas machos", ShadowToast.getTextOfLatestToast());
		capturas.setText("");
		ShadowToast.reset();
		a.findViewById(R.id.btnGlobal).performClick();
		assertEquals("Verificar capturas machos", ShadowToast.getTextOfLatestToast());
		assertEquals(0, countCapturas());

		// A stored row with a later day makes this save fail with the insert error. The count of
		// one is that row alone, and the form stays open.
		dbH.insertar(Arrays.<NameValuePair>asList(new BasicNameValuePair("fecha", "2099-01-01"), new BasicNameValuePair("status", "2")));
		capturas.setText("3");
		a.findViewById(R.id.btnGlobal).performClick();
		assertEquals(a.getString(R.string.msg_error_insertar), ShadowToast.getTextOfLatestToast());
		assertEquals(1, countCapturas());
		assertFalse(a.isFinishing());
	}

	int countCapturas() {
		Cursor c = dbH.getCountFromTable(Constants.table1, false);
		c.moveToFirst();
		return c.getInt(0);
	}

	@Test
	public void subirMandaLosPendientes() {
		// Two rows are pending, and in this setup only the first is accepted on upload.
		long aceptado = guardar("356938035643809", "101");
		long rechazado = guardar("", "102");
		registro a = abrir(new Intent(app, registro.class));
		shadowOf(a).clickMenuItem(R.id.optSubir);
		Intent subir = shadowOf(a).getNextStartedActivity();
		// Offline, SubirDatos only shows the no-connection label and changes no status.
		sinRed();
		SubirDatos s = Robolectric.buildActivity(SubirDatos.class, subir).setup().get();
		assertEquals(s.getString(R.string.msg_sin_conexion), texto(s, R.id.lblSubir));
		assertEquals("2", statusDe(aceptado));

		conRed();
		// The same intent is reused; online, one of two rows is sent and only that row moves to
		// status 1.
		s = Robolectric.buildActivity(SubirDatos.class, subir).setup().get();
		assertEquals("Registros enviados: 1 de 2", texto(s, R.id.lblSubir));
		assertEquals("1", statusDe(aceptado));
		assertEquals("2", statusDe(rechazado));
	}

	@Test
	public void revisarMuestraLosRegistrosRecientesPrimero() {
		registro a = abrir(new Intent(app, registro.class));
		shadowOf(a).clickMenuItem(R.id.optRevisar);
		Intent revisar = shadowOf(a).getNextStartedActivity();
		mostrar m = Robolectric.buildActivity(mostrar.class, revisar).setup().get();
		// With no rows, mostrar shows the no-records message instead of a table.
		assertTrue(shadowOf((WebView) m.findViewById(R.id.wbvRegistros)).getLastLoadDataWithBaseURL().data.contains(m.getString(R.string.msg_sin_registros)));

		guardar("356938035643809", "101");
		long segundo = guardar("356938035643809", "102");
		dbH.modificar((int) segundo, Arrays.<NameValuePair>asList(new BasicNameValuePair("status", "1")));
		m = Robolectric.buildActivity(mostrar.class, revisar).setup().get();
		String html = shadowOf((WebView) m.findViewById(R.id.wbvRegistros)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<th>trampa_id</th>"));
		assertTrue(html.indexOf("<td>1</td><td>102</td>") > 0);
		// Rows come newest first, so the second row, set to status 1, precedes the first, which is
		// still at status 2.
		assertTrue(html.indexOf("<td>1</td><td>102</td>") < html.indexOf("<td>2</td><td>101</td>"));
	}

	@Test
	public void actualizarOmisionesRellenaElCatalogo() {
		registro a = abrir(new Intent(app, registro.class));
		sinRed();
		shadowOf(a).clickMenuItem(R.id.optActualizar);
		// Offline, updateTable leaves the table and the spinner at five items and shows the update
		// error.
		assertEquals(5, ((Spinner) a.findViewById(R.id.cboOmision)).getCount());
		assertEquals(a.getString(R.string.msg_error_actualizar), ShadowToast.getTextOfLatestToast());

		a = abrir(new Intent(app, registro.class));
		conRed();
		shadowOf(a).clickMenuItem(R.id.optActualizar);
		Spinner omision = (Spinner) a.findViewById(R.id.cboOmision);
		// Online, the omission catalog is replaced by the returned rows, seven in this setup.
		assertEquals(7, omision.getCount());
		assertEquals("Sin Acceso", omision.getItemAtPosition(5));
	}

	@Test
	public void actualizarUbicacionesCuentaLasTrampasActivas() {
		registro a = abrir(new Intent(app, registro.class));
		shadowOf(a).clickMenuItem(R.id.optActualizarUbicaciones);
		// The label counts the active traps after the update, and a trap with id 104 is now
		// stored.
		assertEquals("Trampas activas en el teléfono: 3", texto(a, R.id.lblUbicInfo));
		assertEquals("Ejido San Miguel", dbH.getValorPorID("trampas", "104"));
	}

	@Test
	public void acercaDeMuestraNombreYVersion() {
		registro a = abrir(new Intent(app, registro.class));
		shadowOf(a).clickMenuItem(R.id.optAbout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertEquals("SIMMOSCA", shadowOf(d).getTitle());
		// The title is SYS_APP_NAME and the message carries the package version name, as showAbout
		// builds them.
		assertTrue(shadowOf(d).getMessage().toString().endsWith("Versión 1.0"));
	}

	@Test
	public void salirCierraLaApp() {
		registro a = abrir(new Intent(app, registro.class));
		shadowOf(a).clickMenuItem(R.id.optSalir);
		assertTrue(a.isFinishing());
		// This menu item both finishes the activity and kills the app's process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
