package ixvilor.movil.simmosca;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

//Funciones de uso general: mensajes, validaciones, red, catalogos y los campos del registro.
public class FuncionesGenerales {

	Context context;

	public FuncionesGenerales(Context context) {
		this.context = context;
	}

	public void alert(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	//El mensaje se muestra arriba y abajo de la forma.
	public void setMsg(String msg, TextView top, TextView bottom) {
		top.setText(msg);
		bottom.setText(msg);
	}

	//Regresa null si no se puede leer el identificador del telefono.
	public String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	//Envia los parametros por POST y regresa la respuesta como JSON, o null si no hay respuesta valida.
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder datos = new StringBuilder();
			for (NameValuePair p : params) {
				if (datos.length() > 0) datos.append('&');
				datos.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(datos.toString().getBytes("UTF-8"));
			os.close();
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			StringBuilder resp = new StringBuilder();
			String linea;
			while ((linea = br.readLine()) != null) resp.append(linea);
			br.close();
			return new JSONObject(resp.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isNotEmpty(String str, String msg) {
		if (str == null || str.trim().length() == 0) {
			alert(msg);
			return false;
		}
		return true;
	}

	//Numero entero, como lo lee Integer.valueOf.
	public boolean isNumeric(String str) {
		try {
			Integer.valueOf(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean validaRango(float val, String msg, int min, int max) {
		if (val < min || val > max) {
			alert(msg);
			return false;
		}
		return true;
	}

	//Direccion de un rumbo de Location.bearingTo (-180 a 180 grados), en ocho puntos.
	public String getOrien(float bearing) {
		String[] puntos = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
		return puntos[Math.round((bearing + 360) % 360 / 45) % 8];
	}

	//La fecha nueva (yyyy-MM-dd) no puede ser anterior a la del ultimo registro.
	public boolean validaFecha(String fold, String fnew) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setLenient(false);
			return !sdf.parse(fnew).before(sdf.parse(fold));
		} catch (Exception e) {
			return false;
		}
	}

	//Id del ultimo registro de la fecha, trampa y status, o -1.
	public int checkIfExists(DBHelper dbH, String fecha, String trampaId, String status) {
		int id = -1;
		Cursor c = dbH.getIDFechaCampo(fecha, trampaId, status);
		if (c != null) {
			if (c.moveToFirst()) id = c.getInt(0);
			c.close();
		}
		return id;
	}

	//Campos, tipos y valores por omision, en el orden de la tabla capturas.
	public void setDefaults() {
		String qry = Constants.CreateQry;
		String[] columnas = qry.substring(qry.indexOf('(') + 1, qry.lastIndexOf(')')).split(",");
		for (int i = 0; i < columnas.length; i++) {
			String[] col = columnas[i].trim().split("\\s+");
			Constants.SYS_FIELDS[i] = col[0];
			Constants.SYS_TYPES[i] = col[1];
			Constants.SYS_VALUES[i] = col[1].equals("text") ? "" : "0";
		}
	}

	public void fillComboFromTable(DBHelper dbH, String table, Spinner cbo) {
		List<String> nombres = new ArrayList<String>();
		Cursor c = dbH.selectFromTable(table);
		while (c.moveToNext()) nombres.add(c.getString(1));
		c.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, nombres);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbo.setAdapter(adapter);
	}

	public void updateTable(String t) {
		updateTable(t, false);
	}

	//Reemplaza los registros de la tabla por los que manda el servidor; si falla, la tabla queda igual.
	public void updateTable(String t, boolean ubicaciones) {
		boolean exito = false;
		if (isOnline()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tabla", t));
			params.add(new BasicNameValuePair("imei", getIMEI()));
			JSONObject res = getJSONFromUrl(ubicaciones ? Constants.SYS_URL_UPDTABLEUBIC : Constants.SYS_URL_UPDTABLE, params);
			if (res != null && res.optInt("success") == 1 && res.optString("qry").length() > 0) {
				DBHelper dbH = new DBHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
				SQLiteDatabase db = dbH.getWritableDatabase();
				db.beginTransaction();
				try {
					db.delete(t, null, null);
					exito = dbH.execute(res.optString("qry"));
					if (exito) db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
		alert(context.getString(exito ? R.string.msg_actualizado : R.string.msg_error_actualizar));
	}

	public void showAbout(Context c) {
		String version = "";
		try {
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(c).setTitle(Constants.SYS_APP_NAME)
			.setMessage(c.getString(R.string.msg_version, version))
			.setPositiveButton(android.R.string.ok, null).show();
	}
}
