package com.ca.endevor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class ProcessedActionResponseTest {

	private static ProcessedActionResponse reply(String returnCode) {
		return new ProcessedActionResponse("{\"returnCode\":\"" + returnCode
				+ "\",\"reasonCode\":\"0000\",\"messages\":[\"M1\",\"M2\"],\"data\":[]}");
	}

	@Test
	public void classifiesReturnCodes() {
		ProcessedActionResponse ok = reply("0000");
		assertTrue(ok.isSuccess() && !ok.isWarning() && !ok.isError());
		ProcessedActionResponse warning = reply("0004");
		assertTrue(warning.isSuccess() && warning.isWarning() && !warning.isError());
		ProcessedActionResponse error = reply("0008");
		assertTrue(!error.isSuccess() && !error.isWarning() && error.isError());
		assertEquals(8, error.getIntReturnCode());
		assertEquals("M1\nM2", error.getMessagesAsText());
	}

	@Test
	public void emptyReplyIsAnErrorWithoutData() {
		ProcessedActionResponse response = new ProcessedActionResponse("");
		assertEquals(1000, response.getIntReturnCode());
		assertTrue(response.isError());
		assertFalse(response.isSuccess());
		assertTrue(response.getProcessedData(Map.class).isEmpty());
		assertEquals(null, response.getPassTicket());
	}

	@Test
	public void readsDataRecordsAsBeans() {
		ProcessedActionResponse response = new ProcessedActionResponse("{\"returnCode\":\"0000\",\"data\":["
				+ "{\"pkgId\":\"PKG1\",\"status\":\"INEDIT\",\"extra\":1},{\"pkgId\":\"PKG2\",\"status\":\"APPROVED\"}]}");
		ArrayList<Record> data = response.getProcessedData(Record.class);
		assertEquals(2, data.size());
		assertEquals("PKG2", data.get(1).pkgId);
		assertEquals("INEDIT", data.get(0).status);
	}

	public static class Record {
		public String pkgId;
		public String status;
	}
}
