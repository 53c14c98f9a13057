/*
 * Plain holder pairing a method id with its display name.
 */
package zennedex.ocsd.org;

class Method{

	public int MethodID;
	public String MethodName;

}
