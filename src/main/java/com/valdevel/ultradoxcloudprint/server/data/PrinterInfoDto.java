/*
 * Serializable holder for a printer name and its faecher list, with a text form of one line per
 * entry.
 */
package com.valdevel.ultradoxcloudprint.server.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrinterInfoDto implements Serializable {
	
	public String printerName;
	
	public List<String> faecher;
	
	public PrinterInfoDto() {
		this(null, new ArrayList<String>());
	}
	public PrinterInfoDto(String printerName) {
		this(printerName, new ArrayList<String>());
	}
	public PrinterInfoDto(String printerName, List<String> faecher) {
		this.printerName = printerName;
		this.faecher = faecher;
	}
	/**
	 * Example: name "P1" with faecher ["A", "B"] gives "P1\n- A\n- B\n"; faecher must not be null.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(printerName).append("\n");
		for(String fach : faecher) {
			sb.append("- ").append(fach).append("\n");
		}
		return sb.toString();
	}
}
