/*
 * Stand-in for the office server, not the real one: it answers only the calls the app makes
 * under /android.php/simmosca/, on port 80 of this machine's loopback address (stubs/hosts points
 * Constants.HOST here). guardaRegistro keeps each record in memory and prints it; updateTable and
 * updateTableUbic answer with INSERT commands built from stubs/datos_servidor.txt.
 * Alone, from the project folder, as root: java stubs/ServidorOficina.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServidorOficina {

	static final String RUTA = "/android.php/simmosca/";
	static final List<Map<String, String>> registros = new ArrayList<Map<String, String>>();
	static HttpServer servidor;

	public static void main(String[] args) throws IOException {
		iniciar();
		System.out.println("Servidor de oficina (stand-in) escuchando en el puerto 80");
	}

	//Arranca una sola vez; si el puerto ya lo tiene otro, ese es el servidor.
	public static synchronized void iniciar() throws IOException {
		if (servidor != null) return;
		try {
			servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		} catch (BindException e) {
			return;
		}
		servidor.createContext(RUTA + "guardaRegistro", ServidorOficina::guardaRegistro);
		servidor.createContext(RUTA + "updateTable", ServidorOficina::updateTable);
		servidor.createContext(RUTA + "updateTableUbic", ServidorOficina::updateTable);
		servidor.start();
	}

	static void guardaRegistro(HttpExchange ex) throws IOException {
		Map<String, String> registro = leeForma(ex);
		for (String campo : new String[]{"imei", "trampa_id", "fecha"}) {
			if (registro.getOrDefault(campo, "").isEmpty()) {
				responde(ex, "{\"success\":0,\"msg\":\"Falta " + campo + "\"}");
				return;
			}
		}
		synchronized (registros) {
			registros.add(registro);
		}
		System.out.println("guardaRegistro: " + registro);
		responde(ex, "{\"success\":1,\"msg\":\"Insertado\"}");
	}

	static void updateTable(HttpExchange ex) throws IOException {
		String tabla = leeForma(ex).getOrDefault("tabla", "");
		List<String> inserts = new ArrayList<String>();
		for (String linea : Files.readAllLines(Paths.get("stubs", "datos_servidor.txt"), StandardCharsets.UTF_8)) {
			String[] partes = linea.split("\t");
			if (linea.startsWith("#") || !partes[0].equals(tabla)) continue;
			List<String> columnas = new ArrayList<String>();
			List<String> valores = new ArrayList<String>();
			for (int i = 1; i < partes.length; i++) {
				String[] par = partes[i].split("=", 2);
				columnas.add(par[0]);
				valores.add("'" + par[1].replace("'", "''") + "'");
			}
			inserts.add("INSERT INTO " + tabla + " (" + String.join(", ", columnas) + ") VALUES (" + String.join(", ", valores) + ")");
		}
		if (inserts.isEmpty()) {
			responde(ex, "{\"success\":0,\"msg\":\"Tabla desconocida\"}");
		} else {
			String qry = String.join(";", inserts).replace("\\", "\\\\").replace("\"", "\\\"");
			responde(ex, "{\"success\":1,\"qry\":\"" + qry + "\"}");
		}
	}

	static Map<String, String> leeForma(HttpExchange ex) throws IOException {
		Map<String, String> forma = new LinkedHashMap<String, String>();
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : cuerpo.split("&")) {
			String[] kv = par.split("=", 2);
			if (kv.length == 2) forma.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return forma;
	}

	static void responde(HttpExchange ex, String json) throws IOException {
		byte[] datos = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, datos.length);
		OutputStream os = ex.getResponseBody();
		os.write(datos);
		os.close();
	}
}
