package com.ca.endevor.core.utils;

import java.util.Vector;

/**
 * Splits one record of a CSV extract: fields are separated by commas, a field may be enclosed in
 * double quotes, and inside quotes "" stands for one quote.
 */
public class CSVParse {

	public static Vector<String> parseLine(String line) {
		Vector<String> fields = new Vector<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c != '"') {
					field.append(c);
				} else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		if (quoted) {
			throw new IllegalArgumentException("Unterminated quoted field: " + line);
		}
		fields.add(field.toString());
		return fields;
	}
}
