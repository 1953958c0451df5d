/*
 * Looks up javax.print services by exact name, lists each service with its media-tray names, maps
 * tray names to MediaTray values, and prints a Printable on a custom page size with equal margins.
 * findPrintService keeps its lookup result in an instance field and reuses it once it is
 * non-empty, while listPrintService does a fresh lookup on every call. PrinterInfo pairs a service
 * with a request attribute set that holds a media size. printForm copies that set before adding a
 * printable area, so the caller's set is not changed. Sizes arrive in millimetres and are
 * converted to points with MM.
 */
package com.valdevel.ultradoxcloudprint.server.service;

import com.valdevel.ultradoxcloudprint.server.data.PrinterInfoDto;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;

import org.apache.log4j.Logger;

/**
 * javax.printing
 */
public class PrintServiceJavax {

    public static final String EQUI_DIST_FONT = "Courier New";
    public static final String DEFAULT_FONT = "Helvetica";
    /**
     * Points per millimetre: 72 points per inch divided by 25.4 mm per inch, about 2.835; the
     * double literal keeps the division from truncating.
     */
    public static final double MM = 72/25.4;

    /**
     * Refilled only while null or empty, so printers added after the first successful lookup are
     * not seen by this instance.
     */
    private transient PrintService[] printServices = null;

    static Logger logger = Logger.getLogger(PrintServiceJavax.class);

    public PrintServiceJavax() {
    }

    /**
     * Flavor for both lookups, which return only services that accept a service-formatted
     * Printable.
     */
    private DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

    public static class PrinterInfo {
        public PrintService printService = null;
        /**
         * The constructors add the media size into the caller's set itself, not into a copy.
         */
        public final PrintRequestAttributeSet attributes;
        public boolean bOrientationLandscape = false;

        public PrinterInfo() {
            attributes = new HashPrintRequestAttributeSet();
        }

        public PrinterInfo(final PrintService p_printService,
                           final MediaSizeName p_mediaSizeName,
                           final PrintRequestAttributeSet p_attributes) {
            this.printService = p_printService;
            this.attributes = (p_attributes != null) ? p_attributes : new HashPrintRequestAttributeSet();
            this.attributes.add(p_mediaSizeName);
        }

        /**
         * Matches the name against the service's supported media sizes, trimmed and
         * case-insensitive, so " iso-a4 " matches ISO_A4. If nothing matches, or the query throws
         * (for example on a null service or name), the stack trace is printed and ISO_A4 is used.
         */
        public PrinterInfo(final PrintService p_printService,
                           final String p_mediaSizeName,
                           final PrintRequestAttributeSet p_attributes) {
            MediaSizeName l_mediaSizeName = MediaSizeName.ISO_A4;

            try {
                for( final Media media : (Media[]) p_printService.getSupportedAttributeValues(Media.class, null, null) ) {
                    if( media instanceof MediaSizeName ) {
                        final MediaSizeName msn = (MediaSizeName) media;
                        if( msn.toString().trim().equalsIgnoreCase(p_mediaSizeName.trim()) ) {
                            l_mediaSizeName = msn;
                            break;
                        }
                    }
                }
            } catch( Exception e ) {
                e.printStackTrace();
            }

            this.printService = p_printService;
            this.attributes = (p_attributes != null) ? p_attributes : new HashPrintRequestAttributeSet();
            this.attributes.add(l_mediaSizeName);
        }

    }

    public void printForm(final PrinterInfo printerInfo, final Printable printData, final double marginMM,
            final double widthMM, final double heightMM) throws PrintException {
    	try {
            // Example: 210 by 297 mm with a 10 mm margin gives about 595.3 by 841.9 points and a
            // 28.3 point margin, leaving an imageable area of about 538.6 by 785.2 points.
            final double margin = MM * marginMM, width = MM * widthMM, height = MM * heightMM;
            final PrinterJob pj = PrinterJob.getPrinterJob();
            pj.setPrintService(printerInfo.printService);

            // Takes the page format the job derives from the attributes, then replaces its paper
            // with the converted millimetre size.
            final PageFormat pf = pj.getPageFormat(printerInfo.attributes);
            final Paper paper = new Paper();
            paper.setSize(width, height);
            paper.setImageableArea(margin, margin, width - 2 * margin, height - 2 * margin);
            pf.setPaper(paper);

            // with a media in the attributes, Java takes the margins from the attributes, not from the paper
            final PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet(printerInfo.attributes);
            // MediaPrintableArea takes millimetres directly, so the same example gives an area of
            // 190 by 277 mm starting at 10, 10.
            attributes.add(new MediaPrintableArea((float) marginMM, (float) marginMM, (float) (widthMM - 2 * marginMM),
                    (float) (heightMM - 2 * marginMM), MediaPrintableArea.MM));

            pj.setPrintable(printData, pf);
            pj.print(attributes);
        } catch( final PrinterException e ) {
        	// Wrapping lets callers handle only PrintException, for both job setup and printing.
        	throw new PrintException(e);
        }
    }


