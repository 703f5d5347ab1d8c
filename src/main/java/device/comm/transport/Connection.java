/*
 * Contract for a reader link. isConnected and read are default aliases that delegate to isReady
 * and receive, so an implementation only supplies the five abstract methods.
 */
package device.comm.transport;

import device.comm.data.buffer.PacketBuffer;

import java.io.IOException;

/** A link to the card reader (Bluetooth or USB). */
public interface Connection {
    boolean connect();

    void disconnect();

    boolean send(byte[] data) throws IOException;

    boolean isReady();

    boolean receive(PacketBuffer buffer);

    default boolean isConnected() {
        return this.isReady();
    }

    default boolean read(PacketBuffer buffer) {
        return this.receive(buffer);
    }
}
