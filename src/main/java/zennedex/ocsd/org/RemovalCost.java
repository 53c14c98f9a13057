/*
 * Plain record: cost and type ids, short description, cost, time, labor flag.
 */
package zennedex.ocsd.org;

class RemovalCost{

	public int RemovalCostID;
	public int RemovalTypeID;
	public String ShortDesc;
	public int RemovalCost;
	public int RemovalTime;
	public boolean IsLabor;

}
