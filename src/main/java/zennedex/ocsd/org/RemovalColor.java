/*
 * Plain holder pairing a removal color id with its description.
 */
package zennedex.ocsd.org;

class RemovalColor{

	public int RemovalColorID;
	public String RemovalColorDesc;

}
