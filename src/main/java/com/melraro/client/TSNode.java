/*
 * Base node of the resource tree, with a fixed id, a changeable name and a parent set after
 * construction.
 */
package com.melraro.client;

/**
 * A node of the platform's resource tree, known by its id and name.
 */
public class TSNode {
	public String mName;
	protected final String mID;
	protected TSNode mParent;

	public TSNode(String name, String id) {
		mName = name;
		mID = id;
	}

	public String id() {
		return mID;
	}

	public String getName() {
		return mName;
	}

	public void setParent(TSNode parent) {
		mParent = parent;
	}
}
