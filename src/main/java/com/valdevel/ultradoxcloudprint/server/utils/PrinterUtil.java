/*
 * Connects print requests to printers. It lists printers with their trays and media sizes, gets
 * documents through CloudService, and prints them either through the office printer in
 * LibreOfficeManager or through javax.print with PDFBox. The three request handlers read a JSON
 * request, produce a local file, and pass it to printFileViaOpenoffice, turning a false result or
 * a caught exception into an error property on the returned object. printFileViaJavax instead
 * detects the file type with Tika, converts non-PDF input to PDF with the office converter, and
 * prints the PDF as a pageable document.
 */
package com.valdevel.ultradoxcloudprint.server.utils;

import com.valdevel.ultradoxcloudprint.server.data.PrinterInfoDto;
import com.valdevel.ultradoxcloudprint.server.service.CloudService;
import com.valdevel.ultradoxcloudprint.server.service.PrintServiceJavax;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.print.Pageable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class PrinterUtil {

	private static final Logger logger = Logger.getLogger(PrinterUtil.class.getName());
	/**
	 * This one shared lookup both lists the printers and resolves a printer name and tray before
	 * printing.
	 */
	public static final PrintServiceJavax javaxPrintService = new PrintServiceJavax();


	/**
	 * Builds one JSON object per print service with name, trays and mediasizes; media values are
	 * sorted by type, so a service that reports only size names gets an empty trays array.
	 */
	public static JsonArray listPrinters() {
		JsonArray printers = new JsonArray();

		for (PrinterInfoDto printerdto : javaxPrintService.listPrintService()) {
			JsonObject printer = new JsonObject();
			printer.addProperty("name", printerdto.printerName);
			try {
				JsonArray medias = new JsonArray();
				JsonArray trays = new JsonArray();
				PrintService printService = javaxPrintService.findPrintService(printerdto.printerName);
				// The query uses the PAGEABLE flavor, the same flavor printFileViaJavax submits
				// jobs with.
				Object attributes = printService.getSupportedAttributeValues(Media.class,
						DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);

				// A null or non-array answer leaves both arrays empty, and they are still added
				// below.
				if (attributes != null && attributes.getClass().isArray()) {
					Media[] mediaattr = (Media[]) attributes;

					for (Media media : mediaattr) {

						if (media instanceof MediaTray) {
							trays.add(new JsonPrimitive(media.toString().trim()));
						} else if (media instanceof MediaSizeName) {
							medias.add(new JsonPrimitive(media.toString().trim()));
						}
					}
				}
				printer.add("trays", trays);
				printer.add("mediasizes", medias);
			} catch (PrintException e) {
				e.printStackTrace();
			}
			printers.add(printer);
		}
		return printers;
	}

	/**
	 * Prints through the office printer with no extra print properties; the tray string is passed
	 * as it is, even when empty.
	 */
	public static boolean printFileViaOpenoffice(File odtFile, String printername, String printertray) {
		return LibreOfficeManager.print(odtFile, printername, printertray, null);
	}

	public static boolean printFileViaJavax(File odtFile, String printername, String printertray) {
		try {
			if (odtFile != null) {
				Metadata metadata = new Metadata();
				// Tika detects the type from the file content, and only the base type, without
				// parameters, is compared below.
				TikaConfig tika = new TikaConfig();
				MediaType mediatype;
				try (InputStream detectStream = TikaInputStream.get(odtFile)) {
					mediatype = tika.getDetector().detect(detectStream, metadata);
				}
				String mediaTypeString = mediatype.getBaseType().toString();

				InputStream targetStream = null;
				

				// A PDF is streamed from disk as it is; anything else is converted to an in-memory
				// PDF and detected again, so the second switch sees the converted type.
				switch(mediaTypeString) {
				case "application/pdf":
					targetStream = new FileInputStream(odtFile);					
					break;
				default:
					logger.log(Level.INFO, "Converting odt to pdf "+odtFile.getAbsolutePath());
					// An empty tray becomes null here; the check before the tray lookup also skips
					// an empty tray, so the PDF path behaves the same.
					if ("".equals(printertray)) {
						printertray = null;
					}
					ByteArrayOutputStream os = LibreOfficeManager.convertToPdf(odtFile, printername, printertray, null);
					targetStream = new ByteArrayInputStream(os.toByteArray());
					mediatype = tika.getDetector().detect(TikaInputStream.get(targetStream), metadata);
					mediaTypeString = mediatype.getBaseType().toString();
				}
				switch(mediaTypeString) {
				case "application/pdf":
					logger.log(Level.INFO, "Printing temp PDF file "+odtFile.getAbsolutePath()+":"+printername+":"+printertray);

					// try-with-resources closes the PDF stream after printing, whether it came
					// from the file or from the converted bytes.
					try (InputStream pdfStream = targetStream) {
						PrintService printService = javaxPrintService.findPrintService(printername);
						PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
						if (printertray != null && !printertray.equals("")) {
							MediaTray tray = javaxPrintService.findMediaTray(printService, printertray);
							attributes.add(tray);
						}
						attributes.add(new JobName("PDF Printjob", Locale.GERMAN));

						try (PDDocument pdf = PDDocument.load(pdfStream)) {
							Pageable p = new PDFPageable(pdf);
							Doc pdfDoc = new SimpleDoc(p, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);

							DocPrintJob printJob = printService.createPrintJob();
							printJob.print(pdfDoc, attributes);
						}
					}
					logger.log(Level.INFO, "Deleting temp file");
					// The input file is deleted only after a successful print; on the failure
					// paths it stays on disk.
					odtFile.delete();
					return true;
				default:
					logger.log(Level.SEVERE, "Printing temp ODT file "+odtFile.getAbsolutePath()+" failed converting");
					return false;
				}
			}
			logger.log(Level.INFO, "Deleting temp file");
			odtFile.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * printer and documentUrl are required: they are read outside the try, so if either is missing
	 * the exception leaves this method instead of becoming an error property; tray defaults to
	 * empty.
	 */
	public static JsonObject printDocs(JsonObject json) {
		String printername = json.get("printer").getAsString();
		String printertray = json.has("tray") ? json.get("tray").getAsString() : "";
		String docUrl = json.get("documentUrl").getAsString();
		// Rewrites one fixed public host prefix to the matching storage-bucket path before the
		// download; other URLs pass through unchanged.
		docUrl = docUrl.replace("https://print.example/", "https://storage.googleapis.com/print.example/");
		JsonObject result= new JsonObject();
		try {
			File odtFile = CloudService.downloadDoc(docUrl);
			// Any failure, in the download or in printing, becomes an error property, so an empty
			// result object means success.
			if (!printFileViaOpenoffice(odtFile, printername, printertray)) {
				result.addProperty("error", "Fehler beim Drucken auf " + printername + "!");
			}
		} catch(Exception e) {
			e.printStackTrace();
			result.addProperty("error", e.getMessage());
		}
		return result;
	}

	/**
	 * Expects printer.name, printer.tray, model, docId and apiKey; unlike printDocs, the tray is
	 * required here. Only PrintException is caught, so any other failure from the merge reaches
	 * the caller.
	 */
	public static JsonObject printDoxey(JsonObject json) {
		JsonObject printer = json.get("printer").getAsJsonObject();
		String printername = printer.get("name").getAsString();
		String printertray = printer.get("tray").getAsString();
		JsonObject model = json.get("model").getAsJsonObject();
		String docid = json.get("docId").getAsString();
		String apiKey = json.get("apiKey").getAsString();
		JsonObject result = new JsonObject();
		try {
			File odtFile = CloudService.doxeyMerge(apiKey, docid, model);
			if (!printFileViaOpenoffice(odtFile, printername, printertray)) {
				result.addProperty("error", "Fehler beim Drucken auf " + printername + "!");
			}
		} catch (PrintException e) {
			e.printStackTrace();
			result.addProperty("error", e.getMessage());
		}

		return result;
	}

	/**
	 * Follows the same pattern as printDoxey, but the file comes from running the named ultradox
	 * with the data object passed as a JSON string.
	 */
	public static JsonObject printUltradox(JsonObject json) {
		JsonObject printer = json.get("printer").getAsJsonObject();
		String printername = printer.get("name").getAsString();
		String printertray = printer.get("tray").getAsString();
		JsonObject data = json.get("data").getAsJsonObject();
		String ultradox = json.get("ultradox").getAsString();
		JsonObject result = new JsonObject();
		try {
			File odtFile = CloudService.runUltradoxGetOutput(ultradox, data.toString());
			if (!printFileViaOpenoffice(odtFile, printername, printertray)) {
				result.addProperty("error", "Fehler beim Drucken auf " + printername + "!");
			}
		} catch (PrintException e) {
			e.printStackTrace();
			result.addProperty("error", e.getMessage());
		}
		return result;
	}
}
