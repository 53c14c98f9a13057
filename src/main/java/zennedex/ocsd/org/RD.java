/*
 * Plain holder pairing an RDCode string with its RDDesc text.
 */
package zennedex.ocsd.org;

class RD{

	public String RDCode;
	public String RDDesc;

}
