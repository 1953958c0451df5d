/*
 * Holds one static JODConverter office manager, with the converter and printer built on it, and
 * offers PDF conversion and direct printing to the rest of the server. init(ServletConfig) copies
 * the port, ports, home and profile parameters into a builder, and init(Builder) starts the
 * manager and marks the service available only if it is running ten seconds later. convertToPdf
 * and print depend on that start: before it, conversion returns null and printing returns false.
 * shutdown clears the availability flag and stops the manager if it is running.
 */
package com.valdevel.ultradoxcloudprint.server.utils;

import com.valdevel.jodconverterprinting.OfficeDocumentPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;

import org.jodconverter.core.document.DocumentFormat;
import org.jodconverter.core.office.OfficeManager;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.LocalOfficeManager;
import org.jodconverter.local.office.LocalOfficeUtils;

public class LibreOfficeManager implements Serializable {
	
	private static final long serialVersionUID = 4435430204181873161L;
	/**
	 * Only a successful init(Builder) sets this to true; convertToPdf checks it before it uses
	 * documentConverter.
	 */
	public static boolean serviceAvailable = false;
	
    public static final String PARAMETER_OFFICE_PORT = "office.port";
    public static final String PARAMETER_OFFICE_PORTS = "office.ports";
    public static final String PARAMETER_OFFICE_HOME = "office.home";
    public static final String PARAMETER_OFFICE_PROFILE = "office.profile";

    private static final Logger logger = Logger.getLogger(LibreOfficeManager.class.getName());
    
	private static OfficeManager officeManager;
	
	private static LocalConverter documentConverter = null;
	private static OfficeDocumentPrinter documentPrinter = null;
	
	/**
	 * Converts inputFile to PDF in memory after looking up the pdf format in the converter's
	 * registry; it returns null when the service is unavailable or the conversion throws.
	 */
	public static ByteArrayOutputStream convertToPdf(File inputFile, String printer, String inputTray, Map<String, ?> printProperties) {
		if(!serviceAvailable) {
			return null;
		}
		try {
			if ("".equals(inputTray)) {
				inputTray = null;
			}
	        ByteArrayOutputStream target = new ByteArrayOutputStream();
	        DocumentFormat format = documentConverter.getFormatRegistry().getFormatByExtension("pdf");
	        documentConverter.convert(inputFile).to(target).as(format).execute();
			return target;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean init(ServletConfig config) {
		LocalOfficeManager.Builder builder = LocalOfficeManager.builder();
		String officePortParam = config.getInitParameter(PARAMETER_OFFICE_PORT);
		if (null != officePortParam) {
			// office.port gives a single port; if office.ports is also set, that list is passed to
			// the builder afterwards, so the builder receives it last.
			builder.portNumbers(Integer.parseInt(officePortParam));
		}
		String officeHomeParam = config.getInitParameter(PARAMETER_OFFICE_HOME);
		if (null != officeHomeParam) {
			try {
				// The home directory is validated first, and an invalid one makes init return
				// false before anything is started.
				LocalOfficeUtils.validateOfficeHome(new File(officeHomeParam));
				builder.officeHome(new File(officeHomeParam));
			} catch (IllegalArgumentException | IllegalStateException iae) {
				logger.log(Level.WARNING, "LibreOffice Printer Service not available", iae);
				return false;
			}
		}
		String officeProfileParam = config.getInitParameter(PARAMETER_OFFICE_PROFILE);
		if (null != officeProfileParam) {
			builder.templateProfileDir(new File(officeProfileParam));
		}
		String officePortsParam = config.getInitParameter(PARAMETER_OFFICE_PORTS);
		if (null != officePortsParam) {
			logger.log(Level.INFO, "multiple office ports configured=" + officePortsParam);
			// For example "2002,2003" yields ports {2002, 2003}; a non-numeric entry throws
			// NumberFormatException out of init.
			String[] officePorts = officePortsParam.split(",");
			int[] ports = new int[officePorts.length];
			int i = 0;
			for(String officePort : officePorts) {
				ports[i++] = Integer.parseInt(officePort);
			}
			builder.portNumbers(ports);
		}
		return init(builder);
	}

	public static boolean init(LocalOfficeManager.Builder builder) {
		officeManager = builder.build();
		try {
			officeManager.start();
			Thread.sleep(10000); // wait before checking whether the office manager is running
			// If the manager is not running after the wait, the converter and printer stay null
			// and serviceAvailable stays false, while the return value below reports that state.
			if(officeManager.isRunning()) {
				documentConverter = LocalConverter.make(officeManager);
				documentPrinter = new OfficeDocumentPrinter(officeManager);
				serviceAvailable = true;
			}
		} catch (Exception e) {
			System.err.println("Error starting");
			e.printStackTrace();
		}
		return officeManager.isRunning();
	}
	
	/**
	 * Prints through the office printer, returning false when init never created it or when
	 * printing throws.
	 */
	public static boolean print(File file, String printer, String tray, Map<String, Object> printProperties) {
		try {
			if(documentPrinter == null) {
				return false;
			}
			documentPrinter.print(file, printer, tray, printProperties);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void shutdown() {
		if(serviceAvailable) {
			serviceAvailable = false;
		}
		try {
			if(officeManager.isRunning()) {
				officeManager.stop();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
