package ixvilor.movil.simmosca;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Shows the records stored in capturas, newest first, as an HTML table headed by the column
 * names, so the inspector can see what was saved and its status (1 sent, 2 pending).
 */
public class mostrar extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mostrar);
		DBHelper dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		StringBuilder html = new StringBuilder("<html><body><table border=\"1\"><tr>");
		Cursor c = dbH.getColumns();
		while (c.moveToNext()) html.append("<th>").append(c.getString(c.getColumnIndex("name"))).append("</th>");
		c.close();
		html.append("</tr>");

		c = dbH.SelectFromTabla(Constants.table1, "", " ORDER BY id DESC");
		int filas = c.getCount();
		while (c.moveToNext()) {
			html.append("<tr>");
			for (int i = 0; i < c.getColumnCount(); i++) {
				html.append("<td>").append(TextUtils.htmlEncode(String.valueOf(c.getString(i)))).append("</td>");
			}
			html.append("</tr>");
		}
		c.close();
		html.append("</table></body></html>");
		if (filas == 0) html = new StringBuilder("<html><body><p>" + getString(R.string.msg_sin_registros) + "</p></body></html>");

		WebView wbv = (WebView) findViewById(R.id.wbvRegistros);
		wbv.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
	}
}
