/*
 * Pairs a user name with an IsTrackLog flag for that user.
 */
package zennedex.ocsd.org;

class User{

	public String UserName;
	public boolean IsTrackLog;

}
