/*
 * Holds a unit time id, a boxed Double value and a description.
 */
package zennedex.ocsd.org;

class RemovalUnit{

	public int UnitTimeID;
	public Double UnitValue;
	public String UnitDesc;

}
