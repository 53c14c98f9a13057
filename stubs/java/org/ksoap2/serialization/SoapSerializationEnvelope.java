/*
 * Stand-in for ksoap2's SoapSerializationEnvelope, which no registry here serves: writes the
 * request as a SOAP 1.1 envelope and keeps the result of the reply. Only the members that the app
 * calls.
 */
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {

	public boolean dotNet;
	final int version;
	SoapObject request;
	/** The text of the first child of the reply's <method>Response element, or null. */
	public Object response;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(SoapObject request) {
		this.request = request;
	}

	public String getMethodName() {
		return request.name;
	}

	public Object getResponse() {
		return response;
	}

	public String toXml() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		xml.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
		for (String[] property : request.properties) {
			if (property[1] == null) {
				xml.append('<').append(property[0]).append(" xsi:nil=\"true\" />");
			} else {
				xml.append('<').append(property[0]).append('>').append(escape(property[1]))
						.append("</").append(property[0]).append('>');
			}
		}
		xml.append("</").append(request.name).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

}
