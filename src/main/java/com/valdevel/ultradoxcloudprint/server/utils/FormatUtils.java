/*
 * Appends text to a builder, word-wrapping lines longer than a limit at spaces and ending each one
 * with a newline.
 */
package com.valdevel.ultradoxcloudprint.server.utils;

public class FormatUtils {
	
	public static void appendLine(StringBuilder adresse, String line, int maxLineLength, boolean newLineIfEmpty) {
		if(line.length() > maxLineLength) {
			String[] words = line.split(" ");
			int length = 0;
			for(String word : words) {
				length += word.length();
				// With a limit of 10, "aaaa bbbb cccc" counts 5, then 10, and cccc pushes the
				// count to 14, so a newline goes before it; a word longer than the limit still
				// stays whole.
				if(length > maxLineLength) {
					adresse.append('\n');
					length = word.length();
				}
				adresse.append(word + " ");
				length += 1;
			}
			adresse.append('\n');
		} else if(!line.isEmpty() || newLineIfEmpty) {
			adresse.append(line).append("\n");
		}
	}

}
