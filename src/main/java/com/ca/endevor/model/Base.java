/*
 * Holds a name and an integer id, visible to subclasses; constructors set either, both or neither.
 */
package com.ca.endevor.model;

public class Base
{

    protected static final String COPYRIGHT = "Copyright \\u00A9 2018 Example Software, Inc."; //$NON-NLS-1$

    protected String name;
    protected int id;

    public Base()
    {
    }

    public Base(String name)
    {
        this.name = name;
    }

    public Base(int id)
    {
        this.id = id;
    }

    public Base(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    /**
     * Same result as the name-first constructor; only the argument order differs.
     */
    public Base(int id, String name)
    {
        this.name = name;
        this.id = id;
    }

}
