package com.ibm.ive.eccomm.server.impl.common;

import com.ibm.ive.eccomm.server.impl.frameworkimpl.BundleInfoImpl;

/**
 * Data class for bundle entries.  The elements are used
 * in a linked list.
 */
public class BundleElement
{
    /**
     * Next and previous pointers of the list
     */
    public BundleElement next = null;
    public BundleElement prev = null;

    /**
     * The real data for the entry.
     */
    public BundleInfoImpl bundleInfo = null;
    public int node = 0;
    public int level = 0;
    public int score = 0;
    
    /**
     * Private so every element is built with all four values; next and prev stay null until the
     * element is linked into a list.
     */
    private BundleElement () {}
    /**
     * Constructor
     * @param infoImpl BundleInfoImpl bundle info for this element
     * @param node the node of this element
     * @param level the level of this element
     * @param score the score of this element
     */
    public BundleElement (BundleInfoImpl infoImpl, int node, int level, int score)
    {
    	this.bundleInfo = infoImpl;
        this.node = node;
        this.level = level;
        this.score = score;
    }
}
