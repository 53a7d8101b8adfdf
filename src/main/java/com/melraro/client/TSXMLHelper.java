/*
 * DOM helpers: createElement and addAttrs build elements from name/value pairs, and the sibling
 * walkers skip text and comment nodes to reach the next element.
 */
package com.melraro.client;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small helpers over the DOM used to build and read the platform's XML telegrams.
 */
public class TSXMLHelper {

	/**
	 * Appends a child named name to parent, with the attributes given as name/value pairs.
	 */
	public static Element createElement(Element parent, String name, Object... attrs) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		addAttrs(element, attrs);
		return element;
	}

	public static void addAttrs(Element element, Object... attrs) {
		// Pairs are read two at a time; an odd last entry is ignored, and a null value becomes
		// "null" through String.valueOf.
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			element.setAttribute(String.valueOf(attrs[i]), String.valueOf(attrs[i + 1]));
		}
	}

	public static Element getFirstChildElement(Element parent) {
		return nextElement(parent.getFirstChild());
	}

	public static Element getNextSibling(Element element) {
		return nextElement(element.getNextSibling());
	}

	private static Element nextElement(Node node) {
		// Skips whitespace text between tags this way; returns null when no element follows.
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
