/*
 * Callbacks for a queued request: done and error come from a worker thread, error with the HTTP
 * status or -1, and cancel from the thread calling cancel().
 */
package com.vellavik.wormhole;

public interface JSONHttpRequestListener {
	public void OnJSONRequestDone(JSONHttpRequestStub request);
	public void OnJSONRequestError(JSONHttpRequestStub request, int statuscode);
	public void OnJSONRequestCancel(JSONHttpRequestStub request);
}
