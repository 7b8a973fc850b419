package com.ca.endevor.core.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The wire rules of src/main/wsdl/wire-format.md as the client reads them, where no job test reaches them.
 */
public class WireRulesTest {

	@Test
	public void csvLineWithQuotedFields() {
		assertEquals(Arrays.asList("S1", "DEV", "a, \"b\"", "", "Y"),
				CSVParse.parseLine("S1,DEV,\"a, \"\"b\"\"\",,Y"));
	}
}
