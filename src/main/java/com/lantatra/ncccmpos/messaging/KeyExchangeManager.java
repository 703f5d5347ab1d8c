/*
 * Drives a connected card reader, on its own worker thread, through a four-stage request and reply
 * exchange. The exchange yields two 16-byte key parts and two KSN plus encrypted key pairs, and
 * the class then signs and encrypts data with 3DES keys built from the key parts. The worker loop
 * in run sends the request for the current step every 5 seconds. notifySuccess, called back by
 * DeviceManager, routes each reply to the handler for that step. A handler that accepts a reply
 * advances step, and every handler opens responseSignal to wake the worker. Step 5 marks
 * completion, after which the hex string fields hold the results.
 */
package com.lantatra.ncccmpos.messaging;

import android.os.ConditionVariable;

import com.lantatra.ncccmpos.AppUtils;
import com.lantatra.ncccmpos.LabelMap;
import com.lantatra.ncccmpos.io.buffer.ByteStream;

import app.worker.ApduCommand;
import app.worker.DeviceManager;
import app.worker.PacketCallback;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class KeyExchangeManager implements Runnable, PacketCallback {
    /**
     * The single live instance. newInstance stops the previous one, which removes its listener and
     * tells its worker to end, before replacing it.
     */
    private static KeyExchangeManager instance;
    Thread worker;
    private DeviceManager messenger;
    /**
     * Current stage, shared by the worker thread and the reply callback: 1 awaits the first key
     * part, 2 the MSK reply, 3 the second key part, 4 the CSK reply, 5 done, and 0 means stopped
     * or not yet running.
     */
    private int step = 0;
    /**
     * Opened by each handler whether or not it accepted the reply, so a rejected reply causes an
     * immediate resend instead of waiting out the 5-second timeout.
     */
    private ConditionVariable responseSignal;
    /**
     * 24-byte 3DES keys, filled by handleFirstResponse and handleEncryptionKey respectively.
     */
    byte[] macKey = new byte[24];
    byte[] encryptionKey = new byte[24];
    /**
     * Uppercase hex results that callers read once isComplete is true; handleFinalKeys sets the
     * KSN, encrypted key and second key part strings.
     */
    public String ksn4MskString;
    public String kcv4MskString;
    public String encryptedMskString;
    public String cskString;
    public String ksn4CskString;
    public String kcv4CskString;
    public String encryptedCskString;

    /**
     * Raw reply payloads; the two key parts are also sent back to the device in steps 2 and 4.
     */
    byte[] firstKeyPart;
    byte[] secondKeyPart;
    byte[] mskKsn;
    byte[] mskKey;
    byte[] cskKsn;
    byte[] cskKey;

    /**
     * Step is reset to 0 before the thread starts and run itself sets 1, so a reply arriving in
     * between matches no case and is dropped.
     */
    public static synchronized KeyExchangeManager newInstance() {
        AppUtils.logDebug("newInstance");
        if (instance != null)
            instance.stop();
        instance = new KeyExchangeManager();
        instance.step = 0;
        instance.worker = new Thread(instance);
        instance.worker.start();
        return instance;

    }

    /**
     * Returns the latest instance, or null if newInstance has never run; the instance may already
     * be stopped.
     */
    public static KeyExchangeManager getInstance() {
        return instance;
    }

    /**
     * Registers with the existing DeviceManager at construction, so replies can reach
     * notifySuccess even before run begins.
     */
    private KeyExchangeManager() {
        AppUtils.logDebug("Encryption");
        responseSignal = new ConditionVariable();
        messenger = DeviceManager.getExisting();
        messenger.addListener(this);
    }

    /**
     * Sends a get-version command tagged with the UpdateKey action so notifySuccess accepts the
     * reply, which is read as a key part in steps 1 and 3.
     */
    private void sendA6Packet() {
        ApduCommand apdu = ApduCommand.buildGetVersion();
        messenger.sendCommand(apdu.toBytes(), LabelMap.PaymentAction.UpdateKey.ordinal());
    }

    private void handleFirstResponse(ApduCommand apdu) {

        ByteStream istream = new ByteStream();
        istream.write(apdu.data);
        // Reply layout is a 2-byte status followed by the key part; status 0 with total length 19
        // gives a 16-byte part (19 - 3).
        short code = istream.readShort();
        AppUtils.logDebug("1");
        if (code == 0 && apdu.length == 19) {
            AppUtils.logDebug("2");
            firstKeyPart = istream.readBytes(apdu.length - 3);
            int copyCount;
            // Repeat the key part until all 24 bytes of the 3DES key are filled
            for (int i = 0; i < 24; i += copyCount) {
                AppUtils.logDebug("3");
                // Example: at i=0 it copies 16 bytes and at i=16 it copies 8, so the key is the
                // 16-byte part followed by its first 8 bytes again.
                copyCount = Math.min(firstKeyPart.length, 24 - i);
                System.arraycopy(firstKeyPart, 0, macKey, i, copyCount);
            }
            AppUtils.logDebug("4");
            step = 2;
        }
        AppUtils.logDebug("5");
        responseSignal.open();
    }


    /**
     * Sends a key part with command byte 1; the reply carries a 10-byte KSN and an encrypted key.
     */
    private void sendUpdateKeyRequest(byte[] keyData) {
        ApduCommand command = ApduCommand.buildRaw((byte) 1, keyData);
        messenger.sendCommand(command.toBytes(), LabelMap.PaymentAction.UpdateKey.ordinal());
    }

    private void handleEncryptionKey(ApduCommand apdu) {
        ByteStream istream = new ByteStream();
        istream.write(apdu.data);
        short code = istream.readShort();
        // Same status and length check as handleFirstResponse, but the 24-byte expansion goes into
        // encryptionKey, which encryptCbc uses.
        if (code == 0 && apdu.length == 19) {
            secondKeyPart = istream.readBytes(apdu.length - 3);
            int copyCount;
            for (int i = 0; i < 24; i += copyCount) {
                copyCount = Math.min(secondKeyPart.length, 24 - i);
                System.arraycopy(secondKeyPart, 0, encryptionKey, i, copyCount);
            }
            step = 4;
        }
        responseSignal.open();
    }

    private void handleMskResponse(ApduCommand apdu) {
        ByteStream istream = new ByteStream();
        istream.write(apdu.data);
        // Accepts only status 0 with a 28-byte data array (56 hex chars): 2 status bytes, a
        // 10-byte KSN, then the key bytes.
        if (istream.readShort() == 0 && AppUtils.bytesToHex(apdu.data).length() == 56) {
            mskKsn = istream.readBytes(10);
            mskKey = istream.readBytes(apdu.length - 13);
            step = 3;
        }
        responseSignal.open();
    }


    private void handleFinalKeys(ApduCommand apdu) {
        ByteStream istream = new ByteStream();
        istream.write(apdu.data);
        // Same check as handleMskResponse; on success every handler-set result string is formatted
        // here and the listener is removed, so later device replies no longer reach this instance.
        if (istream.readShort() == 0 && AppUtils.bytesToHex(apdu.data).length() == 56) {
            cskKsn = istream.readBytes(10);
            cskKey = istream.readBytes(apdu.length - 13);
            AppUtils.bytesToHex(firstKeyPart).toUpperCase();
            ksn4MskString = AppUtils.bytesToHex(mskKsn).toUpperCase();
            encryptedMskString = AppUtils.bytesToHex(mskKey).toUpperCase();
            cskString = AppUtils.bytesToHex(secondKeyPart).toUpperCase();
            ksn4CskString = AppUtils.bytesToHex(cskKsn).toUpperCase();
            encryptedCskString = AppUtils.bytesToHex(cskKey).toUpperCase();
            step = 5;
            messenger.removeListener(this);
            }
        responseSignal.open();
    }

    @Override
    public void notifyReply(int action, HashMap<String, String> map) {

    }

    /**
     * Ignores other actions, decodes the hex Content into an ApduCommand and dispatches on step;
     * steps 0 and 5 match no case, so stray or late replies are dropped.
     */
    @Override
    public void notifySuccess(int action, String s, HashMap<String, String> map) {
        if (action != LabelMap.PaymentAction.UpdateKey.ordinal()) {
            return;
        }

        String result = map.get("Content");
        byte[] bytes = AppUtils.hexToBytes(result);

        ApduCommand apdu = new ApduCommand(bytes);

        AppUtils.logDebug("step = " + step);
        switch (step) {
            case 1:
                handleFirstResponse(apdu);
                break;
            case 2:
                AppUtils.logDebug(AppUtils.bytesToHex(apdu.data));
                handleMskResponse(apdu);
                break;
            case 3:
                handleEncryptionKey(apdu);
                break;
            case 4:
                AppUtils.logDebug(AppUtils.bytesToHex(apdu.data));
                handleFinalKeys(apdu);
                break;
        }
    }

    @Override
    public void notifyFailure(int action, String s, HashMap<String, String> options) {

    }

    /**
     * Encrypts with encryptionKey in CBC mode built by hand from single-block ECB calls, starting
     * from an all-zero chaining block. Padding always adds 1 to 8 bytes, each equal to the pad
     * count. For example, 13 bytes gain three 0x03 bytes to reach 16, and 16 bytes gain a full
     * block of 0x08 to reach 24. Any failure is rethrown as IllegalStateException.
     */
    public byte[] encryptCbc(byte[] plainBytes) {
        byte[] cipherText = null;
        try {
            DESedeKeySpec keySpec = new DESedeKeySpec(encryptionKey);
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
            SecretKey key = keyfactory.generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte remainder = (byte) (plainBytes.length % 8);
            byte repeat;

            if (remainder == 0)
                repeat = 8;
            else
                repeat = (byte) (8 - remainder);

            byte[] plainBytes8Multiples = new byte[plainBytes.length + repeat];
            System.arraycopy(plainBytes, 0, plainBytes8Multiples, 0, plainBytes.length);
            Arrays.fill(plainBytes8Multiples, plainBytes.length, plainBytes8Multiples.length, repeat);
            byte[] tempResult = new byte[8];
            ByteStream outputStream = new ByteStream();
            // Each plaintext block is XORed into the previous ciphertext held in tempResult before
            // encryption; NoPadding keeps each doFinal output at exactly 8 bytes.
            for (int i = 0; i < plainBytes8Multiples.length; i += 8) {
                for (int j = 0; j < 8; ++j) {
                    tempResult[j] = (byte) (tempResult[j] ^ plainBytes8Multiples[i + j]);
                }
                System.arraycopy(cipher.doFinal(tempResult), 0, tempResult, 0, 8);
                outputStream.write(tempResult);
            }
            cipherText = outputStream.readBytes(outputStream.remaining());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cipherText;
    }
    /**
     * True only after handleFinalKeys has accepted the CSK reply; at that point it also logs each
     * result string that is set.
     */
    public boolean isComplete() {
        if(step==5)
        {
            if(encryptedCskString!=null)
                AppUtils.logDebug("ecskString = " + encryptedCskString);
            if(encryptedMskString!=null)
                AppUtils.logDebug("emskString = " + encryptedMskString);
            if(kcv4CskString!=null)
                AppUtils.logDebug("kcv4cskString = " + kcv4CskString);
            if(kcv4MskString!=null)
                AppUtils.logDebug("kcv4mskString = " + kcv4MskString);
            if(ksn4CskString!=null)
                AppUtils.logDebug("ksn4cskString = " + ksn4CskString);
            if(ksn4MskString!=null)
                AppUtils.logDebug("ksn4mskString = " + ksn4MskString);
        }
        return (step == 5);
    }

    /**
     * Detaches from the device and ends the worker; any exception is only logged, so callers never
     * see a failure.
     */
    public void stop() {
        try {
            messenger.removeListener(this);
            // ConditionVariable.block swallows the interrupt, so step 0 and the open signal end the worker's loops
            step = 0;
            responseSignal.open();
            if (worker != null)
                worker.interrupt();
        } catch (Exception e) {
            AppUtils.logDebug(e);
        }
    }

    @Override
    public void run() {
        try {
            // Each step resends its request every 5 seconds until the reply handler advances the step
            step = 1;
            // Each loop exits on interrupt and leads into the next loop only when the handler set
            // step to exactly the next value; step 0 from stop skips every remaining loop.
            while (step == 1) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                AppUtils.logDebug("sendA6Packet()" + step);
                sendA6Packet();
                AppUtils.logDebug("sendA6Packet()" + step);
                // Closing after the send resets the signal, so block waits for this step's reply
                // or 5000 ms.
                responseSignal.close();
                responseSignal.block(5000);
            }
            AppUtils.logDebug("1111");
            while (step == 2) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // The reply to this request is handled as the MSK reply.
                sendUpdateKeyRequest(firstKeyPart);
                responseSignal.close();
                responseSignal.block(5000);
            }
            while (step == 3) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // A second get-version request, whose reply becomes the second key part.
                sendA6Packet();
                responseSignal.close();
                responseSignal.block(5000);
            }
            while (step == 4) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // The reply is handled by handleFinalKeys, which sets step 5 and so ends this
                // loop.
                sendUpdateKeyRequest(secondKeyPart);
                responseSignal.close();
                responseSignal.block(5000);
            }
        } catch (Exception e) {
            AppUtils.logDebug(e);
        }
    }

    /**
     * Rewinds the stream and MACs its whole content with macKey, returning 16 uppercase hex
     * characters for the 8-byte MAC, or an empty string on any failure.
     */
    public String computeMacHex(ByteStream requestBody) {
        String str = "";
        try {
            requestBody.rewind();
            byte[] bytes = requestBody.readBytes(requestBody.size());
            AppUtils.logDebug("mac STR = " + new String(bytes));
            bytes = computeEcbMac(bytes);
            return AppUtils.bytesToHex(bytes).toUpperCase();
        } catch (Exception e) {
            AppUtils.logDebug(e);
        }
        return str;
    }

    /**
     * CBC-MAC with macKey: each 8-byte chunk is XORed into the running MAC, then encrypted. For
     * example, 20 bytes give chunks of 8, 8 and 4, the last one filled out with four zero bytes.
     * Empty input skips the loop and returns 8 zero bytes.
     */
    public byte[] computeEcbMac(byte[] plainBytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] mac;
        byte[] tempResult = new byte[8];
        mac = new byte[8];

        Cipher cipher;
        DESedeKeySpec keySpec = new DESedeKeySpec(macKey);

        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = keyfactory.generateSecret(keySpec);
        cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        for (int i = 0; i < plainBytes.length; ) {

            // Clearing first makes the short final chunk zero-padded.
            Arrays.fill(tempResult, (byte) 0);
            int copyCount;
            copyCount = Math.min(8, plainBytes.length - i);
            System.arraycopy(plainBytes, i, tempResult, 0, copyCount);
            i += copyCount;
            for (int j = 0; j < 8; ++j) {
                mac[j] = (byte) (mac[j] ^ tempResult[j]);
            }
            // Only the first block of the padded output is kept
            System.arraycopy(cipher.doFinal(mac), 0, mac, 0, 8);
        }

        return mac;
    }
}
