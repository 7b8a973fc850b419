package com.ca.endevor.model;

/**
 * @ClassName: IConnectionList.java
 * 
 * @Description: The methods that have to be implemented for connection list representation
 *
 */
public interface IConnectionList {

    /**
     * The <b>contains</b> method Checks if the list contains the connection.
     * 
     * @param connectionName the connection name
     * @param connection the connection object
     * @return true if found, false otherwise
     */
    public boolean contains(String connectionName, Connection connection);

    /**
     * The <b>getConnectionNames</b> method Returns all connection names.
     * 
     * @return the connection names.
     */   
    public String[] getConnectionNames();

    /**
     * The <b>getConnection</b> method Getter for the connection object
     * 
     * @param connectionName the connection name
     * @return connection object
     */ 
    public Connection getConnection(String connectionName);

    /**
     * The <b>addConnection</b> method Setter for the connection object.
     * 
     * @param connection the connection object to be added
     * @param doOverwrite the flag indicating whether unconditional replacement is enforced
     */
    public void addConnection(Connection connection, boolean doOverwrite);

    /**
     * The <b>removeConnection</b> method Removes connection object by its name
     * 
     * @param connectionName the connection name
     */      
    public void removeConnection(String connectionName);

 }
