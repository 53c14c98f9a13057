package zennedex.ocsd.org;

/**
 * Holds one agency code with its display name.
 */
class Agency{

	public String AgencyCode;
	public String Agency;

}
