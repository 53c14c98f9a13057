/*
 * Plain holder pairing a removal reason id with its description.
 */
package zennedex.ocsd.org;

class RemovalReason{

	public int RemovalReasonID;
	public String RemovalReasonDesc;

}
