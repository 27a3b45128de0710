package ixvilor.movil.simmosca;

public final class Constants
{
	public static final String CreateQry = "CREATE TABLE IF NOT EXISTS capturas(id integer primary key autoincrement,imei text,fecha text,fechaHora text,longitud real,latitud real,accuracy real,distancia_qr real,updated text,status int,trampa_id int,tipo_trampa_id int,accion_id\tint, omision_id\tint, capturas int,capturas_hembras int,resultado int,cambio_atrayente\tint, cambio_canastilla\tint, cambio_gancho\tint, cambio_laminilla\tint, cambio_prisma\tint, cambio_mecha\tint, recebado\tint, trampas_instaladas int)";
	public static final String SYS_APP_NAME = "SIMMOSCA";
	public static final String SYS_CONTROLLER_NAME = "simmosca";
	public static final String HOST = "server.example"; 
	public static final String SYS_URL = "http://"+HOST+"/android.php/" + SYS_CONTROLLER_NAME +"/guardaRegistro";
	public static final String SYS_URL_UF = "http://"+HOST+"/android.php/" + SYS_CONTROLLER_NAME +"/uploadFile";
	public static final String SYS_URL_UPDTABLE = "http://"+HOST+"/android.php/" + SYS_CONTROLLER_NAME +"/updateTable";
	public static final String SYS_URL_UPDTABLEUBIC = "http://"+HOST+"/android.php/" + SYS_CONTROLLER_NAME +"/updateTableUbic";
	public static final String SQLITE_DB_NAME = "db_SIMMOSCA";
	public static final int SQLITE_DB_VERSION = 2;
	public static final String table1 = "capturas";
	public static int numeroDeRegistros = 60;
	public static boolean registrosObligados = true;
	public static final Float MIN_ACCURACY = 20F;	//precición mínima para aceptar registro
	public static double distLat = 200;						//distancia (m) en latitud para buscar trampas cercanas
	public static double distLon = 200;						//distancia (m) en longitud para buscar trampas cercanas
	public static long mTimeInterval = 10000;					//intervalo de tiempo para repetir peticion de coordenadas, en milisegundos 
	public static double lastLatitud = -9999;
	public static double lastLongitud = -9999;
	public static double lastAccuracy = -9999;
	
	public static final String GPSProv = "gps";

	public static final String[] SYS_FIELDS = new String[Constants.SYS_PARAM_NUMBER];
	public static final String[] SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];
	public static final String[] SYS_TYPES = new String[Constants.SYS_PARAM_NUMBER];
	
	public static final double maxSuperficie = 800.0;
	public static final double minSuperficie = 0.0001;
	public static final int SYS_PARAM_NUMBER = 25;
	public static final int SYS_PARAM_DEFAULT_NUMBER = 10;
	
	public static float QR_Lat = 0F;
	public static float QR_Lon = 0F;
	public static float QR_Superf = 0F;
	public static int QR_CampoId = 0;
	public static int QR_TipoTrampaId = 0;
	public static String QR_Name = "";	
	public static String QR_TipoTrampaName = "";
	
	public static final int qrIDPosition = 0;	
	public static final int qrNamePosition = 2;
	public static final int qrTipoTrampaIdPosition = 3;
	public static final int qrTipoTrampaNamePosition = 4;	
	public static final int qrLatPosition = 5;
	public static final int qrLonPosition = 6;

	public static int numeroDeLineas = 20;
	
	//Catalogo para mostrarlos
	public static final int numeroDeCatalogos = 3;								//numero de catalogos diferentes
	public static final String[] DB_CATALOGOS = new String[numeroDeCatalogos]; 	//arreglo que guarda nombres de catalogoss
	
	//Campo de fecha de las tablas, al padre para que se usen en forma general
	public static final String campo_fecha = "fecha";
	
	public static boolean isDebuggable = false;
	
	//si se quiere descargar la tabla de ubicaciones
	public static boolean cat_ubicaciones = true;
	public static String cat_ubicaciones_name = "trampas";
	
	private Constants(){ 
	}
	
}
