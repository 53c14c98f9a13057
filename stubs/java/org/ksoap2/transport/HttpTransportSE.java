/*
 * Stand-in for ksoap2's HttpTransportSE, which no registry here serves: posts the envelope over
 * HttpURLConnection and reads the result out of the reply; a SOAP fault or an HTTP error status
 * throws. Only the members that the app calls.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {

	final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		byte[] body = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();

		int status = conn.getResponseCode();
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		Document reply = null;
		if (in != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				reply = factory.newDocumentBuilder().parse(in);
			} catch (Exception ex) {
				if (status < 400) {
					throw ex;
				}
			}
			in.close();
		}
		NodeList faults = reply == null ? null : reply.getElementsByTagNameNS("*", "Fault");
		if (faults != null && faults.getLength() > 0) {
			// In this stub a fault is thrown from call as a plain IOException, whereas ksoap2
			// keeps it as a SoapFault that getResponse throws.
			throw new IOException("SOAP fault: " + faults.item(0).getTextContent().trim());
		}
		if (status >= 400) {
			throw new IOException("HTTP " + status + " from " + url);
		}

		envelope.response = null;
		NodeList results = reply.getElementsByTagNameNS("*", envelope.getMethodName() + "Response");
		if (results.getLength() > 0) {
			for (Node child = results.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					// The result is kept as a String, whereas ksoap2's getResponse gives a
					// SoapPrimitive or SoapObject.
					envelope.response = child.getTextContent();
					break;
				}
			}
		}
	}

}
