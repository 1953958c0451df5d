/*
 * Checks the line wrapping of FormatUtils.appendLine and the text form of PrinterInfoDto.
 */
package com.valdevel.ultradoxcloudprint.server;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.valdevel.ultradoxcloudprint.server.data.PrinterInfoDto;
import com.valdevel.ultradoxcloudprint.server.utils.FormatUtils;

public class SmallHelpersTest {

	@Test
	public void appendLineWrapsLongLinesAtWordsAndKeepsShortOnes() {
		StringBuilder sb = new StringBuilder();
		FormatUtils.appendLine(sb, "aaaa bbbb cccc dddd eeee ffff", 10, false);
		// At width 10 the text breaks after every second word, and each wrapped line keeps its
		// trailing space before the newline.
		assertEquals("aaaa bbbb \ncccc dddd \neeee ffff \n", sb.toString());

		sb = new StringBuilder();
		FormatUtils.appendLine(sb, "Hauptstr. 1", 20, false);
		FormatUtils.appendLine(sb, "", 20, false);
		assertEquals("Hauptstr. 1\n", sb.toString());
		// An empty line is dropped unless the last argument is true, which then appends a bare
		// newline.
		FormatUtils.appendLine(sb, "", 20, true);
		assertEquals("Hauptstr. 1\n\n", sb.toString());
	}

	@Test
	public void printerInfoDtoPrintsTheNameThenOneLinePerTray() {
		assertEquals("PDF\n- Upper Tray\n- Lower Tray\n", new PrinterInfoDto("PDF", Arrays.asList("Upper Tray", "Lower Tray")).toString());
	}
}
