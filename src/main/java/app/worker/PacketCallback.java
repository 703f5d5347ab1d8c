/*
 * Callback that reports the result of a request by requestId as a map of string fields; success
 * and failure also carry a code.
 */
package app.worker;

import java.util.HashMap;

public interface PacketCallback {
	void notifySuccess(int requestId, String code, HashMap<String,String> response);

	void notifyReply(int requestId, HashMap<String,String> response);

	void notifyFailure(int requestId, String code, HashMap<String,String> response);
}
