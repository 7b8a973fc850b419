/*
 * Checks that Project.fetchEntryStageNodes builds a system, subsystem, environment and stage tree
 * from the project's mapped elements, keeping only those of the project's environment and stage
 * pattern. It also checks that only entry-stage elements count as project elements. The connection
 * is registered in the throttle and connection list first and removed again in finally.
 */
package com.ca.endevor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProjectTest {

	/**
	 * Builds a COBOL element of SYS1 / SUB1 at level 0100; across the test's elements only the
	 * name, environment, stage id and stage number vary.
	 */
	private static ElementViewElement element(String name, String env, String stgId, String stgNum) {
		ElementViewElement e = new ElementViewElement();
		e.setFull_element_name(name);
		e.setType_name("COBOL");
		e.setEnv_name(env);
		e.setSys_name("SYS1");
		e.setSbs_name("SUB1");
		e.setStg_id(stgId);
		e.setStg_num(stgNum);
		e.setElm_vvll("0100");
		return e;
	}

	/**
	 * Returns the first child with this node name, failing the test instead of returning null when
	 * none matches.
	 */
	private static IEndevorNode child(IEndevorNode parent, String name) {
		for (IEndevorNode node : parent.getChildren()) {
			if (name.equals(node.getNodeName())) {
				return node;
			}
		}
		throw new AssertionError("no node " + name + " under " + parent.getNodeName());
	}

	private static List<String> names(IEndevorNode node) {
		List<String> result = new ArrayList<String>();
		for (IEndevorNode child : node.getChildren()) {
			result.add(child.getNodeName());
		}
		return result;
	}

	@Test
	public void fetchEntryStageNodesPlacesElementsByStageNumberAndPattern() {
		// No server listens on port 1, so no type is known and nodes are labelled NAME.TYPE.
		Connection conn = new Connection();
		conn.setConnectionName("PRJTEST");
		conn.setUserName("USER1");
		conn.setUserPassword("PASS1");
		conn.setServerName("127.0.0.1");
		conn.setServerPortNumber("1");
		conn.setDataSource("DS1");
		conn.setProtocol("http");
		conn.setMfaEnabled(false);
		// The project finds its connection through the connection list by the name PRJTEST, so the
		// connection must be added before the nodes are fetched.
		ActionThrottle.getInstance().addRepo(ActionThrottle.getInstance().buildKey(conn));
		ConnectionList.getInstance().addConnection(conn, false);

		Project prj = new Project();
		prj.setName("PRJTEST");
		prj.setConnection("PRJTEST");
		prj.setPath("PRJTEST");
		prj.setEnvironment("DEV");
		prj.setStage("%");
		prj.setSystem("SYS1");
		prj.setSubsystem("SUB1");
		prj.setType("*");
		prj.setElement("*");
		prj.setEntryStage("1");
		// E1 and E2 match; E3 is left out by environment PRD, and E4, though in DEV at stage 2, is
		// left out because the asserts expect pattern % not to match the id QA.
		prj.fetchMapElementsList().add(element("E1", "DEV", "D", "1"));
		prj.fetchMapElementsList().add(element("E2", "DEV", "Q", "2"));
		prj.fetchMapElementsList().add(element("E3", "PRD", "P", "2"));
		prj.fetchMapElementsList().add(element("E4", "DEV", "QA", "2"));
		try {
			prj.fetchEntryStageNodes();

			IEndevorNode env = child(child(child(prj.getProjectNode(), "SYS1"), "SUB1"), "DEV");
			StageNode stage1 = (StageNode) child(env, "1");
			StageNode stage2 = (StageNode) child(env, "2");
			// Stage nodes are named by stage number, 1 and 2, not by the stage ids D and Q.
			assertEquals(List.of("E1.COBOL"), names(stage1));
			assertEquals(List.of("E2.COBOL"), names(stage2));
			assertTrue(stage1.isEntry());
			// Only the entry stage's elements are project elements.
			assertEquals("E1", prj.findElementInProject("E1", "COBOL").getFull_element_name());
			assertEquals(null, prj.findElementInProject("E2", "COBOL"));
		} finally {
			ConnectionList.getInstance().removeConnection("PRJTEST");
		}
	}
}
