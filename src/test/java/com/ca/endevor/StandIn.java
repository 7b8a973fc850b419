package com.ca.endevor;

import com.ca.endevor.model.ActionThrottle;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.ConnectionList;
import com.ca.endevor.model.IEndevorNode;
import com.ca.endevor.model.PackageFilter;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Connections to the stand-in server (stubs/) that the test command starts on the port in the
 * system property "endevor.stub.port", with the values of its seed file.
 */
public final class StandIn {

	public static final String HOST = "localhost";
	public static final String DATA_SOURCE = "NDVRDS1";
	public static final String USER = "USER1";
	public static final String PASSWORD = "PASS1";

	private StandIn() {
	}

	public static String port() {
		return System.getProperty("endevor.stub.port");
	}

	/**
	 * A connection of this name to the stand-in, defined as the new connection wizard defines it
	 * (throttle entry, connection list), with its inventory read.
	 */
	public static Connection connection(String name) {
		return connection(name, DATA_SOURCE);
	}

	/**
	 * The same on another data source of the stand-in.
	 */
	public static Connection connection(String name, String dataSource) {
		Connection conn = new Connection();
		conn.setConnectionName(name);
		conn.setProtocol("http");
		conn.setEndevorServer(HOST);
		conn.setPort(port());
		conn.setServiceURL("http://" + HOST + ":" + port());
		conn.setUserName(USER);
		conn.setUserPassword(PASSWORD);
		conn.setDataSource(dataSource);
		conn.setConfiguration(dataSource);
		conn.setPackageFilter(new PackageFilter());
		ActionThrottle.getInstance().addRepo(ActionThrottle.getInstance().buildKey(conn));
		ConnectionList.getInstance().addConnection(conn, false);
		conn.getInventory();
		return conn;
	}

	/**
	 * The node at the end of the path of node names below the given node, e.g. system, subsystem,
	 * environment and stage id below a connection's repository node.
	 */
	public static IEndevorNode node(IEndevorNode node, String... names) {
		for (String name : names) {
			IEndevorNode found = null;
			for (IEndevorNode child : node.getChildren()) {
				if (name.equals(child.getNodeName())) {
					found = child;
				}
			}
			if (found == null) {
				throw new AssertionError("no node " + name + " under " + node.getNodeName());
			}
			node = found;
		}
		return node;
	}

	/** The controls of this type in the control's tree, added to found */
	public static <T extends Control> List<T> widgets(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				widgets(child, type, found);
			}
		}
		return found;
	}
}
