package device.comm.data.buffer;

/** The buffer a whole frame (length, content, checksum) is written into. */
public class FramePacketBuffer extends PacketBuffer {
}
