/*
 * Checks the helpers of FuncionesGenerales that need no network: date ordering, number and range
 * checks, and the eight-point compass mapping. It also checks that setDefaults builds its field
 * list in the same order as the columns DBHelper reports.
 */
package ixvilor.movil.simmosca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FuncionesGeneralesTest {

	FuncionesGenerales func = new FuncionesGenerales(RuntimeEnvironment.getApplication());

	@Test
	public void validaFechaNoAceptaFechasAnteriores() {
		assertTrue(func.validaFecha("2026-05-10", "2026-05-10"));
		assertTrue(func.validaFecha("2026-05-10", "2026-06-01"));
		assertFalse(func.validaFecha("2026-05-10", "2026-05-09"));
		// A date with slashes fails the strict yyyy-MM-dd parse, and a null old date makes parse
		// throw; both cases come back false.
		assertFalse(func.validaFecha("2026-05-10", "10/06/2026"));
		assertFalse(func.validaFecha(null, "2026-05-10"));
	}

	@Test
	public void validacionesDeLaForma() {
		assertTrue(func.isNumeric("12"));
		assertFalse(func.isNumeric("12.5"));
		assertFalse(func.isNumeric(""));
		assertTrue(func.validaRango(0, "m", 0, 1000));
		// Both ends of the range are accepted, and the check fails only below min or above max.
		assertTrue(func.validaRango(1000, "m", 0, 1000));
		assertFalse(func.validaRango(-1, "m", 0, 1000));
		assertFalse(func.isNotEmpty("  ", "m"));
	}

	@Test
	public void getOrienDaOchoPuntos() {
		String[] esperados = {"N", "NE", "E", "SE", "S", "SO", "O", "NO", "N"};
		float[] rumbos = {0, 45, 90, 135, 180, -135, -90, -45, -20};
		for (int i = 0; i < rumbos.length; i++) assertEquals(esperados[i], func.getOrien(rumbos[i]));
		// For -20 the value is 340/45 = 7.56, which rounds to 8 and wraps by % 8 to N; -180 gives
		// 180/45 = 4, which is S; and 30 gives 0.67, which rounds to 1, NE.
		assertEquals("S", func.getOrien(-180));
		assertEquals("NE", func.getOrien(30));
	}

	@Test
	public void setDefaultsSigueLasColumnasDeLaTabla() {
		func.setDefaults();
		List<String> columnas = new ArrayList<String>();
		Cursor c = new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).getColumns();
		while (c.moveToNext()) columnas.add(c.getString(c.getColumnIndex("name")));
		// The order must match because setDefaults fills SYS_FIELDS by position from the create
		// statement.
		assertEquals(columnas, Arrays.asList(Constants.SYS_FIELDS));
		List<String> campos = Arrays.asList(Constants.SYS_FIELDS);
		// Text columns default to an empty string and every other type defaults to "0".
		assertEquals("", Constants.SYS_VALUES[campos.indexOf("imei")]);
		assertEquals("0", Constants.SYS_VALUES[campos.indexOf("latitud")]);
		assertEquals("0", Constants.SYS_VALUES[campos.indexOf("capturas")]);
	}
}
