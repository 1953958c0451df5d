/*
 * Tests LibreOfficeManager.init when it is driven by servlet init parameters. With a real office
 * home it must listen on the ports from office.ports, convert a document to PDF and print it to
 * the PDF printer. With a wrong home it must answer false and log one warning.
 */
package com.valdevel.ultradoxcloudprint.server;

import static com.valdevel.ultradoxcloudprint.server.TestServer.awaitPdf;
import static com.valdevel.ultradoxcloudprint.server.TestServer.copy;
import static com.valdevel.ultradoxcloudprint.server.TestServer.pdfs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Test;

import com.valdevel.ultradoxcloudprint.server.utils.LibreOfficeManager;
import com.valdevel.ultradoxcloudprint.server.utils.PrinterUtil;

public class LibreOfficeManagerInitTest {

	@After
	public void stop() {
		// Shuts the office down after each test, so the next init starts a fresh office.
		LibreOfficeManager.shutdown();
	}

	/**
	 * Only the init parameters are read; the servlet context is null.
	 */
	private static ServletConfig config(Map<String, String> params) {
		return new ServletConfig() {
			public String getServletName() {
				return "print";
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String name) {
				return params.get(name);
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(params.keySet());
			}
		};
	}

	@Test
	public void initParametersStartTheOfficeThatConvertsAndPrints() throws Exception {
		File profile = Files.createTempDirectory("profile").toFile();
		// The profile directory gets a user subfolder before it is handed to the office.
		new File(profile, "user").mkdir();
		Map<String, String> params = new HashMap<>();
		params.put(LibreOfficeManager.PARAMETER_OFFICE_HOME, "/usr/lib/libreoffice");
		params.put(LibreOfficeManager.PARAMETER_OFFICE_PORT, "12400");
		// office.port and office.ports are both set, to show which of them init uses.
		params.put(LibreOfficeManager.PARAMETER_OFFICE_PORTS, "12401,12402");
		params.put(LibreOfficeManager.PARAMETER_OFFICE_PROFILE, profile.getPath());
		assertTrue(new LibreOfficeManager().init(config(params)));

		// office.ports wins over office.port
		new Socket("127.0.0.1", 12401).close();
		new Socket("127.0.0.1", 12402).close();
		try {
			// Nothing may listen on 12400, because office.port must be ignored.
			new Socket("127.0.0.1", 12400).close();
			fail();
		} catch (ConnectException expected) {
		}
		// The first five bytes of the output must start with the PDF signature %PDF.
		assertTrue(new String(LibreOfficeManager.convertToPdf(copy("hello.odt"), "PDF", "", null).toByteArray(), 0, 5).startsWith("%PDF"));
		// A snapshot of the existing PDFs lets awaitPdf find the new one by its title.
		Set<String> before = pdfs();
		assertTrue(PrinterUtil.printFileViaOpenoffice(copy("hello.odt"), "PDF", ""));
		awaitPdf(before, "Testdokument ODT");
	}

	@Test
	public void wrongOfficeHomeAnswersFalseWithTheWarning() {
		List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// A handler on the manager's logger captures what init logs for the check below.
		Logger logger = Logger.getLogger(LibreOfficeManager.class.getName());
		logger.addHandler(handler);
		try {
			assertFalse(new LibreOfficeManager().init(config(Collections.singletonMap(LibreOfficeManager.PARAMETER_OFFICE_HOME, "/nowhere/libreoffice"))));
		} finally {
			logger.removeHandler(handler);
		}
		// The first record logged must be this warning.
		assertEquals(Level.WARNING, records.get(0).getLevel());
		assertEquals("LibreOffice Printer Service not available", records.get(0).getMessage());
	}
}
