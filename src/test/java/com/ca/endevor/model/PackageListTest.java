package com.ca.endevor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ca.endevor.service.ProcessedActionResponse;

import java.util.ArrayList;

import org.junit.Test;

public class PackageListTest {

	private static ArrayList<PackageViewElement> packages(String data) {
		return new ProcessedActionResponse("{\"returnCode\":\"0000\",\"data\":[" + data + "]}")
				.getProcessedData(PackageViewElement.class);
	}

	@Test
	public void findsAndReplacesAPackage() {
		PackageList list = new PackageList(new Connection());
		list.setPackages(packages("{\"pkgId\":\"PKG1\",\"status\":\"INEDIT\"},{\"pkgId\":\"PKG2\",\"status\":\"INEDIT\"}"));
		assertEquals(1, list.findPackage("PKG2"));
		assertEquals(-1, list.findPackage("PKG3"));
		assertNull(list.getElement("PKG3"));

		// As a package job does: mark it executing, then replace it by the server's fresh copy.
		list.getElement("PKG2").setExecStatus(true);
		PackageViewElement fresh = packages("{\"pkgId\":\"PKG2\",\"status\":\"IN-APPROVAL\",\"unknownKey\":\"x\"}").get(0);
		int index = list.findPackage("PKG2");
		fresh.setExecStatus(list.getPackages().get(index).getExecStatus());
		assertEquals(list.getPackages().get(index), fresh);
		list.getPackages().set(index, fresh);

		assertSame(fresh, list.getElement("PKG2"));
		assertEquals("IN-APPROVAL", list.getElement("PKG2").getStatus());
		assertTrue(list.getElement("PKG2").getExecStatus());
		assertEquals(2, list.getPackages().size());
	}

	@Test
	public void marksThePackagesAwaitingApproval() {
		PackageList list = new PackageList(new Connection());
		list.setPackages(packages("{\"pkgId\":\"PKG1\"},{\"pkgId\":\"PKG2\"}"));
		list.updatePackageApproverStatus(packages("{\"pkgId\":\"PKG2\"},{\"pkgId\":\"OTHER\"}"));
		assertFalse(list.getElement("PKG1").isAwaitingApproval());
		assertTrue(list.getElement("PKG2").isAwaitingApproval());
	}
}
