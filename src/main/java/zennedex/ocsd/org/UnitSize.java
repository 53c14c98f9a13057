/*
 * Plain holder pairing a unit size id with its description.
 */
package zennedex.ocsd.org;

class UnitSize{

	public int UnitSizeID;
	public String UnitSizeDesc;

}
