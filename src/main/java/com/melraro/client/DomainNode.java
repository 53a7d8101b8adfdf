/*
 * Tree node for a domain, with a description and its children keyed by id.
 */
package com.melraro.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A domain of the resource tree, holding its children by id.
 */
public class DomainNode extends TSNode {
	public String mDesc;
	/**
	 * LinkedHashMap keeps children in insertion order.
	 */
	public final Map<String, TSNode> mID2NodeChildren = new LinkedHashMap<>();

	public DomainNode(String name, String id) {
		super(name, id);
	}
}