    /**
     * "1", "2" and "3" map to the top, middle and bottom trays, and one fixed word maps to the
     * manual tray, all without asking the printer. Any other name is compared case-insensitively
     * with the trays the service reports for the pageable flavor. Errors while querying, and names
     * that match no tray, end in a PrintException.
     */
    public MediaTray findMediaTray(final PrintService printService, final String trayName)
        throws PrintException {

        if( trayName.trim().equalsIgnoreCase("1") ) {
            return MediaTray.TOP;
        }

        if( trayName.trim().equalsIgnoreCase("2") ) {
            return MediaTray.MIDDLE;
        }

        if( trayName.trim().equalsIgnoreCase("3") ) {
            return MediaTray.BOTTOM;
        }

        if( trayName.trim().equalsIgnoreCase("manuell") ) {
            return MediaTray.MANUAL;
        }

        try {
            final Object attributes = printService.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
            // getSupportedAttributeValues returns Object, which may be null or not an array, so it
            // is checked before the cast.
            if( attributes != null && attributes.getClass().isArray() ) {
                final Media[] media = (Media[]) attributes;
                for( int iMedia = 0; iMedia < media.length; iMedia++ ) {
                    if( media[iMedia] instanceof MediaTray ) {
                        final MediaTray tray = (MediaTray) media[iMedia];
                        if( tray.toString().trim().equalsIgnoreCase(trayName.trim()) ) {
                            return tray;
                        }
                    }
                }
            }
        } catch( final Exception e ) {
        	throw new PrintException(e);
        }

        throw new PrintException("Den Tray " + trayName + " gibt es nicht f\u00fcr " + printService.getName());
    }

    public PrintService findPrintService(final String printerName) throws PrintException {
        return findPrintService(printerName, null);
    }

    public PrintService findPrintService(final String printerName, final AttributeSet attributes)
        throws PrintException {
        String serviceName = printerName;
        // getTestPrinter returns null, so the requested name is used unchanged. A non-null value
        // would send every lookup to that one printer.
        final String testPrinterName = getTestPrinter();
        if( testPrinterName != null ) {
            serviceName = testPrinterName;
        }

        // The attributes affect only a lookup that actually runs; later calls with other
        // attributes reuse the list held in the field.
        if( printServices == null || printServices.length == 0 ) {
            printServices = PrintServiceLookup.lookupPrintServices(flavor, attributes);
        }

        // Retries once; a second empty result throws IllegalArgumentException, not PrintException.
        if( printServices.length == 0 ) {
            logger.warn("Beim ersten Durchgang keine Drucker gefunden. Wir versuchen das noch einmal!");
            printServices = PrintServiceLookup.lookupPrintServices(flavor, attributes);
        }

        if( printServices.length == 0 ) {
            throw new IllegalArgumentException("Es konnten keine Drucker gefunden werden!");
        }

        for( final PrintService printService : printServices ) {

            final String name = printService.getName();

            // The match is exact and case-sensitive, unlike the tray and media matching.
            if( name.equals(serviceName) ) {
                return printService;
            }
        }
        throw new PrintException(String.format("Passenden Drucker mit Namen '%s' nicht gefunden", serviceName));
    }

    /**
     * Optionaler Testdrucker, der den angefragten Drucker ersetzt; derzeit keiner.
     */
    private String getTestPrinter() {
        return null;
    }

    public List<PrinterInfoDto> listPrintService() {
        final List<PrinterInfoDto> printers = new ArrayList<PrinterInfoDto>();
        // Independent of the printServices field, so the list reflects printers present at the
        // time of the call.
        final PrintService[] printServices = PrintServiceLookup.lookupPrintServices(flavor, null);

        for( final PrintService printService : printServices ) {
            final String name = printService.getName();
            final PrinterInfoDto printerInfoDto = new PrinterInfoDto(name);
            // The DTO is added before its trays are read, so a printer whose tray query throws
            // still appears in the result.
            printers.add(printerInfoDto);
            try {
                Object attributes = printService.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
                if( attributes != null && attributes.getClass().isArray() ) {
                    final Media[] media = (Media[]) attributes;
                    for( int iMedia = 0; iMedia < media.length; iMedia++ ) {
                        if( media[iMedia] instanceof MediaTray ) {
                            // Only MediaTray entries are kept; media sizes are skipped, and tray
                            // names are trimmed.
                            printerInfoDto.faecher.add(media[iMedia].toString().trim());
                        }
                    }
                }
            } catch( final Exception e ) {
                continue;
            }
        }
        return printers;
    }

}
