/*
 * Plain record of public fields: post id, author, date text, address, city, five integer ids,
 * detail and agency code.
 */
package zennedex.ocsd.org;

class OpenWO{

	public String PostID;
	public String Author;
	public String DateCreated;
	public int LocationID;
	public String Address;
	public String City;
	public int MethodID;
	public int RemovalReasonID;
	public int PropertyTypeID;
	public int ReportedAsID;
	public String Detail;
	public String AgencyCode;

}
