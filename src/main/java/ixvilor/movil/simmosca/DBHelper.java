package ixvilor.movil.simmosca;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {
	
	static String[] DB_CATALOGOS = new String[Constants.numeroDeCatalogos];
	String qry = "";
	int i = 0;
	String fldId = "trampa_id";				//campo que identifica la trampa.o cultivo.
	
	// Para guardar el context de la aplicación.
	Context context;

	public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, nombre, factory, version);
		this.context = context;
		i = 0;
		DB_CATALOGOS[i] = "catAcciones"; 				i++;
		DB_CATALOGOS[i] = "catOmisiones"; 				i++;
		DB_CATALOGOS[i] = "tipo_trampas";				i++;
	}	
	@Override
	public void onCreate(SQLiteDatabase db) {					
		qry = Constants.CreateQry;
		db.execSQL(qry);

		//Creamos las tablas de catalogos.
		for(i=0; i<DB_CATALOGOS.length; i++){				
			qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[i] + "  (";
			qry += "id integer primary key,";
			qry += "cultivo_id integer ,";
			qry += "name text)";
			db.execSQL(qry);			
		}
		
		//si se tiene activa la descarga de ubicaciones, entonces crear la tabla
		if( Constants.cat_ubicaciones == true ){
			qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name + " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, tipo_trampa INT, tipo_trampa_nom TEXT);";
			db.execSQL(qry);	
		}		
		
		//Se les agregan los registros con datos basicos.		
		fillTable(db, "catOmisiones");
		fillTable(db, "catAcciones");
		fillTable(db, "tipo_trampas");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) {
		qry = "";
		
		db.execSQL("drop table if exists "+ Constants.table1 +";");
		//Borra las tablas de catalogos ya existentes.
		for(i=0; i<DB_CATALOGOS.length; i++){
			qry = "DROP TABLE IF EXISTS " + DB_CATALOGOS[i] + ";";
			db.execSQL(qry);				
		}
		
		qry = Constants.CreateQry;
		db.execSQL(qry);
		
		//Creamos las tablas de catalogos.
		for(i=0; i<DB_CATALOGOS.length; i++){
			qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[i] + "  (";
			qry += "id integer primary key,";
			qry += "cultivo_id integer ,";
			qry += "name text)";
			db.execSQL(qry);
		}
		
		//si se tiene activa la descarga de ubicaciones, entonces crear la tabla
		if( Constants.cat_ubicaciones == true ){
			
			qry = "DROP TABLE IF EXISTS " + Constants.cat_ubicaciones_name + ";";
			db.execSQL(qry);			
			
			qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name + " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, tipo_trampa INT, tipo_trampa_nom TEXT);";
			db.execSQL(qry);			
		}
		
		//Se les agregan los registros con datos basicos.		
		fillTable(db, "catOmisiones");
		fillTable(db, "catAcciones");
		fillTable(db, "tipo_trampas");
	}
	
	//Funcion que realiza la inserción en la tabla con el valor que llega de la web
	public long insertar(List<NameValuePair> nameValuePairs){
		long retorno = -1;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues dbRecord = new ContentValues();
			for (int i = 0; i < nameValuePairs.size(); i++){
				dbRecord.put(nameValuePairs.get(i).getName().toString(), nameValuePairs.get(i).getValue().toString());
			}
			retorno = db.insert(Constants.table1 , null, dbRecord);
			db.close();
		}catch(Exception e){
	      e.printStackTrace();
	      retorno = -1;
	    }
		return retorno;
	}
	
	//Funcion sobrecargada para comparar las fechas.
	public long insertar(List<NameValuePair> nameValuePairs, boolean comparaFecha){
		long retorno = -1;
		try{
			FuncionesGenerales fc = new FuncionesGenerales(context);
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues dbRecord = new ContentValues();
			for (int i = 0; i < nameValuePairs.size(); i++){
				dbRecord.put(nameValuePairs.get(i).getName().toString(), nameValuePairs.get(i).getValue().toString());
			}
			String fnew = dbRecord.getAsString("fecha");
			String fold = getDateLimit("max");
			if( fc.validaFecha( fold, fnew ) ){ 
				retorno = db.insert(Constants.table1 , null, dbRecord);
				db.close();
			}
		}catch(Exception e){
	      e.printStackTrace();	
	      retorno = -1;
	    }
		return retorno;
	}
	
	
	//Funcion que modifica un registro de la tabla a partir de su ID
	public boolean modificar(int id, List<NameValuePair> nameValuePairs){
		boolean exito = true ;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues dbRecord = new ContentValues();

			for (int i = 0; i < nameValuePairs.size(); i++){
				dbRecord.put(nameValuePairs.get(i).getName().toString(), nameValuePairs.get(i).getValue().toString());
			}
			int filas = db.update(Constants.table1, dbRecord, " id=" + id , null);
			db.close();
			if(filas != 1) exito = false;
			
		}catch(Exception e){
	      e.printStackTrace();
	      exito = false;
	    }
		return exito;
	}
	
	public boolean regresarTodos(){
		boolean exito = true ;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL( "UPDATE " + Constants.table1 + " SET status = 2 " );
		}catch(Exception e){
	      e.printStackTrace();
	      exito = false;
	    }
		return exito;
	}

	
	//Funcion que llena las tablas catalogo con los catalogos básicos
	public boolean fillTable( SQLiteDatabase db, String t ){
		
		boolean retorno = true;
		String insQry = "";
		
		try{

			if (t.toUpperCase().compareTo("TIPO_TRAMPAS") == 0){
				insQry = "INSERT INTO tipo_trampas (id, name) VALUES " +
				"('1',\t'McPhail (Torula)')," + 
				"('2',\t'Jackson MM (Cuelure)')," + 
				"('3',\t'Jackson MO (MetilEugenol)')," +
				"('4',\t'Jackson MED (Trimedlure)')," +
				"('5',\t'Multilure');";
			}
			
			if (t.toUpperCase().compareTo("CATACCIONES") == 0){
				insQry = "INSERT INTO catAcciones (id, name) VALUES " +
				"(1,\t'Inspección')," + 
				"(2,\t'Omitida')," + 
				"(5,\t'Reubicación')," +
				"(6,\t'Trampa Nueva')";
			}

			if (t.toUpperCase().compareTo("CATOMISIONES") == 0){
				insQry = "INSERT INTO catOmisiones (id, name) VALUES " +
				"(1,\t'Rota')," + 
				"(2,\t'Extraviada')," + 
				"(3,\t'Terreno Inundado')," +
				"(4,\t'Propiedad Cerrada')," +
				"(5,\t'Otras');";
			}
			
			db.execSQL(insQry);
			
		}catch(SQLiteException e){
			e.printStackTrace();
			retorno = false;
		}		
		return retorno;
	}
	
	//Funcion para eliminar registros de la base de datos a partir de un ID
	public boolean eliminar(int id){
		boolean exito = true ;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			int filas = db.delete(Constants.table1, " id=" + id , null);
			db.close();
			if(filas != 1) exito = false;
		}catch(Exception e){
	      e.printStackTrace();
	      exito = false;
	    }
		return exito;
	}
	
	//Funcion que regresa un Cursor con un select predefinido a la tabla
	public Cursor selectFromTabla(String t){ 
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT id, name from " + t + " order by 2", null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	//Funcion que regresa un Cursor con un select predefinido a la tabla. Incluye cultivo_id
	public Cursor selectFromTabla(String t, String cultivo_id){ 
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT id, name from " + t + " WHERE cultivo_id = " + cultivo_id  + " order by 2",  null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}

	//Funcion que regresa un cursor con todos los datos del registro a verificar
	public Cursor selectRecordFromClave(String key){ 
		String t = Constants.table1;
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT * FROM " + t + " WHERE clave = ?",  new String[]{ key } );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}

	//Funcion que regresa un cursor con todos los datos del registro a verificar
	public Cursor selectRecordFromID(String key){ 
		String t = Constants.table1;
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT * FROM " + t + " WHERE id = " + key,  null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	//Funcion que regresa un cursor de una tabla con los datos del registro requerido por su ID
	public Cursor selectRecordFromID(String table, String id){ 
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT * FROM " + table + " WHERE id = " + id,  null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}

	
	//Funcion que regresa un cursor con todos los registros que tengan el status indicado
	public Cursor selectClavesPorStatus(int status){ 
		String t = Constants.table1;
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT * FROM " + t + " WHERE status = " + status,  null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}

	//Funcion que regresa un cursor con el id de los registros de la fecha y trampa indicadas
	public Cursor getIDFechaCampo(String Fecha, String IDCampo){ 
		String t = Constants.table1;
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT id from " + t + " WHERE fecha = ? AND " + fldId + " = " + IDCampo ,  new String[]{ Fecha } );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	//Funcion que regresa un cursor con el id del ultimo registro de la fecha, trampa y status indicados
	public Cursor getIDFechaCampo(String Fecha, String IDCampo, String Status){ 
		String t = Constants.table1;
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT id from " + t + " WHERE fecha = ? AND " + fldId + " = " + IDCampo + " AND status = " + Status + " ORDER BY 1 DESC LIMIT 1 " ,  new String[]{ Fecha } );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	//Regresa el id del registro de la tabla cuyo nombre es el valor indicado
	public String getIDPorValor(String Tabla, String Valor){ 
		Cursor crs = null;
		String ret = "";
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT id from " + Tabla + " WHERE name = ? LIMIT 1 " ,  new String[]{ Valor } );
			if (crs.moveToFirst()) {
			     do {
			    	 ret = crs.getString(0);
			     } while(crs.moveToNext());
			   }
			crs.close();
		}catch(SQLiteException e){
			e.printStackTrace();
			ret = "-1";
		}
		return ret;
	}

	
	//Regresa el nombre del registro de la tabla con el id indicado
	public String getValorPorID(String Tabla, String Valor){ 
		Cursor crs = null;
		String ret = "";
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT name from " + Tabla + " WHERE id = " + Valor + " LIMIT 1 " ,  null );
			if (crs.moveToFirst()) {
			     do {
			    	 ret = crs.getString(0);
			     } while(crs.moveToNext());
			   }
			crs.close();
		}catch(SQLiteException e){
			e.printStackTrace();
			ret = "-1";
		}
		return ret;
	}
	
	
	
	//Funcion que ejecuta una lista de comandos de insert
	public boolean execute( String qry){ 
		boolean retorno = true;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			String[] qrys = qry.split(";");
			for(int i=0; i<qrys.length; i++){				//TODO: Cambiar el ";" por una informacion del servidor sobre lo que debe venir.
				bd.execSQL(qrys[i]);
			}
		}catch(SQLiteException e){
			e.printStackTrace();
			retorno = false;
		}
		return retorno;
	}
		
	//Funcion que regresa un Cursor con un select predefinido a la tabla
	public Cursor selectFromTable(String t){ 
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT id, name from " + t + " order by 2", null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	//Funcion que regresa el count de filas de la tabla y se puede filtrar solo las que tengan el status 1
	public Cursor getCountFromTable(String t, boolean status){ 
		Cursor crs = null;
		String filter = "";
		if (status)	filter = " AND status = 1 ";
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			crs = bd.rawQuery( "SELECT COUNT(1) FROM " + t + " WHERE 1 = 1 " + filter, null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	
	//Funcion que regresa todos los puntos en el parametro distLat y distLon
	public Cursor getNearlyPoints(Double Lat, Double Lon){ 
		
		Double grado = 111000.0;
		Double distLat = Constants.distLat / grado;
		Double distLon = Constants.distLon / grado;
		
		String table_ubic = Constants.cat_ubicaciones_name;
		Cursor crs = null;
		try{
			SQLiteDatabase bd = this.getWritableDatabase();
			String qry = "SELECT id, name, x, y FROM " + table_ubic + " WHERE x BETWEEN (" + Lon + " - " + distLon + " ) AND (" + Lon + " + " + distLon + " )  AND y BETWEEN (" + Lat + " - " + distLat + " ) AND ("  + Lat + " + " + distLat + " ) " ;
			crs = bd.rawQuery( qry, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return crs;
	}
	

	//Funcion que regresa un cursor con los campos indicados de la tabla, aplicando el filtro recibido
	public Cursor SelectFromTabla(String tabla, String campos, String filtro){ 
		
		Cursor c = null;
		String fields = "";
		if( campos == null || campos.compareTo("") == 0 ){
			fields = "*";
		}else{
			fields = campos; 
		}		
		String qry = "SELECT " + fields + " FROM " + tabla + " WHERE 1 = 1 " + filtro ;
		
		try{
			c = this.getWritableDatabase().rawQuery( qry, null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return c;
	}
	
	//Cursor para sacar los campos de una tabla.
	public Cursor getColumns(){
		Cursor c = null;
		String qry = " PRAGMA table_info('capturas')";
		try{
			c = this.getWritableDatabase().rawQuery( qry, null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return c;
	}

	//Cursor para obtener el resulset de un query.
	public Cursor getCursorFromQuery( String qry ){
		Cursor c = null;
		try{
			c = this.getWritableDatabase().rawQuery( qry, null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return c;
	}	
		
	//Cursor para generar el catalogo.
	public Cursor getCursorCatalogo( String tbl ){
		Cursor c = null;
		String qry = "SELECT id, name as Nombre FROM " +
		 removeracentos(tbl);
		try{
			c = this.getWritableDatabase().rawQuery( qry, null );
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return c;
	}	
	
	//Cursor para obtener la fecha minima o la fecha maxima de los registros.
	public String getDateLimit( String maxmin ){
		String s = null;
		String qry = "SELECT " + maxmin + "(fecha) as Fecha FROM capturas" ;
		try{
			Cursor c = this.getWritableDatabase().rawQuery( qry, null );
			if (c.moveToFirst()) {
				if(  c.getString(0) == null){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					s = sdf.format(new Date());
				}else{
					s = c.getString(0);
				}
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				s = sdf.format(new Date());
			}
			c.close();
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return s;
	}	
	
	
	//Elimina acentos de las palabras
	public static String removeracentos(String input) { 
	    // Cadena de caracteres original a sustituir.
	    String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
	    // Cadena de caracteres ASCII que reemplazarán los originales.
	    String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
	    String output = input;
	    for (int i=0; i<original.length(); i++) {
	        // Reemplazamos los caracteres especiales.
	        output = output.replace(original.charAt(i), ascii.charAt(i));
	    }
	    return output;
	}
	
}
