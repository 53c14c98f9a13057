package zennedex.ocsd.org;

/**
 * Callback that receives an XML response as a string.
 */
interface HttpHandlerInterface {

	void onHandle(String xml);

}
