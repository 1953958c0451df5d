package com.valdevel.ultradoxcloudprint.server;

import static com.valdevel.ultradoxcloudprint.server.TestServer.awaitPdf;
import static com.valdevel.ultradoxcloudprint.server.TestServer.copy;
import static com.valdevel.ultradoxcloudprint.server.TestServer.pdfs;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Test;

import com.valdevel.ultradoxcloudprint.server.utils.LibreOfficeManager;
import com.valdevel.ultradoxcloudprint.server.utils.PrinterUtil;

public class LibreOfficeManagerInitTest {

	@After
	public void stop() {
		LibreOfficeManager.shutdown();
	}

	@Test
	public void initParametersStartTheOfficeThatConvertsAndPrints() throws Exception {
		File profile = Files.createTempDirectory("profile").toFile();
		new File(profile, "user").mkdir();
		Map<String, String> params = new HashMap<>();
		params.put(LibreOfficeManager.PARAMETER_OFFICE_HOME, "/usr/lib/libreoffice");
		params.put(LibreOfficeManager.PARAMETER_OFFICE_PORT, "12400");
		params.put(LibreOfficeManager.PARAMETER_OFFICE_PORTS, "12401,12402");
		params.put(LibreOfficeManager.PARAMETER_OFFICE_PROFILE, profile.getPath());
		ServletConfig config = new ServletConfig() {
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
		assertTrue(new LibreOfficeManager().init(config));

		// office.ports wins over office.port
		new Socket("127.0.0.1", 12401).close();
		new Socket("127.0.0.1", 12402).close();
		try {
			new Socket("127.0.0.1", 12400).close();
			fail();
		} catch (ConnectException expected) {
		}
		assertTrue(new String(LibreOfficeManager.convertToPdf(copy("hello.odt"), "PDF", "", null).toByteArray(), 0, 5).startsWith("%PDF"));
		Set<String> before = pdfs();
		assertTrue(PrinterUtil.printFileViaOpenoffice(copy("hello.odt"), "PDF", ""));
		awaitPdf(before, "Testdokument ODT");
	}
}
