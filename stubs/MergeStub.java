/*
 * Stand-in for the two document-merge services that CloudService calls (ULTRADOX_URL and
 * DOXEY_URL), which can't be had here:
 *   POST /download/{templateId} with a JSON body of field values, as runUltradoxGetOutput calls it;
 *   POST /merge with {model, format, apiKey, template}, template being a document URL ".../d/{templateId}/edit".
 * The template {templateId}.xml in the templates folder is the content.xml of an .odt with {{field}}
 * placeholders; they are filled with the values from the JSON and the result is answered as .odt.
 * An unknown template answers 404, a merge without apiKey 401.
 *
 * Start: java -cp "target/lib/*" stubs/MergeStub.java [port] [templatesFolder]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MergeStub {

	private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">\n"
			+ " <manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>\n"
			+ " <manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>\n"
			+ "</manifest:manifest>\n";

	private final HttpServer http;
	private final File templates;

	public MergeStub(int port, File templates) throws IOException {
		this.templates = templates;
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/download/", exchange -> {
			String templateId = exchange.getRequestURI().getPath().substring("/download/".length());
			answer(exchange, templateId, readJson(exchange));
		});
		http.createContext("/merge", exchange -> {
			JsonObject request = readJson(exchange);
			if (!request.has("apiKey") || request.get("apiKey").getAsString().isEmpty()) {
				send(exchange, 401, "text/plain", "apiKey fehlt".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Matcher m = Pattern.compile("/d/([^/]+)").matcher(request.get("template").getAsString());
			answer(exchange, m.find() ? m.group(1) : "", request.getAsJsonObject("model"));
		});
	}

	public void start() {
		http.start();
	}

	private static JsonObject readJson(HttpExchange exchange) {
		return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private void answer(HttpExchange exchange, String templateId, JsonObject values) throws IOException {
		File template = new File(templates, templateId + ".xml");
		if (!template.isFile()) {
			send(exchange, 404, "text/plain", ("Vorlage nicht gefunden: " + templateId).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String content = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
		for (Map.Entry<String, JsonElement> field : values.entrySet()) {
			JsonElement value = field.getValue();
			content = content.replace("{{" + field.getKey() + "}}", escape(value.isJsonPrimitive() ? value.getAsString() : value.toString()));
		}
		send(exchange, 200, "application/vnd.oasis.opendocument.text", odt(content));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An .odt package: the uncompressed mimetype first, then content.xml and the manifest. */
	private static byte[] odt(String content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] mimetype = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			zip.write(MANIFEST.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		new MergeStub(args.length > 0 ? Integer.parseInt(args[0]) : 6003, new File(args.length > 1 ? args[1] : "stubs/templates")).start();
		System.out.println("Merge stand-in on " + (args.length > 0 ? args[0] : "6003"));
	}
}
