/*
 * Stand-in for the phone, run by the README's start command (not a test): under Robolectric it
 * starts the office server stand-in, gives the device an IMEI, a network and GPS through the
 * shadows, opens the manifest's launcher activity and prints what the screen shows.
 * -Dqr=TEXT: a tap on "Leer QR" and the scanner app's answer; -Dfix=lat,lon,accuracy: a GPS fix.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ixvilor.movil.simmosca.R;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Telefono {

	//El servidor corriendo, los permisos y el IMEI del telefono.
	public static void preparar(Application app) throws IOException {
		ServidorOficina.iniciar();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(System.getProperty("imei", "356938035643809"));
	}

	//Una posicion del GPS que llega a quien la pidio.
	public static void posicion(Application app, double lat, double lon, float precision) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(precision);
		loc.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void iniciar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		preparar(app);
		Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> pantalla = Robolectric.buildActivity(
			Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class), inicio).setup();
		imprime("Al abrir " + inicio.getComponent().getShortClassName(), pantalla.get());

		String qr = System.getProperty("qr");
		if (qr != null) {
			pantalla.get().findViewById(R.id.btnLeerQR).performClick();
			Intent pedido = shadowOf(pantalla.get()).getNextStartedActivityForResult().intent;
			pantalla.pause();
			shadowOf(pantalla.get()).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
			pantalla.resume();
			imprime("Tras leer el QR " + qr, pantalla.get());
		}
		String fix = System.getProperty("fix");
		if (fix != null) {
			String[] v = fix.split(",");
			posicion(app, Double.parseDouble(v[0]), Double.parseDouble(v[1]), Float.parseFloat(v[2]));
			imprime("Tras la posición GPS " + fix, pantalla.get());
		}
	}

	static void imprime(String titulo, Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + titulo + " ==");
		imprime(a.getWindow().getDecorView().findViewById(android.R.id.content));
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[aviso] " + ShadowToast.getTextOfLatestToast());
	}

	static void imprime(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		String estado = v.isEnabled() ? "" : " (desactivado)";
		if (v instanceof Spinner) {
			System.out.println("[" + ((Spinner) v).getSelectedItem() + " v]" + estado);
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText() + estado);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprime(((ViewGroup) v).getChildAt(i));
		}
	}
}
