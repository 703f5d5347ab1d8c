/*
 * Runs one background polling thread that owns a single device connection (Bluetooth or USB) and
 * carries out request and reply exchanges with it one at a time. Public methods wrap each request
 * in a task object and add it to a queue. Every 100 ms the loop reads and checks at most one
 * incoming frame and hands it to the current task. It then sends that task's pending request or
 * takes the next queued task, and fails any task whose time window has passed. Each task builds
 * its first request bytes up front, and its handleResponse either finishes (true) or sets a
 * further request to send (false). Results reach listeners, held by weak reference, through three
 * methods for raw replies, successes and failures, each keyed by the task's request id, or -1 when
 * no task is active.
 */
package app.worker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import device.comm.data.buffer.PacketBuffer;
import device.comm.transport.Connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DeviceManager extends Thread {
    /**
     * Set once by getInstance; getExisting returns it as it stands, so it gives null before the
     * first getInstance call.
     */
    private static DeviceManager instance = null;
    /**
     * Row 0 holds one-byte codes that parseResponse tags as type "Response", row 1 two-byte codes
     * tagged as "Notify"; the entries are compared as hex text, ignoring case.
     */
    public final String[][] responseCodes = new String[][]{
            new String[]{"51", "52", "53", "54", "55", "42", "43", "44", "45", "46"},
            new String[]{"0000", "F000", "F001", "F002", "A000", "A001", "A002", "A003", "A004", "A005", "B000", "B001", "B002", "B003", "B004", "B005", "B006", "B007", "B008", "B009", "B00A", "B00B", "B00C", "B00D"}
    };
    /**
     * Row 0 is empty and parseTag does not read it; row 1 lists two-byte tags and row 2 three-byte
     * tags, and in the data each tag is followed by a one-byte length and that many value bytes.
     */
    public final String[][] notifyTags = new String[][]{
            new String[0],
            new String[]{"9F26", "DF28", "DF29", "DFE1", "DFE2"},
            new String[]{
                    "DFAE01", "DFAE02", "DFAE03", "DFAE04", "DFAE05", "DFAE06", "DFAE10", "DFAE11", "DFAE12", "DFAE57", "DFAE5A",
                    "DFBE01", "DFBE02", "DFBE03", "DFBE04", "DFBE05", "DFBE06", "DFBE07", "DFBE08", "DFBE09", "DFBE0A", "DFBE0B", "DFBE0C", "DFBE0D", "DFBE10", "DFBE11", "DFBE12", "DFBE13", "DFBE14", "DFBE1A", "DFBE1B", "DFBE21", "DFBE22", "DFBE23", "DFBE24", "DFBE25", "DFBE26", "DFBE27", "DFBE28", "DFBE29", "DFBE2A", "DFBE2B", "DFBE2C", "DFC101", "DFC179", "DFC201", "DFC279", "DFCF51"
            }
    };
    private Context context = null;
    private Connection connection = null;
    /**
     * keepRunning controls the loop in run, and no method in this class clears it; running is true
     * while run executes, and startThread checks it before calling start.
     */
    private boolean keepRunning = false;
    private boolean running = false;
    /**
     * Listeners are held weakly, so registering does not keep a callback alive; cleared entries
     * are removed whenever the list is walked.
     */
    private ArrayList<WeakReference<PacketCallback>> listeners = new ArrayList<>();
    /**
     * deviceTasks and commandQueue are first-in-first-out lists, locked on themselves while tasks
     * are added or removed.
     */
    private ArrayList<DeviceTask> deviceTasks = new ArrayList<>();
    /**
     * Filled by the public trigger, send and queue methods; sendNextPacket takes from the head
     * only when no task is current.
     */
    private ArrayList<DeviceTask> commandQueue = new ArrayList<>();
    /**
     * At most one task is in flight; while this is null, incoming frames go to notifyResult with
     * id -1 and the next poll may start a queued task.
     */
    private DeviceManager.DeviceTask currentTask = null;
    /**
     * Keeps bytes across reads, so a frame split over several reads is decoded once it is
     * complete.
     */
    private PacketBuffer readBuffer = new PacketBuffer();
    /**
     * Set by TriggerPaymentTask from the first content byte of its reply and read by CardReadTask
     * to choose its command; it holds 0 until a payment trigger has replied.
     */
    private int deviceType;
    /**
     * Set after a checksum or parse failure and cleared on the next checkTimeout pass.
     */
    private boolean needsReset = false;

    /**
     * Private, so instances come only from getInstance; a null context is rejected with a
     * RuntimeException.
     */
    private DeviceManager(Context context) {
        if (context == null) {
            throw new RuntimeException("context is null !");
        } else {
            this.context = context;
        }
    }

    /**
     * The first call creates the instance and starts its polling thread. Later calls must pass the
     * same Context object, compared by identity and not equals, or a RuntimeException is thrown;
     * for example, calling first with one Activity and later with another Context object throws.
     */
    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
            instance.startThread();
        } else if (instance.context != context) {
            throw new RuntimeException("duplicate create !");
        }

        return instance;
    }

    public static DeviceManager getExisting() {
        return instance;
    }

    /**
     * Fails the current task with "S001" once more than timeoutMillis has passed since its
     * startTime. startTime is reset on each send, so a multi-step task gets a new window for each
     * request. With the 50000 ms default, a task sent at t=0 fails on the first poll after
     * t=50000, but one that sends another chunk at t=40000 lasts until after t=90000.
     */
    private void checkTimeout() {
        if (this.currentTask != null) {
            long ms = System.currentTimeMillis();
            if (ms - this.currentTask.startTime > this.currentTask.timeoutMillis) {
                this.notifyStatus(this.currentTask.requestId, "S001", null);
                this.currentTask = null;
            }
        }

        if (this.needsReset) {
            this.needsReset = false;
        }

    }

    /**
     * Called each poll right after readPacket, so a request that handleResponse set in the same
     * pass goes out at once. takeRequest hands over the pending bytes and clears them, so each
     * request is sent once; a null or empty result means the task is waiting for a reply. With no
     * current task, the head of commandQueue becomes current and its request is sent straight
     * away.
     */
    private void sendNextPacket() {
        try {
            byte[] rawCommand;
            if (this.currentTask != null) {
                rawCommand = this.currentTask.takeRequest();
                // The window restarts only when bytes are actually sent, so a task waiting for a
                // reply does not extend its time.
                if (rawCommand != null && rawCommand.length > 0) {
                    this.currentTask.startTime = System.currentTimeMillis();
                    Log.d(this.getClass().getName(), String.format("packet onSend cmd=%s", ByteUtils.toHex(rawCommand)));
                    this.connection.send(rawCommand);
                }
            } else if (!this.commandQueue.isEmpty()) {
                // The isEmpty check runs outside the lock; the removal is inside it, so it does
                // not interleave with other threads adding tasks.
                synchronized (this.commandQueue) {
                    this.currentTask = this.commandQueue.remove(0);
                }
                this.currentTask.startTime = System.currentTimeMillis();
                rawCommand = this.currentTask.takeRequest();
                this.connection.send(rawCommand);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (this.currentTask != null) {
                this.notifyStatus(this.currentTask.requestId, "S002", null);
                this.currentTask = null;
            }
        }

    }

    /**
     * Delivers raw replies and progress updates to every live listener through notifyReply. A
     * cleared reference is removed in place and the index is not advanced, so the entry shifted
     * into that slot is still visited: with [A, cleared, B], A is called, the cleared entry is
     * removed, and B, now at index 1, is called next.
     */
    private void notifyResult(int taskId, HashMap<String, String> response) {
        if (!this.listeners.isEmpty()) {
            synchronized (this.listeners) {
                int i = 0;
                while (i < this.listeners.size()) {
                    PacketCallback callback = this.listeners.get(i).get();
                    if (callback == null) {
                        this.listeners.remove(i);
                    } else {
                        callback.notifyReply(taskId, response);
                        ++i;
                    }
                }
            }
        }
    }

    /**
     * Same walk as notifyResult but calls notifyFailure; the error paths use it with an "S" code
     * or with the device's own code.
     */
    private void notifyStatus(int taskId, String code, HashMap<String, String> response) {
        if (!this.listeners.isEmpty()) {
            synchronized (this.listeners) {
                int i = 0;
                while (i < this.listeners.size()) {
                    PacketCallback callback = this.listeners.get(i).get();
                    if (callback == null) {
                        this.listeners.remove(i);
                    } else {
                        callback.notifyFailure(taskId, code, response);
                        ++i;
                    }
                }
            }
        }

    }

    /**
     * When idle, moves the head of deviceTasks into currentTask and starts its timer without
     * sending; the request goes out on a later poll, when sendNextPacket finds the task current
     * and a connection is up.
     */
    private void dequeueTask() {
        if (this.currentTask == null && !this.deviceTasks.isEmpty()) {
            Log.d(DeviceManager.class.getName(), String.format("onTaskDevice get"));
            synchronized (this.deviceTasks) {
                this.currentTask = this.deviceTasks.remove(0);
            }

            this.currentTask.startTime = System.currentTimeMillis();
        }

    }

    /**
     * Same walk as notifyResult but calls notifySuccess; callers pass "0000" or the device's code.
     */
    private void broadcastStatus(int taskId, String code, HashMap<String, String> response) {
        if (!this.listeners.isEmpty()) {
            synchronized (this.listeners) {
                int i = 0;
                while (i < this.listeners.size()) {
                    PacketCallback callback = this.listeners.get(i).get();
                    if (callback == null) {
                        this.listeners.remove(i);
                    } else {
                        callback.notifySuccess(taskId, code, response);
                        ++i;
                    }
                }
            }
        }

    }

    // A one-byte response code is tried first, then a two-byte notify code.
    private void parseResponse(PacketBuffer buffer, HashMap<String, String> response) throws HardwareException {
        // For example, content starting 0x42 matches "42" in row 0 and gives Type "Response" and
        // Code "42". Content starting 0x00 0x00 gives "00", which is not in row 0, then "0000",
        // which is in row 1, so it gives Type "Notify".
        String hexData = ByteUtils.toHex(buffer.peek(1));

        int i;
        for (i = 0; i < this.responseCodes[0].length; ++i) {
            if (hexData.equalsIgnoreCase(this.responseCodes[0][i])) {
                response.put("Type", "Response");
                response.put("Code", hexData);
                // Dropping the consumed code bytes lets parseTag start at the first tag.
                buffer.skip(1);
                buffer.compact();
                return;
            }
        }

        hexData = ByteUtils.toHex(buffer.peek(2));

        for (i = 0; i < this.responseCodes[1].length; ++i) {
            if (hexData.equalsIgnoreCase(this.responseCodes[1][i])) {
                response.put("Type", "Notify");
                response.put("Code", hexData);
                buffer.skip(2);
                buffer.compact();
                return;
            }
        }

        Log.d(DeviceManager.class.getName(), String.format("Code Fail", ByteUtils.toHex(buffer.peekRemaining())));
        // An unmatched code makes the whole reply undecodable; the exception passes through
        // handleResponse to readPacket, which reports "S002" and drops the task.
        throw new HardwareException();
    }

    private void parseTag(PacketBuffer buffer, HashMap<String, String> response) {
        // one pass per tag-length-value entry, until an entry is not a known tag
        for (int before = -1; buffer.remaining() > 0 && buffer.remaining() != before; ) {
            // before holds the remaining count at the start of each pass, and the loop stops when
            // a pass consumes nothing. Example: with 9F 26 02 AB CD at the front, five bytes are
            // consumed and "9F26" maps to "ABCD"; if the next bytes match no tag, remaining does
            // not change and the loop ends.
            before = buffer.remaining();
            String tag = ByteUtils.toHex(buffer.peek(2));

            int i;
            int tagLength;
            byte[] tagData;
            for (i = 0; i < this.notifyTags[1].length; ++i) {
                if (tag.equalsIgnoreCase(this.notifyTags[1][i])) {
                    buffer.skip(2);
                    tagLength = buffer.readByte();
                    tagData = buffer.read(tagLength);
                    response.put(tag, ByteUtils.toHex(tagData));
                    buffer.compact();
                }
            }

            // The three-byte check runs in the same pass after any two-byte entry has been
            // consumed, so one pass can take one entry of each size.
            tag = ByteUtils.toHex(buffer.peek(3));

            for (i = 0; i < this.notifyTags[2].length; ++i) {
                if (tag.equalsIgnoreCase(this.notifyTags[2][i])) {
                    buffer.skip(3);
                    tagLength = buffer.readByte();
                    tagData = buffer.read(tagLength);
                    response.put(tag, ByteUtils.toHex(tagData));
                    buffer.compact();
                }
            }

            Log.d(DeviceManager.class.getName(), String.format("Tag Fail", ByteUtils.toHex(buffer.peekRemaining())));
        }
    }

    /**
     * XORs all content bytes and compares the result with the trailing byte; for example, 01 02 04
     * gives 07, so checksum 07 passes. data[0] is read unconditionally, so empty content throws
     * ArrayIndexOutOfBoundsException, which readPacket's general catch reports as "S002".
     */
    private boolean verifyChecksum(byte[] data, byte checksum) {
        byte sum = data[0];

        for (int i = 1; i < data.length; ++i) {
            sum ^= data[i];
        }

        return checksum == sum;
    }

    /**
     * Compares by identity, not equals, and removes cleared entries on the way. Both callers hold
     * the listeners lock, so the returned index is still valid for an immediate remove.
     */
    private int indexOfListener(PacketCallback listener) {
        int i = 0;
        while (i < this.listeners.size()) {
            PacketCallback callback = this.listeners.get(i).get();
            if (callback == null) {
                this.listeners.remove(i);
            } else if (callback == listener) {
                return i;
            } else {
                ++i;
            }
        }
        return -1;
    }

    /**
     * Replaces any existing connection, first with the transport TransportFactory builds for the
     * device, then by type with a Bluetooth or USB transport. For Bluetooth the adapter must be
     * present and enabled, else "S000", and the device must already be bonded, else "S003"; both
     * failures return before any connect attempt. For USB, the first attached device that
     * UsbTransport accepts is used, and if none is accepted the factory's transport is kept. The
     * outcome of connect is reported under taskId as "0000" or "S004". This runs on the caller's
     * thread, not the polling thread.
     */
    public void connect(Context context, DeviceInfo device, int taskId) {
        Log.d(this.getName(), String.format("connect"));
        if (device == null) {
            throw new RuntimeException("device is null !");
        } else {
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }

            this.connection = TransportFactory.createTransport(context, device);
            Log.d(this.getName(), String.format("device.mType %s", device.type.name()));
            // Types other than BT and USB keep the transport built by TransportFactory.
            switch (device.type) {
                case BT:
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (btAdapter != null && btAdapter.isEnabled()) {
                        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
                        if (!pairedDevices.contains(device.bluetoothDevice)) {
                            this.notifyStatus(taskId, "S003", null);
                            return;
                        }

                        if (device.bluetoothDevice != null) {
                            this.connection = new BluetoothTransport(device.bluetoothDevice);
                        }
                    } else {
                        this.notifyStatus(taskId, "S000", null);
                        return;
                    }
                    break;
                case USB:
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    Collection<UsbDevice> devices = deviceList.values();
                    Log.d(this.getName(), String.format("Device count %d", devices.size()));
                    Iterator<UsbDevice> iterator = devices.iterator();

                    while (iterator.hasNext()) {
                        UsbDevice usbDevice = iterator.next();
                        Log.d(this.getName(), String.format("usbDevice %s %s", usbDevice.getVendorId(), usbDevice.getProductId()));
                        if (UsbTransport.isSupportedDevice(usbDevice)) {
                            this.connection = new UsbTransport(context, usbDevice);
                            break;
                        }
                    }
            }

            if (this.connection.connect()) {
                this.broadcastStatus(taskId, "0000", null);
            } else {
                this.notifyStatus(taskId, "S004", null);
            }
        }
    }

    /**
     * With no connection, the poll loop skips reading and sending, and the methods that check the
     * connection report "S005" until connect is called again. Queued tasks stay queued, and a
     * current task is not failed here; checkTimeout fails it with "S001" once its window passes.
     */
    public void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }

    }

    /**
     * Adding a listener that is already registered does nothing, so each listener gets each
     * notification once.
     */
    public void addListener(PacketCallback listener) {
        synchronized (this.listeners) {
            if (this.indexOfListener(listener) == -1) {
                this.listeners.add(new WeakReference<>(listener));
            }

        }
    }

    /**
     * A listener that is not registered is ignored.
     */
    public void removeListener(PacketCallback listener) {
        synchronized (this.listeners) {
            int index = this.indexOfListener(listener);
            if (index != -1) {
                this.listeners.remove(index);
            }

        }
    }

    public boolean isConnected() {
        return this.connection != null ? this.connection.isConnected() : false;
    }

    // Frame layout: 2-byte length, content, 1-byte XOR checksum of the content.
    protected void readPacket() {
        // Reads whatever the transport has into readBuffer and decodes at most one frame per call;
        // an incomplete frame stays in the buffer for later polls. The length counts content plus
        // checksum. Example: if the first two bytes give length 4 and are followed by 01 02 04 07,
        // six bytes are needed, the content is 01 02 04 and the checksum is 07.
        int requestId = -1;

        try {
            this.connection.read(this.readBuffer);
            if (this.readBuffer.available() > 2) {
                short dataLength = this.readBuffer.peekShort();
                Log.d(this.getClass().getName(), String.format("packet  onRead length=%d", dataLength));
                if (this.readBuffer.available() >= dataLength + 2) {
                    // src keeps the whole frame, including header and checksum, and is passed on
                    // as hex under "src".
                    byte[] src = this.readBuffer.peek(dataLength + 2);
                    this.readBuffer.skip(2);
                    byte[] content = this.readBuffer.read(dataLength - 1);
                    byte checksum = this.readBuffer.readByte();
                    // Discards the consumed frame so that the next one starts at the front of the
                    // buffer.
                    this.readBuffer.compact();
                    HashMap<String, String> response;

                    if (this.verifyChecksum(content, checksum)) {
                        // 6-byte frames starting with 'F' are not passed on
                        if (content.length != 6 || content[0] != 70) {
                            response = new HashMap<>();
                            response.put("src", ByteUtils.toHex(src));
                            response.put("Content", ByteUtils.toHex(content));
                            Log.d(this.getClass().getName(), String.format("packet onRead content=%s", ByteUtils.toHex(content)));
                            // With no current task the frame is unsolicited and goes to
                            // notifyResult with id -1. Otherwise the task decides, and only a true
                            // return clears currentTask so the next queued task can start.
                            if (this.currentTask == null) {
                                this.notifyResult(-1, response);
                            } else if (this.currentTask.handleResponse(response)) {
                                this.currentTask = null;
                            }
                        }
                    } else {
                        // A checksum mismatch fails the current task with "S006". The bad frame
                        // has already been consumed, so decoding resumes with the bytes after it.
                        requestId = this.currentTask == null ? -1 : this.currentTask.requestId;
                        this.notifyStatus(requestId, "S006", null);
                        this.currentTask = null;
                        this.needsReset = true;
                    }
                }
            }
        } catch (HardwareException e) {
            e.printStackTrace();
            requestId = this.currentTask != null ? this.currentTask.requestId : -1;
            this.notifyStatus(requestId, "S002", null);
            this.currentTask = null;
            this.needsReset = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (this.currentTask != null) {
                this.notifyStatus(this.currentTask.requestId, "S002", null);
                this.currentTask = null;
            }
        }

    }

    /**
     * Polls every 100 ms while keepRunning is set. Reading and sending run only while connected,
     * but dequeueTask and checkTimeout run on every pass, so a current task can still fail with
     * "S001" while disconnected. Exceptions are caught on each pass, so one failure does not end
     * the thread.
     */
    @Override
    public void run() {
        this.running = true;

        while (this.keepRunning) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                if (this.connection != null && this.connection.isConnected()) {
                    this.readPacket();
                    this.sendNextPacket();
                }

                this.dequeueTask();
                this.checkTimeout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.running = false;
    }

    /**
     * A Thread can be started only once; the running flag keeps start from being called again
     * while run is active.
     */
    private void startThread() {
        this.keepRunning = true;
        if (!this.running) {
            this.start();
        }

    }

    /**
     * Checks the input and queues a task; the request bytes are built in the TriggerPaymentTask
     * constructor and sent by the polling thread. A live connection is required, else "S005", and
     * so are a non-empty merchant name and a card number of at least four characters, else "S008".
     * Example: card "1234567890" with a timestamp at minute 05, second 09 gives atc "7890" +
     * "0509" = "78900509".
     */
    public void triggerPayment(int amount, boolean keyin, DeviceManager.PaymentType paymentType, long timestamp, String merchantName, String cardNumber, int requestId, boolean onlyPrepay) {
        Log.d(DeviceManager.class.getName(), String.format("triggerPayment %d %s %s %d", amount, merchantName, cardNumber, requestId));
        String errorCode;

        BluetoothAdapter.getDefaultAdapter();
        if (this.connection != null && this.connection.isConnected()) {
            if (merchantName != null && merchantName.length() != 0 && cardNumber != null && cardNumber.length() >= 4) {
                SimpleDateFormat formatter = new SimpleDateFormat("mmss");
                String date = formatter.format(timestamp);
                String atc = cardNumber.substring(cardNumber.length() - 4) + date;

                // the padded copy is built but not used
                if (merchantName.length() < 30) {
                    StringBuffer mTerminalNameBuffer = new StringBuffer();
                    mTerminalNameBuffer.append(merchantName);

                    for (int i = mTerminalNameBuffer.length(); i <= 30; ++i) {
                        mTerminalNameBuffer.append(' ');
                    }
                }

                // A 35-character name is cut to its first 30 characters; shorter names pass
                // unchanged.
                String bufferedTerminalName = merchantName.length() > 30 ? merchantName.substring(0, 30) : merchantName;

                synchronized (this.commandQueue) {
                    this.commandQueue.add(new DeviceManager.TriggerPaymentTask(requestId, amount, keyin, paymentType, timestamp, bufferedTerminalName, cardNumber, atc, onlyPrepay));
                }

                return;
            }

            errorCode = "S008";
        } else {
            errorCode = "S005";
        }

        this.notifyStatus(requestId, errorCode, null);
    }

    /**
     * Queues a DeviceInfoTask, whose request comes from buildAbort and whose reply is decoded as
     * device details. A live connection is required, else "S005".
     */
    public void continuePayment(int requestId) {
        BluetoothAdapter.getDefaultAdapter();
        if (this.connection != null && this.connection.isConnected()) {
            synchronized (this.commandQueue) {
                this.commandQueue.add(new DeviceManager.DeviceInfoTask(requestId));
            }
        } else {
            this.notifyStatus(requestId, "S005", null);
        }
    }

    /**
     * Queues the bytes as given, with no framing added here; the task ends on the first reply and
     * reports it as "0000".
     */
    public void sendCommand(byte[] command, int requestId) {
        if (this.connection != null && this.connection.isConnected()) {
            synchronized (this.commandQueue) {
                this.commandQueue.add(new DeviceManager.SendCommandTask(requestId, command));
            }
        } else {
            this.notifyStatus(requestId, "S005", null);
        }
    }

    /**
     * CardReadTask chooses its command from deviceType when it is built here, so a payment trigger
     * must have replied first. With deviceType 0 or any value outside 81 to 84, the constructor
     * throws RuntimeException on the caller's thread.
     */
    public void sendPayload(byte[] payload, boolean onlyReadPlainNumber, int requestId) {
        BluetoothAdapter.getDefaultAdapter();
        if (this.connection != null && this.connection.isConnected()) {
            synchronized (this.commandQueue) {
                this.commandQueue.add(new DeviceManager.CardReadTask(requestId, payload, onlyReadPlainNumber));
            }
        } else {
            this.notifyStatus(requestId, "S005", null);
        }
    }

    // Pending payment triggers are dropped before the poll is queued.
    public void queueGetDevices(int requestId) {
        // Removing at i without advancing keeps the index on the shifted element, so consecutive
        // triggers are all removed: [Trigger, Trigger, Send] becomes [Send] and the poll is
        // appended after it. A trigger that is already current is dropped as well, with no
        // notification to listeners.
        int i = 0;

        synchronized (this.commandQueue) {
            while (true) {
                if (i >= this.commandQueue.size()) {
                    if (this.currentTask instanceof DeviceManager.TriggerPaymentTask) {
                        this.currentTask = null;
                    }

                    this.commandQueue.add(new DeviceManager.GetDevicesTask(requestId));
                    break;
                }

                if (!(this.commandQueue.get(i) instanceof DeviceManager.TriggerPaymentTask)) {
                    ++i;
                } else {
                    this.commandQueue.remove(i);
                }
            }
        }

    }

    /**
     * Queued without a connection check; FileTransferTask sends the file name first and then the
     * bytes in chunks.
     */
    public void queueConfigXml(int requestId, byte[] configBytes) {
        synchronized (this.commandQueue) {
            this.commandQueue.add(new DeviceManager.FileTransferTask(requestId, "tms_config.xml", configBytes));
        }
    }

    /**
     * Reads the whole file into memory, sized from available(), and queues it as "update.zip". A
     * missing file, a read shorter than that size, or any exception is reported as "S008".
     * Example: a 20000-byte file that is read in full becomes a three-chunk transfer.
     */
    public void queueUpdateFile(int requestId, File updateFile) {
        boolean queued = false;
        synchronized (this.commandQueue) {

            try {
                if (updateFile.exists()) {
                    try (FileInputStream fis = new FileInputStream(updateFile)) {
                        int length = fis.available();
                        byte[] updateZipBytes = new byte[length];
                        int readSize = fis.read(updateZipBytes);
                        if (readSize == length) {
                            // queueUpdateZip takes the commandQueue lock again; Java monitors are
                            // reentrant, so this thread does not block on its own lock.
                            this.queueUpdateZip(requestId, updateZipBytes);
                            queued = true;
                        }
                    }
                }
            } catch (Exception e) {
                // reported as "S008" below
            } finally {
                if (!queued) {
                    this.notifyStatus(requestId, "S008", null);
                }

            }
        }

    }

    public void queueUpdateZip(int requestId, byte[] updateZipBytes) {
        synchronized (this.commandQueue) {
            this.commandQueue.add(new DeviceManager.FileTransferTask(requestId, "update.zip", updateZipBytes));
        }
    }

    /**
     * Base of all queued work. request holds the next bytes to send and is consumed by
     * takeRequest, and handlers set it again to continue a multi-step exchange. The timeout
     * defaults to 50000 ms, and requestId stays -1 until a subclass sets it.
     */
    private abstract class DeviceTask {
        protected int requestId;
        protected long timeoutMillis;
        protected long startTime;
        protected byte[] request;

        private DeviceTask() {
            this.requestId = -1;
            this.timeoutMillis = 50000L;
            this.startTime = 0L;
            this.request = null;
        }

        /**
         * Returns true when the task is finished, and readPacket then clears currentTask; false
         * keeps the task current so sendNextPacket can send any new request. A HardwareException
         * ends the task with "S002".
         */
        public abstract boolean handleResponse(HashMap<String, String> response) throws HardwareException;

        public byte[] takeRequest() {
            byte[] data = this.request;
            this.request = null;
            return data;
        }
    }

    /**
     * The first request carries the file name. The reply to it sends the first chunk and moves
     * step 1 to 2, and later replies send further chunks until all data is out, which sets step 3.
     * The next reply sends a status query (step 4), and the reply to that is reported as "0000"
     * and ends the task. Empty data sends one empty chunk and goes straight to step 3.
     */
    public class FileTransferTask extends DeviceManager.DeviceTask {
        int step;
        private short sequence;
        private int offset;
        private byte[] fileData;

        public FileTransferTask(int requestId, String fileName, byte[] data) {
            super();
            this.step = 1;
            this.sequence = 0;
            this.offset = 0;
            this.requestId = requestId;
            this.fileData = data;
            this.request = ApduCommand.buildStringCommand(fileName).toBytes();
        }

        private void sendNextChunk() {
            // Chunks are at most 8192 bytes. For 20000 bytes the chunks are 8192, 8192 and 3616,
            // offset goes 8192, 16384, 24576, progress reads 40, 81, 100, and the chunks carry
            // sequence 0, 32 and 64. sequence is a short and += narrows silently, so the 1025th
            // chunk carries -32768.
            int chunkSize = Math.min(this.fileData.length - this.offset, 8192);
            byte[] chunkData = new byte[chunkSize];
            System.arraycopy(this.fileData, this.offset, chunkData, 0, chunkSize);
            this.request = ApduCommand.buildShortData(this.sequence, chunkData).toBytes();
            this.offset += 8192;
            this.sequence += 32;
            int progress = this.offset >= this.fileData.length ? 100 : this.offset * 100 / this.fileData.length;
            HashMap<String, String> response = new HashMap<>();
            response.put("progress", String.valueOf(progress));
            // Progress reaches listeners through notifyResult before the chunk itself is sent,
            // later in the same poll.
            DeviceManager.this.notifyResult(this.requestId, response);
        }

        @Override
        public boolean handleResponse(HashMap<String, String> response) {
            if (this.step == 1) {
                this.step = 2;
                this.sendNextChunk();
                if (this.offset >= this.fileData.length) {
                    this.step = 3;
                }
                return false;
            } else if (this.step == 2) {
                this.sendNextChunk();
                if (this.offset >= this.fileData.length) {
                    this.step = 3;
                }

                return false;
            } else if (this.step == 3) {
                this.request = ApduCommand.buildStatusQuery().toBytes();
                this.step = 4;
                return false;
            } else {
                DeviceManager.this.broadcastStatus(this.requestId, "0000", response);
                return true;
            }
        }
    }

    /**
     * Chooses a command by deviceType: 81, 83 and 84 each use one builder, and 82 embeds the
     * payload when it is non-empty. The reply's code and tags are decoded. Codes "42", "44" and
     * "0000" are reported as "0000" success, and any other code as a failure carrying that code.
     * Any reply that decodes ends the task; for example, content starting 0x44 gives code "44" and
     * a success.
     */
    public class CardReadTask extends DeviceManager.DeviceTask {
        public CardReadTask(int requestId, byte[] payload, boolean onlyReadPlainNumber) {
            super();
            ApduCommand command = null;
            this.requestId = requestId;

            switch (DeviceManager.this.deviceType) {
                case 81:
                    command = ApduCommand.buildSetting70(onlyReadPlainNumber);
                    break;
                case 82:
                    if (payload != null && payload.length != 0) {
                        command = ApduCommand.buildSwitchWithData(onlyReadPlainNumber, payload);
                    } else {
                        command = ApduCommand.buildSwitch(onlyReadPlainNumber);
                    }
                    break;
                case 83:
                    command = ApduCommand.buildSetting6C(onlyReadPlainNumber);
                    break;
                case 84:
                    command = ApduCommand.buildSetting6D(onlyReadPlainNumber);
                    break;
                default:
                    Log.d(DeviceManager.CardReadTask.class.getName(), String.format("type error ! %d", DeviceManager.this.deviceType));
            }

            if (command == null) {
                throw new RuntimeException("type error !");
            } else {
                this.request = command.toBytes();
            }
        }

        @Override
        public boolean handleResponse(HashMap<String, String> response) throws HardwareException {
            byte[] content = ByteUtils.hexToBytes(response.get("Content"));
            PacketBuffer buffer = new PacketBuffer();
            buffer.write(content);
            DeviceManager.this.parseResponse(buffer, response);
            DeviceManager.this.parseTag(buffer, response);
            String code = response.get("Code");
            if (!code.equalsIgnoreCase("42") && !code.equalsIgnoreCase("44") && !code.equalsIgnoreCase("0000")) {
                DeviceManager.this.notifyStatus(this.requestId, code, response);
            } else {
                DeviceManager.this.broadcastStatus(this.requestId, "0000", response);
            }

            return true;
        }
    }

    /**
     * Maps one to one onto ApduCommand.PaymentType in TriggerPaymentTask, with Sale to Payment and
     * SaleNoNFC to PaymentNoNFC.
     */
    public enum PaymentType {
        ReadCard,
        Sale,
        SaleNoNFC,
        Cup,
        HappyGo,
        HappyGoInfo;
    }

    /**
     * Cup passes no merchant name, card number or atc; every other type passes all three. On
     * reply, the first content byte is stored as deviceType, which later selects the CardReadTask
     * command, and the decoded tags are reported as success. Example: content starting 0x52 sets
     * deviceType to 82.
     */
    public class TriggerPaymentTask extends DeviceManager.DeviceTask {
        private DeviceManager.PaymentType paymentType;

        public TriggerPaymentTask(int requestId, int amount, boolean onlyReadPlainNumber, DeviceManager.PaymentType type, long timestamp, String merchantName, String cardNumber, String atc, boolean onlyPrepay) {
            super();
            ApduCommand command = null;
            this.requestId = requestId;
            this.paymentType = type;
            switch (type) {
                case Cup:
                    command = ApduCommand.buildPayment((long) amount, ApduCommand.PaymentType.Cup, timestamp, null, null, null, onlyPrepay);
                    break;
                case HappyGo:
                    command = ApduCommand.buildPayment((long) amount, ApduCommand.PaymentType.HappyGo, timestamp, merchantName, cardNumber, atc, onlyPrepay);
                    break;
                case HappyGoInfo:
                    command = ApduCommand.buildPayment((long) amount, ApduCommand.PaymentType.HappyGoInfo, timestamp, merchantName, cardNumber, atc, onlyPrepay);
                    break;
                case ReadCard:
                    command = ApduCommand.buildPayment((long) amount, ApduCommand.PaymentType.ReadCard, timestamp, merchantName, cardNumber, atc, onlyPrepay);
                    break;
                case Sale:
                    command = ApduCommand.buildPayment((long) amount, ApduCommand.PaymentType.Payment, timestamp, merchantName, cardNumber, atc, onlyPrepay);
                    break;
                case SaleNoNFC:
                    command = ApduCommand.buildPayment((long) amount, ApduCommand.PaymentType.PaymentNoNFC, timestamp, merchantName, cardNumber, atc, onlyPrepay);
            }

            if (command == null) {
                throw new RuntimeException("type error !");
            } else {
                this.request = command.toBytes();
            }
        }

        @Override
        public boolean handleResponse(HashMap<String, String> response) throws HardwareException {
            byte[] content = ByteUtils.hexToBytes(response.get("Content"));
            PacketBuffer buffer = new PacketBuffer();
            buffer.write(content);
            DeviceManager.this.parseResponse(buffer, response);
            DeviceManager.this.parseTag(buffer, response);
            DeviceManager.this.deviceType = content[0];
            DeviceManager.this.broadcastStatus(this.requestId, "0000", response);
            return true;
        }
    }

    /**
     * On code "0000", fixed-width fields are read after the two code bytes: an 8-byte vendor id, a
     * 16-byte product id, a 16-byte serial number, 8-byte hardware and software versions, then one
     * byte each for state and battery level, 60 content bytes in all. The strings use the platform
     * default charset. Any exception while reading them is reported as "S002", and any other code
     * is passed on as a failure.
     */
    public class DeviceInfoTask extends DeviceManager.DeviceTask {
        public DeviceInfoTask(int requestId) {
            super();
            this.requestId = requestId;
            this.request = ApduCommand.buildAbort().toBytes();
        }

        @Override
        public boolean handleResponse(HashMap<String, String> response) throws HardwareException {
            byte[] content = ByteUtils.hexToBytes(response.get("Content"));
            PacketBuffer buffer = new PacketBuffer();
            buffer.write(content);
            DeviceManager.this.parseResponse(buffer, response);
            String code = response.get("Code");
            if (code.equals("0000")) {
                try {
                    PacketBuffer buffer2 = new PacketBuffer();
                    buffer2.write(content);
                    buffer2.skip(2);
                    String vendorId = new String(buffer2.read(8));
                    String productId = new String(buffer2.read(16));
                    String serialNumber = new String(buffer2.read(16));
                    String hwVersion = new String(buffer2.read(8));
                    String swVersion = new String(buffer2.read(8));
                    String deviceState = String.valueOf(buffer2.readByte());
                    String batteryLevel = String.valueOf(buffer2.readByte());
                    response.put("VendorId", vendorId);
                    response.put("ProductId", productId);
                    response.put("SerialNumber", serialNumber);
                    response.put("HwVersion", hwVersion);
                    response.put("SwVersion", swVersion);
                    response.put("DeviceState", deviceState);
                    response.put("BatteryLevel", batteryLevel);
                    DeviceManager.this.broadcastStatus(this.requestId, code, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    DeviceManager.this.notifyStatus(this.requestId, "S002", response);
                }
            } else {
                DeviceManager.this.notifyStatus(this.requestId, code, response);
            }

            return true;
        }
    }

    /**
     * Sends a poll request and reports the first reply as success without decoding it, so the map
     * holds only "src" and "Content".
     */
    public class GetDevicesTask extends DeviceManager.DeviceTask {
        public GetDevicesTask(int requestId) {
            super();
            this.requestId = requestId;
            this.request = ApduCommand.buildPoll().toBytes();
        }

        @Override
        public boolean handleResponse(HashMap<String, String> response) {
            DeviceManager.this.broadcastStatus(this.requestId, "0000", response);
            return true;
        }
    }

    /**
     * No decoding is done, so listeners get the reply's "src" and "Content" as hex and must
     * interpret them themselves.
     */
    public class SendCommandTask extends DeviceManager.DeviceTask {
        public SendCommandTask(int requestId, byte[] payload) {
            super();
            this.requestId = requestId;
            this.request = payload;
        }

        @Override
        public boolean handleResponse(HashMap<String, String> response) {
            DeviceManager.this.broadcastStatus(this.requestId, "0000", response);
            return true;
        }
    }

    public enum TaskType {
        GetDevices,
        SendCommand,
        TriggerPayment,
        ContinuePayment;
    }
}
