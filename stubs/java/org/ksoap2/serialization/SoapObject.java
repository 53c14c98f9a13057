/*
 * Stand-in for ksoap2's SoapObject, which no registry here serves: a SOAP request, its method
 * name in a namespace and its properties in the order they were added. Only the members that the
 * app calls.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<String[]> properties = new ArrayList<String[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		properties.add(new String[] { name, value == null ? null : value.toString() });
	}

}
