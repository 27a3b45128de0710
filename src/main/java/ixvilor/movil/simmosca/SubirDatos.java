/*
 * Uploads pending records in two passes. The first pass copies each status-2 row into its own
 * parameter list and keeps the row id in a parallel list. The second pass posts each list
 * synchronously and sets the matching row to status 1 when the reply accepts it. Everything runs
 * in onCreate on the main thread, and the label is the only output.
 */
package ixvilor.movil.simmosca;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends every pending record (status 2) to the server the way registro.insertaLocal sends one,
 * marks the accepted ones with status 1 and shows how many of how many were sent.
 */
public class SubirDatos extends Activity {

	FuncionesGenerales func;
	DBHelper dbH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This lets the synchronous posts below run on the main thread, where the platform would
		// otherwise reject network calls.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subir_datos);
		func = new FuncionesGenerales(this);
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		TextView lblSubir = (TextView) findViewById(R.id.lblSubir);
		if (!func.isOnline()) {
			lblSubir.setText(getString(R.string.msg_sin_conexion));
			return;
		}

		//Se leen todos antes de enviar, porque modificar cierra la base.
		List<List<NameValuePair>> registros = new ArrayList<List<NameValuePair>>();
		// This list shares its index with registros, so ids.get(r) is the row that
		// registros.get(r) was built from.
		List<Integer> ids = new ArrayList<Integer>();
		Cursor c = dbH.selectClavesPorStatus(2);
		while (c.moveToNext()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Every column except id is sent under its own name, and the local id is sent as
				// id_bd_cel instead.
				if (!c.getColumnName(i).equals("id")) params.add(new BasicNameValuePair(c.getColumnName(i), c.getString(i)));
			}
			int id = c.getInt(c.getColumnIndex("id"));
			params.add(new BasicNameValuePair("id_bd_cel", String.valueOf(id)));
			registros.add(params);
			ids.add(id);
		}
		c.close();

		int enviados = 0;
		for (int r = 0; r < registros.size(); r++) {
			JSONObject res = func.getJSONFromUrl(Constants.SYS_URL, registros.get(r));
			// A null reply or any other answer leaves the row at status 2, so the next run sends
			// it again.
			if (res != null && res.optInt("success") == 1 && res.optString("msg").equals("Insertado")) {
				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new BasicNameValuePair("status", "1"));
				if (dbH.modificar(ids.get(r), params2)) enviados++;
			}
		}
		// The count covers only rows that were both accepted and updated locally; for example, two
		// pending rows with one accepted shows 1 of 2.
		lblSubir.setText(getString(R.string.msg_subidos, enviados, registros.size()));
	}
}
