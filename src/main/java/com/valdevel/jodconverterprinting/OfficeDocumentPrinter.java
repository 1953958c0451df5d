/*
 * Prints files through an office process that an OfficeManager drives. print wraps all the work in
 * one OfficeTask and the manager runs it with an office context. Inside the task the file is
 * loaded hidden and read-only, and the printer is selected and then read back to confirm it. The
 * paper tray is set when one is given, and the document is printed with Wait. The finally block
 * closes the document on every path once loading has returned one.
 */
package com.valdevel.jodconverterprinting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jodconverter.core.office.OfficeContext;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.core.office.OfficeManager;
import org.jodconverter.core.task.OfficeTask;
import org.jodconverter.local.office.LocalOfficeContext;
import org.jodconverter.local.office.utils.Lo;
import org.jodconverter.local.office.utils.Props;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameAccess;
import com.sun.star.lang.XComponent;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XPrintable;

/**
 * Prints documents through the office process of an OfficeManager: each file is loaded hidden,
 * printed on the named printer and, when one is given, on the named paper tray, then closed.
 */
public class OfficeDocumentPrinter {

	/**
	 * print only submits tasks to this manager; this class neither starts nor stops it.
	 */
	private final OfficeManager officeManager;

	public OfficeDocumentPrinter(OfficeManager officeManager) {
		this.officeManager = officeManager;
	}

	/**
	 * Waits until the office has handed the job to the printer. printProperties are passed to
	 * XPrintable.print (e.g. CopyCount, Pages) and may be null.
	 */
	public void print(File file, String printer, String tray, Map<String, Object> printProperties) throws OfficeException {
		officeManager.execute(new OfficeTask() {
			@Override
			public void execute(OfficeContext context) throws OfficeException {
				// Starts as null so that the finally block can tell whether loading got as far as
				// a document.
				XComponent document = null;
				try {
					document = ((LocalOfficeContext) context).getComponentLoader().loadComponentFromURL(
							"file://" + file.getAbsoluteFile().toURI().getRawPath(), "_blank", 0,
							loadProperties(file));
					if (document == null) {
						throw new OfficeException("Dokument konnte nicht geladen werden: " + file);
					}
					XPrintable printable = Lo.qi(XPrintable.class, document);
					// The loop below reads back the Name the office actually took and rejects the
					// job if it differs, so a job is never printed on some other printer.
					printable.setPrinter(Props.makeProperties("Name", printer));
					for (PropertyValue chosen : printable.getPrinter()) {
						if ("Name".equals(chosen.Name) && !printer.equals(chosen.Value)) {
							throw new OfficeException("Drucker nicht gefunden: " + printer);
						}
					}
					// A null or empty tray leaves every page style as it is.
					if (tray != null && !tray.isEmpty()) {
						setPaperTray(document, tray);
					}
					// Caller properties come first and Wait is appended last; a caller-supplied
					// Wait stays in the array as well.
					List<PropertyValue> props = new ArrayList<>();
					if (printProperties != null) {
						for (Map.Entry<String, Object> entry : printProperties.entrySet()) {
							props.add(Props.makeProperty(entry.getKey(), entry.getValue()));
						}
					}
					// Wait makes print return only after the job is handed over, so the close in
					// finally cannot cut it off.
					props.add(Props.makeProperty("Wait", true));
					printable.print(props.toArray(new PropertyValue[0]));
				} catch (OfficeException e) {
					// Rethrown unchanged so the messages for load and printer failures are not
					// wrapped a second time.
					throw e;
				} catch (Exception e) {
					throw new OfficeException("Drucken fehlgeschlagen: " + file, e);
				} finally {
					close(document);
				}
			}
		});
	}

	/**
	 * A PDF is loaded into Writer, not Draw: only Writer's page styles carry a paper tray.
	 */
	private static PropertyValue[] loadProperties(File file) {
		// The extension check ignores case, so Scan.PDF also goes through writer_pdf_import.
		if (file.getName().toLowerCase().endsWith(".pdf")) {
			return Props.makeProperties(new String[] { "Hidden", "ReadOnly", "FilterName" },
					new Object[] { true, true, "writer_pdf_import" });
		}
		return Props.makeProperties("Hidden", true, "ReadOnly", true);
	}

	/**
	 * Sets the tray on every page style, used or not, so every page gets it whatever its style. A
	 * document with no PageStyles family fails here, and print turns that into an OfficeException.
	 */
	private static void setPaperTray(XComponent document, String tray) throws Exception {
		XNameAccess pageStyles = Lo.qi(XNameAccess.class, Lo.qi(XStyleFamiliesSupplier.class, document)
				.getStyleFamilies().getByName("PageStyles"));
		for (String name : pageStyles.getElementNames()) {
			Lo.qi(XPropertySet.class, pageStyles.getByName(name)).setPropertyValue("PrinterPaperTray", tray);
		}
	}

	/**
	 * close(true) asks the office to close the document; if that throws, dispose releases it
	 * instead.
	 */
	private static void close(XComponent document) {
		if (document == null) {
			return;
		}
		try {
			Lo.qi(XCloseable.class, document).close(true);
		} catch (Exception e) {
			document.dispose();
		}
	}
}
