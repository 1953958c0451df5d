/*
 * Fetches documents over HTTP and stores each response body in a new temporary file. downloadDoc
 * GETs any URL, doxeyMerge posts a JSON merge request to DOXEY_URL, and runUltradoxGetOutput posts
 * a caller-built JSON body to the download endpoint under ULTRADOX_URL. The private download
 * method and the two call overloads open these connections. Each public method treats a status of
 * 300 or above as failure, logging the error body and throwing PrintException, and otherwise
 * copies the body into a file via Util.transfer. IOExceptions become PrintException as well, and
 * nothing here deletes the returned files.
 */
package com.valdevel.ultradoxcloudprint.server.service;

import com.valdevel.ultradoxcloudprint.server.utils.Util;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintException;

import org.apache.http.client.utils.URIBuilder;

public class CloudService {

	private static Logger logger = Logger.getLogger(CloudService.class.getName());
	/**
	 * Base URLs come from the system properties ultradox.url and doxey.url, read once when the
	 * class loads, so they must be set before first use.
	 */
	private static final String ULTRADOX_URL = System.getProperty("ultradox.url", "https://www.ultradox.com");
	private static final String DOXEY_URL = System.getProperty("doxey.url", "https://api.doxey.io/merge");

	public static File downloadDoc(String url) throws PrintException {
		try {
			HttpURLConnection con = download(url);
			// The GET request is actually sent here, when the status is first read.
			int responseCode = con.getResponseCode();
			// For a status of 300 or above the body comes from getErrorStream and is only logged;
			// the thrown exception carries just the code.
			if (responseCode >= 300) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				StringBuilder sb = new StringBuilder();
				String output;
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
				logger.log(Level.WARNING, "Fehler beim Download des Dokumentes! Fehlercode=" + responseCode + ", Meldung=" + con.getResponseMessage() + ", Error body=" + sb.toString());
				throw new PrintException("Fehler beim Download des Dokumentes! Fehlercode=" + responseCode);
			}
			// The extension follows the exact Content-Type string: a value with parameters such as
			// "application/pdf; charset=binary" matches no case and keeps ".download".
			String ext = ".download";
			String ct = con.getHeaderField("Content-Type");
			if(ct!=null) {
				switch(ct) {
				case "application/vnd.google-apps.document" :
					ext = ".pdf";
					break;
				case "application/pdf" :
					ext = ".pdf";
					break;
				case "application/vnd.oasis.opendocument.text" :
					ext = ".odt";
					break;
				}
			}
			// Lade File temporär herunter
			try (InputStream in = con.getInputStream(); ) {
				File tempFile;
				try {
					// A null directory means the JVM default temporary directory (java.io.tmpdir);
					// the file gets prefix print and the chosen extension.
					tempFile = File.createTempFile("print", ext,null);
				} catch(IOException ioe) {
					logger.log(Level.WARNING, "Konnte kein temporäres File erzeugen, probiere es noch einmal im Standard-Directory");
					tempFile = File.createTempFile("print", ext,null);
				}
				// The file stream closes before the method returns, so the file is complete when
				// the caller opens it.
				try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile); ) {
					Util.transfer(in, fileOutputStream);
				}
				return tempFile;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Fehler beim Download des Dokumentes!", e);
			throw new PrintException("Verbindungsfehler beim Download des Dokumentes. Internetverbindung?");
		}
	}

	/**
	 * Sends model with apiKey and templateId to DOXEY_URL and saves the reply as an .odt temp
	 * file; status and error handling match downloadDoc.
	 */
	public static File doxeyMerge(String apiKey, String templateId, JsonObject model) throws PrintException {
		try {
			// The request body has already been written by call, so getResponseCode only waits for
			// the reply.
			HttpURLConnection con = call(apiKey, templateId, model);
			int responseCode = con.getResponseCode();
			if (responseCode >= 300) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				StringBuilder sb = new StringBuilder();
				String output;
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
				logger.log(Level.WARNING, "Fehler beim Aufruf von Doxey! Fehlercode=" + responseCode + ", Meldung=" + con.getResponseMessage() + ", Error body=" + sb.toString());
				throw new PrintException("Fehler beim Aufruf von Doxey! Fehlercode=" + responseCode);
			}
			// Lade File temporär herunter
			try (InputStream in = con.getInputStream(); ) {
				File tempFile;
				try {
					tempFile = File.createTempFile("print", ".odt",null);
				} catch(IOException ioe) {
					logger.log(Level.WARNING, "Konnte kein temporäres File erzeugen, probiere es noch einmal im Standard-Directory");
					tempFile = File.createTempFile("print", ".odt",null);
				}
				try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile); ) {
					Util.transfer(in, fileOutputStream);
				}
				return tempFile;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Fehler beim Aufruf von Doxey!", e);
			throw new PrintException("Verbindungsfehler beim Aufruf von Doxey. Internetverbindung?");
		}
	}

	/**
	 * Posts body, a JSON string built by the caller, to the download method for templateId and
	 * always saves the reply as .odt, whatever its Content-Type.
	 */
	public static File runUltradoxGetOutput(String templateId, String body) throws PrintException
	{
		try {
			HttpURLConnection con = call(templateId, "download", body);
			int responseCode = con.getResponseCode();
			if (responseCode >= 300) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				StringBuilder sb = new StringBuilder();
				String output;
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
				logger.log(Level.WARNING, "Fehler beim Aufruf von Ultradox! Fehlercode=" + responseCode + ", Meldung=" + con.getResponseMessage() + ", Error body=" + sb.toString());
				throw new PrintException("Fehler beim Aufruf von Ultradox! Fehlercode=" + responseCode);
			}
			// Lade File temporär herunter
			try (InputStream in = con.getInputStream(); ) {
				File tempFile;
				try {
					tempFile = File.createTempFile("print", ".odt",null);
				} catch(IOException ioe) {
					logger.log(Level.WARNING, "Konnte kein temporäres File erzeugen, probiere es noch einmal im Standard-Directory");
					tempFile = File.createTempFile("print", ".odt",null);
				}
				try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile); ) {
					Util.transfer(in, fileOutputStream);
				}
				return tempFile;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Fehler beim Aufruf von Ultradox!", e);
			throw new PrintException("Verbindungsfehler beim Aufruf von Ultradox. Internetverbindung?");
		}
	}

	/**
	 * URL is ULTRADOX_URL + "/" + method + "/" + templateId; method "download" with templateId "abc"
	 * gives ULTRADOX_URL/download/abc. The body is fully written before returning, and the caller
	 * then reads the status.
	 */
	private static HttpURLConnection call(String templateId,String method, String body) throws PrintException {
		try {
			URIBuilder builder = new URIBuilder(ULTRADOX_URL+"/"+method+"/"+templateId);
			URI serviceUri = builder.build();
			URL url = serviceUri.toURL();
			logger.log(Level.INFO, "Aufruf von Ultradoc: " + url.toString());
			logger.log(Level.INFO, "JSON Body: " + body);

			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);

			// A timeout while connecting or writing here becomes PrintException through the catch
			// below; one while reading the reply goes through the caller's IOException handler.
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);

			// Content-Length is the UTF-8 byte count, not the character count: {"a":"ä"} has 9
			// characters but 10 bytes.
			byte[] utf8Bytes = body.getBytes("UTF-8");
			con.setRequestProperty("Content-Length", Integer.toString(utf8Bytes.length));
			OutputStream os = con.getOutputStream();
			os.write(utf8Bytes);
			os.close();
			
			return con;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Fehler beim Aufruf von Ultradox!", e);
			throw new PrintException("Unbekannter Fehler beim Aufruf von Ultradox. Internetverbindung?");
		}
	}

	/**
	 * Only prepares the GET connection; nothing is sent until the caller reads the response code.
	 * A URL that URIBuilder cannot parse becomes PrintException.
	 */
	private static HttpURLConnection download(String fileUrl) throws PrintException {
		try {
			URIBuilder builder = new URIBuilder(fileUrl);
			URI serviceUri = builder.build();
			URL url = serviceUri.toURL();

			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(true);

			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			
			return con;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Fehler beim Aufruf von Ultradox!", e);
			throw new PrintException("Unbekannter Fehler beim Aufruf von Ultradox. Internetverbindung?");
		}
	}

	/**
	 * Builds the JSON request with model, format "odt", apiKey and a template document-edit link
	 * that has templateId in it, then posts it to DOXEY_URL.
	 */
	private static HttpURLConnection call(String apiKey,String templateId, JsonObject model) throws PrintException {
		try {
			URIBuilder builder = new URIBuilder(DOXEY_URL);
			URI serviceUri = builder.build();
			URL url = serviceUri.toURL();

			JsonObject json = new JsonObject();
			json.add("model", model);
			json.addProperty("format", "odt");
			json.addProperty("apiKey", apiKey);
			json.addProperty("template", "https://docs.google.com/document/d/"+templateId+"/edit");

			logger.log(Level.INFO, "Aufruf von Doxey: " + url.toString());
			// keep the API key out of the log
			String loggedBody = json.toString();
			// The empty check matters because String.replace with an empty target would insert ***
			// between every character; a non-empty key is masked at every occurrence.
			if (apiKey != null && !apiKey.isEmpty()) {
				loggedBody = loggedBody.replace(apiKey, "***");
			}
			logger.log(Level.INFO, "JSON Body: " + loggedBody);

			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);

			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);

			// The bytes sent are the unmasked JSON, so the service still receives the real key.
			byte[] utf8Bytes = json.toString().getBytes("UTF-8");
			con.setRequestProperty("Content-Length", Integer.toString(utf8Bytes.length));
			OutputStream os = con.getOutputStream();
			os.write(utf8Bytes);
			os.close();
			
			return con;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Fehler beim Aufruf von Doxey!", e);
			throw new PrintException("Unbekannter Fehler beim Aufruf von Doxey. Internetverbindung?");
		}
	}
}
