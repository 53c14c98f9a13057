/*
 * Plain holder pairing a location type id with its description text.
 */
package zennedex.ocsd.org;

class LocationType{

	public int LocationTypeID;
	public String LocationDesc;

}
