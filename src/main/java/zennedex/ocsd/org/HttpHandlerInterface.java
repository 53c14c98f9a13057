package zennedex.ocsd.org;

/**
 * Callback that receives a response body as a string.
 */
interface HttpHandlerInterface {

	void onHandle(String result);

}
