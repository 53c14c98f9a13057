package zennedex.ocsd.org;

/**
 * Holds one city code with its display name.
 */
class City{

	public String CityCode;
	public String CityName;

}
