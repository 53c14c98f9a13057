/*
 * Plain holder pairing a property type id with its description.
 */
package zennedex.ocsd.org;

class PropertyType{

	public int PropertyTypeID;
	public String PropertyTypeDesc;

}
