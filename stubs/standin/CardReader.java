// Stand-in for the Bluetooth card reader (a device): it speaks the reader's frame protocol
// ([length u16][content][XOR of content]) over the two streams of one connection. It answers
// poll (65), device info (F2), key parts (A6, random), key wrap (A7: KSN + the key wrapped under
// SharedKey, the key the stand-in server also holds), payment (6A: the card given by setCard or
// by the system property "standin.card" = "<entry code hex>:<TLV hex>"), continue (6B/6C/6D/70
// and host data: 42, or the code setContinueReply gives), file transfer (A1/A3/A4; garbleReplyAfterChunks
// breaks one) and keeps the files it received; a received update.zip's version.txt is then its firmware version.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CardReader {
    private final byte[] serialNumber;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();
    private byte[] card;
    private String fileName;
    private int keyCounter;
    private int continueReply = 0x42;
    private int chunksBeforeError = -1;
    private boolean garbleReply;

    /** serialNumber: the reader's 16-character serial number. */
    public CardReader(String serialNumber) {
        this.serialNumber = pad(serialNumber, 16);
        String startCard = System.getProperty("standin.card");
        if (startCard != null && startCard.contains(":")) {
            String[] parts = startCard.split(":", 2);
            setCard(Integer.parseInt(parts[0], 16), parts[1]);
        }
    }

    /** The card presented at the next payment: entry code 0x51..0x54 and its TLV data (hex). */
    public synchronized void setCard(int entryCode, String tlvHex) {
        byte[] tlv = unhex(tlvHex);
        card = new byte[tlv.length + 1];
        card[0] = (byte) entryCode;
        System.arraycopy(tlv, 0, card, 1, tlv.length);
    }

    /** The reply to the next continue steps: 0x42 approved, 0x43 declined by the chip. */
    public synchronized void setContinueReply(int code) {
        continueReply = code;
    }

    /** The reader takes this many more file chunks; the reply to the next one arrives garbled. */
    public synchronized void garbleReplyAfterChunks(int chunks) {
        chunksBeforeError = chunks;
    }

    public synchronized byte[] receivedFile(String name) {
        ByteArrayOutputStream file = files.get(name);
        return file == null ? null : file.toByteArray();
    }

    /** Serves one connection on its own thread until a stream fails. */
    public void serve(InputStream fromHost, OutputStream toHost) {
        Thread thread = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(fromHost);
                while (true) {
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    byte[] content = Arrays.copyOf(frame, frame.length - 1);
                    if (frame.length < 2 || xor(content) != frame[frame.length - 1]) {
                        continue; // a corrupt frame is dropped
                    }
                    byte[] reply = frame(answer(content));
                    if (garbleReply) { // noise on the link: the checksum does not match
                        reply[reply.length - 1] ^= 0x5A;
                        garbleReply = false;
                    }
                    toHost.write(reply);
                    toHost.flush();
                }
            } catch (IOException e) {
                // connection gone
            }
        }, "standin-reader");
        thread.setDaemon(true);
        thread.start();
    }

    /** The version of the firmware last installed (version.txt of a received update.zip). */
    private String firmwareVersion() {
        ByteArrayOutputStream update = files.get("update.zip");
        String version = "01.00.00";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(update == null ? new byte[0] : update.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) { // read to the end: a cut-off zip fails
                if (entry.getName().equals("version.txt")) {
                    version = new String(zip.readAllBytes(), StandardCharsets.US_ASCII).trim();
                }
            }
        } catch (IOException e) {
            return "01.00.00"; // a broken transfer installs nothing
        }
        return version;
    }

    private synchronized byte[] answer(byte[] c) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        switch (c[0] & 0xFF) {
            case 0xF2: // device info
                reply.write(new byte[2]);
                reply.write(pad("STANDIN", 8));
                reply.write(pad("MPOS READER", 16));
                reply.write(serialNumber);
                reply.write(pad("HW1.0", 8));
                reply.write(pad(firmwareVersion(), 8));
                reply.write(0);   // device state
                reply.write(100); // battery level
                break;
            case 0xA6: // a new random key part
                byte[] key = new byte[c.length > 1 ? c[1] & 0xFF : 16];
                random.nextBytes(key);
                reply.write(new byte[2]);
                reply.write(key);
                break;
            case 0xA7: // wrap the given key: KSN(10) + key under the shared key
                int length = (c[2] & 0xFF) << 8 | (c[3] & 0xFF);
                byte[] ksn = Arrays.copyOf(serialNumber, 10);
                ksn[0] = (byte) 0xFF;
                ksn[7] = (byte) (++keyCounter >> 16);
                ksn[8] = (byte) (keyCounter >> 8);
                ksn[9] = (byte) keyCounter;
                reply.write(new byte[2]);
                reply.write(ksn);
                reply.write(SharedKey.wrap(Arrays.copyOfRange(c, 4, 4 + length)));
                break;
            case 0x6A: // payment: the presented card, or "card read failed"
                reply.write(card != null ? card : new byte[]{(byte) 0xA0, 0x03});
                break;
            case 0xA1: // file transfer start: A1 01 <name> 00
                fileName = new String(c, 2, c.length - 3);
                files.put(fileName, new ByteArrayOutputStream());
                reply.write(new byte[2]);
                break;
            case 0xA3: // file chunk: A3 <seq u16, 256-byte units> <data>
                garbleReply = chunksBeforeError-- == 0;
                files.get(fileName).write(c, 3, c.length - 3);
                reply.write(new byte[2]);
                break;
            case 0x65: // poll
            case 0xA4: // status
                reply.write(new byte[2]);
                break;
            default: // continue (6B, 6C, 6D, 70) and host data: approved unless set otherwise
                reply.write(continueReply);
        }
        return reply.toByteArray();
    }

    private static byte[] frame(byte[] content) {
        byte[] frame = new byte[content.length + 3];
        frame[0] = (byte) ((content.length + 1) >> 8);
        frame[1] = (byte) (content.length + 1);
        System.arraycopy(content, 0, frame, 2, content.length);
        frame[frame.length - 1] = xor(content);
        return frame;
    }

    private static byte xor(byte[] content) {
        byte sum = 0;
        for (byte b : content) {
            sum ^= b;
        }
        return sum;
    }

    private static byte[] pad(String value, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) ' ');
        byte[] text = value.getBytes();
        System.arraycopy(text, 0, bytes, 0, Math.min(text.length, length));
        return bytes;
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
