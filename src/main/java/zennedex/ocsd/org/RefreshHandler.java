/*
 * Public class with no fields or methods declared.
 */
package zennedex.ocsd.org;

public class RefreshHandler {
	
};
