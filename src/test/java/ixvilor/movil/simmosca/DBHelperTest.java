/*
 * Exercises DBHelper against the database the app itself opens, using the same name and version.
 * It covers inserting rows built from field and value pairs, finding them by status, day and trap,
 * updating and deleting by id, looking up catalog names and ids, and finding traps near a point.
 */
package ixvilor.movil.simmosca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	DBHelper dbH = new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

	static List<NameValuePair> registro(String fecha, String trampa, String status) {
		return Arrays.<NameValuePair>asList(new BasicNameValuePair("fecha", fecha),
			new BasicNameValuePair("trampa_id", trampa), new BasicNameValuePair("status", status));
	}

	/**
	 * Returns the first column of the first row, or -1 for an empty cursor, which matches the -1
	 * that checkIfExists returns.
	 */
	static int id(Cursor c) {
		return c.moveToFirst() ? c.getInt(0) : -1;
	}

	@Test
	public void registrosPorIdStatusFechaYTrampa() {
		long a = dbH.insertar(registro("2026-03-01", "101", "2"));
		long b = dbH.insertar(registro("2026-03-01", "101", "2"));
		long c = dbH.insertar(registro("2026-03-02", "102", "1"));

		assertEquals(2, dbH.selectClavesPorStatus(2).getCount());
		assertEquals(2, dbH.getIDFechaCampo("2026-03-01", "101").getCount());
		// Two rows share day, trap and status, and the lookup must give the later insert, b, which
		// is the last-record rule that checkIfExists relies on.
		assertEquals(b, id(dbH.getIDFechaCampo("2026-03-01", "101", "2")));
		assertEquals(-1, id(dbH.getIDFechaCampo("2026-03-01", "102", "2")));
		assertEquals("2026-03-01", dbH.getDateLimit("min"));
		assertEquals("2026-03-02", dbH.getDateLimit("max"));

		assertTrue(dbH.modificar((int) a, Arrays.<NameValuePair>asList(new BasicNameValuePair("status", "1"))));
		Cursor r = dbH.selectRecordFromID(String.valueOf(a));
		r.moveToFirst();
		assertEquals(1, r.getInt(r.getColumnIndex("status")));
		assertTrue(dbH.eliminar((int) c));
		assertFalse(dbH.eliminar((int) c));
		// Row a was set to status 1 and row c was deleted, so a count of two here means
		// regresarTodos put a back to status 2.
		assertTrue(dbH.regresarTodos());
		assertEquals(2, dbH.selectClavesPorStatus(2).getCount());
	}

	@Test
	public void catalogosPorIdYPorNombre() {
		assertEquals("2", dbH.getIDPorValor("catAcciones", "Omitida"));
		assertEquals("Terreno Inundado", dbH.getValorPorID("catOmisiones", "3"));
		assertEquals("Multilure", dbH.getValorPorID("tipo_trampas", "5"));
		assertEquals("", dbH.getIDPorValor("catAcciones", "Nada"));
	}

	@Test
	public void trampasCercanasAlPunto() {
		assertTrue(dbH.execute("INSERT INTO trampas (id, name, status, y, x) VALUES (1, 'Cerca', 1, 25.8010, -108.9870);"
			+ "INSERT INTO trampas (id, name, status, y, x) VALUES (2, 'Lejos', 1, 25.8100, -108.9870)"));
		// Only the row about 120 m away comes back; the other lies about 1.1 km north.
		Cursor c = dbH.getNearlyPoints(25.8000, -108.9875);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Cerca", c.getString(c.getColumnIndex("name")));
		// execute reports a failed statement with false, here an insert into a table that does not
		// exist.
		assertFalse(dbH.execute("INSERT INTO tabla_que_no_existe VALUES (1)"));
	}
}
