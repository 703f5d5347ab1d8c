package app.worker;

import java.util.HashMap;

public interface PacketCallback {
	void notifySuccess(int packetId, String msg, HashMap<String,String> digestData);

	void notifyReply(int packetId, HashMap<String,String> digestData);

	void notifyFailure(int packetId, String msg, HashMap<String,String> digestData);
}
