/*
 * Prints real documents through PrinterUtil's office and javax paths onto the CUPS printer named
 * PDF, and judges each result by the new file in TestServer.PDF_DIR: its job's InputSlot, its page
 * count, its text or its page size. Each printing test first takes the folder's names with pdfs(),
 * then lets awaitPdf wait for a file not among them, so output of earlier tests in the same JVM is
 * ignored. TestServer.start() runs once per JVM, and the tray and form tests call the shared
 * PrinterUtil.javaxPrintService directly.
 */
package com.valdevel.ultradoxcloudprint.server;

import static com.valdevel.ultradoxcloudprint.server.TestServer.awaitPdf;
import static com.valdevel.ultradoxcloudprint.server.TestServer.copy;
import static com.valdevel.ultradoxcloudprint.server.TestServer.inputSlot;
import static com.valdevel.ultradoxcloudprint.server.TestServer.pdfs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.standard.MediaTray;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valdevel.ultradoxcloudprint.server.service.PrintServiceJavax;
import com.valdevel.ultradoxcloudprint.server.utils.PrinterUtil;

public class PrintingTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void officePrintsOdtFromTheDefaultTray() throws Exception {
		Set<String> before = pdfs();
		assertTrue(PrinterUtil.printFileViaOpenoffice(copy("hello.odt"), "PDF", ""));
		// With an empty tray the job is expected to read Upper; the text of hello.odt picks its
		// PDF out of any others.
		assertEquals("Upper", inputSlot(awaitPdf(before, "Testdokument ODT")));
	}

	@Test
	public void officePrintsPdfOnTheChosenTray() throws Exception {
		Set<String> before = pdfs();
		assertTrue(PrinterUtil.printFileViaOpenoffice(copy("hello.pdf"), "PDF", "Lower Tray"));
		// The tray is given by the printer's own name, Lower Tray, while the job records the
		// InputSlot keyword Lower.
		assertEquals("Lower", inputSlot(awaitPdf(before, "Testdokument PDF")));
	}

	@Test
	public void officeRefusesAnUnknownPrinter() throws Exception {
		assertFalse(PrinterUtil.printFileViaOpenoffice(copy("hello.odt"), "KeinDrucker", ""));
	}

	@Test
	public void javaxPrintsPdfAsItIs() throws Exception {
		Set<String> before = pdfs();
		File pdf = copy("hello.pdf");
		assertTrue(PrinterUtil.printFileViaJavax(pdf, "PDF", "Lower Tray"));
		// A null text takes the first new PDF, which must hold the document's single page.
		assertEquals(1, pages(awaitPdf(before, null)));
		// The javax path must have closed the input file by the time the call returns.
		assertFalse(isOpen(pdf));
	}

	@Test
	public void javaxTurnsOdtIntoPdfFirst() throws Exception {
		Set<String> before = pdfs();
		// "2" is a tray number, which findMediaTray maps to MediaTray.MIDDLE.
		assertTrue(PrinterUtil.printFileViaJavax(copy("hello.odt"), "PDF", "2"));
		assertEquals(1, pages(awaitPdf(before, null)));
	}

	@Test
	public void javaxRefusesUnknownTrayOrPrinterAndPrintsNothing() throws Exception {
		Set<String> before = pdfs();
		File refused = copy("hello.pdf");
		// An unknown tray must fail before any job is sent and must not leave the file open.
		assertFalse(PrinterUtil.printFileViaJavax(refused, "PDF", "Fach 9"));
		assertFalse(isOpen(refused));
		assertFalse(PrinterUtil.printFileViaJavax(copy("hello.pdf"), "KeinDrucker", ""));
		// Three seconds give a wrongly sent job time to appear, so an unchanged folder shows that
		// nothing was printed.
		Thread.sleep(3000);
		assertEquals(before, pdfs());
	}

	@Test
	public void findMediaTrayKnowsNumbersManualAndThePrintersTrays() throws Exception {
		PrintServiceJavax javax = PrinterUtil.javaxPrintService;
		PrintService pdf = javax.findPrintService("PDF");
		// Numbers 1 to 3, trimmed, map to TOP, MIDDLE and BOTTOM and Manuell to MANUAL; other
		// names match the printer's trays regardless of case, and an unmatched name throws a
		// PrintException naming it.
		assertEquals(MediaTray.TOP, javax.findMediaTray(pdf, "1"));
		assertEquals(MediaTray.MIDDLE, javax.findMediaTray(pdf, " 2 "));
		assertEquals(MediaTray.BOTTOM, javax.findMediaTray(pdf, "3"));
		assertEquals(MediaTray.MANUAL, javax.findMediaTray(pdf, "Manuell"));
		assertEquals("Lower Tray", javax.findMediaTray(pdf, "lower tray").toString());
		try {
			javax.findMediaTray(pdf, "Fach 9");
			fail();
		} catch (PrintException e) {
			assertTrue(e.getMessage().contains("Fach 9"));
		}
	}

	@Test
	public void printFormUsesTheMediaSizeAndMargin() throws Exception {
		PrintServiceJavax javax = PrinterUtil.javaxPrintService;
		PrintServiceJavax.PrinterInfo info = new PrintServiceJavax.PrinterInfo(javax.findPrintService("PDF"), "iso-a4", null);
		Rectangle2D.Double[] seen = new Rectangle2D.Double[1];
		Set<String> before = pdfs();
		// Asks for a 10 mm margin on a 210 by 297 mm page; the Printable records the PageFormat of
		// page 0 and ends the job at page 1.
		javax.printForm(info, (graphics, pf, page) -> {
			if (page > 0) {
				return Printable.NO_SUCH_PAGE;
			}
			seen[0] = new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(), pf.getWidth(), pf.getHeight());
			graphics.drawString("Formular", (int) pf.getImageableX(), (int) pf.getImageableY() + 12);
			return Printable.PAGE_EXISTS;
		}, 10, 210, 297);
		// PageFormat measures in 1/72 inch, so MM converts millimetres to points: 10 mm is about
		// 28.3, 210 mm about 595.3, 297 mm about 841.9, each within 0.5.
		assertEquals(10 * PrintServiceJavax.MM, seen[0].x, 0.5);
		assertEquals(10 * PrintServiceJavax.MM, seen[0].y, 0.5);
		assertEquals(210 * PrintServiceJavax.MM, seen[0].width, 0.5);
		assertEquals(297 * PrintServiceJavax.MM, seen[0].height, 0.5);
		try (PDDocument doc = PDDocument.load(awaitPdf(before, "Formular"))) {
			assertEquals(595, doc.getPage(0).getMediaBox().getWidth(), 1);
			assertEquals(842, doc.getPage(0).getMediaBox().getHeight(), 1);
		}
	}

	/** Whether this JVM still holds the file open. */
	private static boolean isOpen(File file) throws Exception {
		// Each entry of /proc/self/fd links to something this process has open, so a link target
		// starting with the file's path counts as open; this works only on Linux.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					if (Files.readSymbolicLink(fd).toString().startsWith(file.getPath())) {
						return true;
					}
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		return false;
	}

	private static int pages(File pdf) throws Exception {
		Thread.sleep(1000); // cups-pdf may still be writing
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getNumberOfPages();
		}
	}
}
