package com.ca.endevor.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProjectFilterTest {

	@Test
	public void masksBecomePatterns() {
		ProjectFilter filter = new ProjectFilter();
		filter.setEnvironment("D*");
		filter.setStage("%");
		assertTrue(filter.getEnvPattern().matcher("DEV").matches());
		assertTrue(filter.getEnvPattern().matcher("D").matches());
		assertFalse(filter.getEnvPattern().matcher("QA").matches());
		assertTrue(filter.getStgPattern().matcher("1").matches());
		assertFalse(filter.getStgPattern().matcher("12").matches());

		// Everything but '*' and '%' stands for itself, also regex characters.
		filter.setEnvironment("A.B");
		assertTrue(filter.getEnvPattern().matcher("A.B").matches());
		assertFalse(filter.getEnvPattern().matcher("AXB").matches());
		assertFalse(filter.getEnvPattern().matcher("A.BC").matches());
	}
}
