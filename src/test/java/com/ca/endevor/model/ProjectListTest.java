package com.ca.endevor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ca.endevor.ui.UIPlugin;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ProjectListTest {

	@Test
	public void connectionAndProjectSurviveSaveAndLoad() throws Exception {
		Connection conn = new Connection();
		conn.setConnectionName("SAVED");
		conn.setUserName("USER1");
		conn.setUserPassword("SECRET1");
		conn.setServerName("localhost");
		conn.setServerPortNumber("9080");
		conn.setDataSource("DS1");
		conn.setProtocol("http");
		conn.setServiceURL("http://localhost:9080");
		conn.sSetMfaEnabled(false);
		ConnectionList.getInstance().addConnection(conn, false);
		Project prj = new Project();
		prj.setName("SAVEDPRJ");
		prj.setConnection("SAVED");
		prj.setPath("SAVED");
		prj.setCCID("CCID1");
		prj.setEnvironment("DEV");
		prj.setStage("D");
		prj.setSystem("SYS1");
		prj.setSubsystem("SUB1");
		prj.setType("COBOL");
		prj.setElement("*");
		prj.setProjctLocnFilter("true");
		prj.setEntryStage("1");
		ProjectList.getInstance().addProject(prj);

		ProjectList.saveState();
		String saved = new String(Files.readAllBytes(UIPlugin.getDefault().getStateLocation()
				.append(ProjectList.STATE_FILE).toFile().toPath()), "UTF-8");
		assertFalse(saved.contains("SECRET1"));
		ConnectionList.getInstance().removeConnection("SAVED");
		ProjectList.getInstance().removeProject(prj);
		ProjectList.loadState();

		try {
			Connection conn2 = ConnectionList.getInstance().getConnection("SAVED");
			assertNotSame(conn, conn2);
			assertEquals("USER1", conn2.getUserName());
			assertNull(conn2.getUserPassword());
			assertEquals("localhost", conn2.getServerName());
			assertEquals("9080", conn2.getPort());
			assertEquals("DS1", conn2.getDataSource());
			assertEquals("http://localhost:9080", conn2.getServiceURL());
			assertFalse(conn2.isMfaEnabled());
			List<IProject> projects = ProjectList.getInstance().getProjectsByHost("SAVED");
			assertEquals(1, projects.size());
			Project prj2 = (Project) projects.get(0);
			assertNotSame(prj, prj2);
			assertEquals("SAVEDPRJ", prj2.getProjectNode().getNodeName());
			assertEquals("SAVED", prj2.getPath());
			assertEquals("CCID1", prj2.getCCID());
			assertEquals("DEV/D/SYS1/SUB1/COBOL/*/true/1", prj2.getEnvironment() + "/" + prj2.getStage() + "/"
					+ prj2.getSystem() + "/" + prj2.getSubsystem() + "/" + prj2.getType() + "/" + prj2.getElement()
					+ "/" + prj2.getProjctLocnFilter() + "/" + prj2.getEntryStage());
			// Adding the restored connection bound the restored project to it.
			assertSame(conn2, prj2.getConnectionObject());
		} finally {
			ConnectionList.getInstance().removeConnection("SAVED");
			ProjectList.getInstance().removeProject(prj);
		}
	}
}
