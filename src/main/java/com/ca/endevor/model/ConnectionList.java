package com.ca.endevor.model;

import com.ca.endevor.ui.UIPlugin;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

/**
 * Singleton holding the menu item and the controller for handling Connection
 * project navigation.
 * 
 */
// Implements singleton pattern.
public class ConnectionList extends AbstractProcessingSupport implements
        IConnectionList {

    public static final int PROPERTY_OK = 0;
    public static final int PROPERTY_CHANGED = 1;

    // Root element of the navigation tree
    private RootNode root = null;

    // Instance variable of the singleton
    private static ConnectionList instance = null;

    // A dynamic array for holding connections
    private LinkedList<Connection> connectionList = null;

    // Tracks whether connection properties have changed
    // (PROPERTY_OK or PROPERTY_CHANGED).
	private int connectionPropertyFlag = PROPERTY_OK;

    /**
     * Constructor for ConnectionList
     */
    private ConnectionList() {
        // Each instance starts with an empty list and its own root node, which every added
        // connection's repository node is attached under.
        this.connectionList = new LinkedList<Connection>();
        this.root = new RootNode();
    }

    /**
     * Load resources used for animations
     */
    protected void loadResourceArrays() {

        final String refreshPath = "icons/refresh.gif";

        try {
            //---------------- Load Refresh icons -----------------------//
            URL refreshURL = new URL(UIPlugin.getDefault().getBundle()
                    .getEntry("/"), refreshPath);

            ImageLoader loader = new ImageLoader();
            InputStream refreshStream = refreshURL.openStream();
            ImageData[] imageDataArray = loader
                    .load(refreshStream);
            refreshStream.close();

            // The three arrays share one index per animation frame, so all of them are sized from
            // the number of frames in the GIF.
            this.numberOfResources = imageDataArray.length;
            this.delayArray = new int[this.numberOfResources];
            this.resourcesArray = new Image[imageDataArray.length];

            int tempIndex = 0;
            Display display = Display.getDefault();
            for (ImageData imageData : imageDataArray) {
                ((Image[]) this.resourcesArray)[tempIndex] = new Image(
                        display, imageData);
                // The SWT frame delay is in hundredths of a second, and the stored value is in
                // milliseconds. For example, a delayTime of 5 becomes 50.
                this.delayArray[tempIndex] = imageData.delayTime * 10;
                tempIndex++;
            }
        } catch (Exception e) {
            // A failure is only logged. If it happens before the arrays are assigned, the earlier
            // field values stay as they were.
            UIPlugin.logError(e);
        }
    }

    /**
     * Get the connectionList instance.
     * 
     * @return connectionList
     */
    public synchronized static ConnectionList getInstance() {
        // The synchronized method makes sure that concurrent first calls cannot create two
        // instances.
        if (instance == null) {
            instance = new ConnectionList();
        }

        return instance;
    }

    /**
     * Return an array of names of the connections present in the connectionList
     * 
     * @return String[] the names of the connections
     */
    public String[] getConnectionNames() {

        // An empty list yields an empty array, never null.
        String[] nullStr = new String[0];

        if (this.connectionList.size() == 0) {
            return nullStr;
        }

        LinkedList<String> list = new LinkedList<String>();
        for (int i = 0; i < this.connectionList.size(); i++) {
            Connection c = this.connectionList.get(i);
            list.add(c.getConnectionName());
        }
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * Restart MFA heart beat upon Eclipse restart
     */
    public void resuscitateConnections() {
       	// Only MFA-enabled connections that are not empty get their heart beat restarted.
       	for (Connection connection : this.connectionList) {
           	if (connection.isMfaEnabled()) {
               	if(!connection.isEmpty()) {
        			connection.restartHeartBeat();
               	}
           	}
    	}
    }
    

    /**
     * Return a Connection by name
     * 
     * @param name
     *            the connection name be returned
     * @return Connection a single connection object from the connectionList
     */
    public Connection getConnection(String name) {

        // An unknown name yields a fresh Connection rather than null. If names repeat, the last
        // match wins. A null name throws.
        Connection conn = new Connection();
        for (int i = 0; i < this.connectionList.size(); i++) {
            Connection c = this.connectionList.get(i);
            if (name.equals(c.getConnectionName())) {
                conn = c;
            }
        }
        return conn;
    }

    /**
     * Add the passed Connection to the ConnectionList
     * 
     * @param conn
     *            the connection object be added
     */
    public void addConnection(Connection conn, boolean refresh) {

        // A connection with an existing name replaces the old entry at the same index and returns
        // early. Replacing skips the tree, handler, reconnect and listener steps below.
        Connection tmp = null;
        for (int i = 0; i < this.connectionList.size(); i++) {
            tmp = this.connectionList.get(i);
            if (conn.getConnectionName().equals(tmp.getConnectionName())) {
                this.connectionList.set(i, conn);
                return;
            }
        }
        this.connectionList.add(conn);
        // Set the parent - child relationship
        RepositoryNode node = conn.getRepositoryNode();
        node.setNodeName(conn.getConnectionName());
        node.setParent(root);
        this.root.setChild(node);
        // This runs after the add, so isEmpty sees the new connection and enables removal.
        checkAndSetHandlers();
		ProjectList.getInstance().reconnect(conn.getConnectionName());
		conn.establishListener(refresh);
    }

    /**
     * Remove the passed Connection to the ConnectionList
     * 
     * @param conn
     *            name of the connection to be removed
     */
    public void removeConnection(String conn) {

        Connection tmp = null;
        for (int i = 0; i < this.connectionList.size(); i++) {
            tmp = this.connectionList.get(i);
            if (tmp != null && conn != null
                    && conn.equals(tmp.getConnectionName())) {
				// The heart beat is stopped before the connection leaves the list and the tree.
				tmp.stopHeartBeat();
				this.connectionList.remove(i);
				root.removeChild(tmp.getConnectionName());
				// The old value is null, so the event always fires and carries the removed
				// connection.
				this.pcs.firePropertyChange(
                        "connection", null, tmp);
            }
        }
        // This runs even when no name matched.
        checkAndSetHandlers();
    }
    
    public void updateConnectionName(Connection conn, String newName) {
    	
    	// ProjectList must be updated before the rename, while getConnectionName still returns the
    	// old name.
    	ProjectList.getInstance().updateConnections(conn.getConnectionName(), newName); 
    	conn.setConnectionName(newName);
    	// With both values null, PropertyChangeSupport still fires the event; equal non-null
    	// values would not fire.
    	this.pcs.firePropertyChange("connName", null, null);
    }

    /**
     * Checks if there are any connections defined. If not, disables removal
     * function from the menu.
     */
    public void checkAndSetHandlers() {

        if (isEmpty()) {
            UIPlugin.getDefault().disableRemoveConnectionHandler();
        } else {
            UIPlugin.getDefault().enableRemoveConnectionHandler();
        }
    }

    /**
     * Check if the connectionList already contains the Connection
     * 
     * @param name
     *            passed connection name to be checked if it is already in
     *            connectionList
     * @param conn
     *            connection to be ignored during the check
     * @return boolean true if list contains the connection
     */
    public boolean contains(String name, Connection conn) {

        boolean ret = false;
        Connection tmp = null;
        for (int i = 0; i < this.connectionList.size(); i++) {
            tmp = this.connectionList.get(i);
            // The passed connection is skipped by identity, so an entry can be checked against its
            // own current name. A null conn checks every entry.
            if (conn != tmp) {
                if (name.equals(tmp.getConnectionName())) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * @return the root
     */
    public RootNode fetchRootNode() {
        return this.root;
    }

    /**
     * Checks if there are any connections defined.
     */
    public boolean isEmpty() {
        return this.connectionList.isEmpty();
    }

    /**
     * 
     * Method used to derive the index of a specific item in a list of
     * connections.
     * 
     * @param itemName specific item looking for
     * 
     * @return int index within list where connection was found
     */
	public int getItemIndex(String itemName) {
		Connection connection;
		if (itemName != null) {
			for (int i=0; i<connectionList.size(); i++) {
				connection = connectionList.get(i);
				if (itemName.equals(connection.getConnectionName())) {
					return i;
				}
			}
			// A missing name and a null name both give 0, which cannot be told apart from a match
			// at the first entry.
			return 0;
		} else {
			return 0;
		}
	}

	public int getConnectionPropertyFlag() {
		return connectionPropertyFlag;
	}

	public void setConnectionPropertyFlag(int connectionPropertyFlag) {
		this.connectionPropertyFlag = connectionPropertyFlag;
	}
    
}
