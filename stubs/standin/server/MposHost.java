// Stand-in for the payment host behind the mPOS web service: devices, activation codes, passwords,
// tokens, login records, transactions, batches, QR payments, HappyGo points, awards and merchant
// parameters. Each reply is computed from the request (see PaymentServer) and this state.
package standin.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MposHost {

    /** One request as the server read it: clear fields, operation, decrypted fields, MAC result. */
    public static class Request {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, String> operation = new HashMap<>();
        public final Map<String, String> encrypted = new HashMap<>();
        public String searchType = "";
        public boolean macValid;
        public String remoteIp = "";

        public String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        public String secret(String name) {
            String v = encrypted.get(name);
            return v == null ? "" : v;
        }
    }

    public static class Device {
        public String readerSn, terminalId, password, activeCode, tmsResult = "", pushToken = "", appVersion = "";
    }

    public static class Txn {
        public String id, readerSn, terminalId, code, type, cardType = "", maskPan = "", approval = "", rrn = "",
                inv = "", dateTime, status = "N", oriId = "", remark = "", fegType = "", fegTerm = "", fegCard = "",
                qrCode = "", signImage = "", voidSignImage = "";
        public int amount, tip, refundBalance, mode, period, downPayment, installment, redeemPoints, pointBalance,
                fegPoint, fegBalance, batchNo;
        public boolean reversed, voided, settled, qrPaid, fegOnly, signRequired;
    }

    public static class Award {
        public String card, title, content, barcode1, barcode2 = "", date;
        public boolean redeemed;
    }

    static class Redemption {
        Award award;
        String readerSn, terminalId;
        int batchNo;
        boolean voided;
    }

    static class Batch {
        String terminalId, dateTime;
        int batchNo;
    }

    public String merchantNo = "000100012345", merchantName = "Stand-in Store", mccCode = "5999",
            managerPassword = "13572468", supCardType = "VMJC";
    public final Map<String, String> activationCodes = new LinkedHashMap<>();   // code -> terminal
    public final Map<String, Device> devices = new LinkedHashMap<>();          // readerSn -> device
    public final Map<String, String> tokens = new HashMap<>();                 // token -> readerSn
    public final List<String[]> loginRecords = new ArrayList<>();              // readerSn, time, ip, result
    public final Map<String, Txn> txns = new LinkedHashMap<>();
    public final Map<String, Integer> hgPoints = new HashMap<>();              // masked HG card -> points
    public final Map<String, Integer> bankPoints = new HashMap<>();            // masked card -> bonus points
    public final List<Award> awards = new ArrayList<>();
    public final List<String[]> resends = new ArrayList<>();                   // txn id, mobile, email
    final List<Redemption> redemptions = new ArrayList<>();
    final List<Batch> closedBatches = new ArrayList<>();
    final Map<String, Integer> openBatch = new HashMap<>();                    // terminal -> batch no
    final Map<String, String> pendingVoid = new HashMap<>();                   // request id -> original id
    final Map<String, String[]> pendingRefund = new HashMap<>();               // request id -> original id, amount
    public final List<String[]> parameters = new ArrayList<>();                     // Index, Type, Name, value
    int tmsVersion = 1;
    String firmwareVersion, firmwareName;
    byte[] firmwareZip;
    boolean firmwareMandatory;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private int seq = 0;

    public MposHost(String base) {
        this.base = base;
        activationCodes.put("20240001", "13990001");
        activationCodes.put("20240002", "13990002");
        // 01 card host: [0] sale+UnionPay [2] settle [3] refund [7] installment [8] bonus
        setParameter("01", "HostDef", "TRANSACTION_FUNCTION", "YYYYYYYYYYYY");
        setParameter("01", "HostDef", "TIP_FUNCTION", "Y");
        setParameter("01", "HostDef", "TIP_PERCENT", "30");
        setParameter("01", "HostDef", "FOURDBC_FUNCTION", "Y");
        // 03 HappyGo host: points menu flags, refund admin password
        setParameter("03", "HostDef", "TRANSACTION_FUNCTION", "YYYYYYY");
        setParameter("03", "HostDef", "HOST_ENABLE", "Y");
        setParameter("03", "HostDef", "REFUND_PASSWORD", "1234");
        // 05 coupon host: [0] coupon menu [1] barcode redeem [2] card redeem [3] void redeem
        setParameter("05", "HostDef", "TRANSACTION_FUNCTION", "YYYY");
        tmsVersion = 1;
        hgPoints.put(mask("9900000012345678"), 1000);
    }

    // ---- seeding and the payer's side ----

    /** A device already activated, with its login password. */
    public synchronized void addDevice(String readerSn, String terminalId, String password) {
        Device d = new Device();
        d.readerSn = readerSn;
        d.terminalId = terminalId;
        d.password = password;
        devices.put(readerSn, d);
    }

    /** A card sale the device made earlier, authorised and confirmed, in its terminal's open batch. */
    public synchronized Txn addSale(String readerSn, int amount, String pan) {
        Txn t = new Txn();
        t.id = newId(20);
        t.code = "TXN_AUTH_U020";
        t.type = "一般交易";
        t.readerSn = readerSn;
        t.terminalId = devices.get(readerSn).terminalId;
        t.amount = t.refundBalance = amount;
        t.maskPan = mask(pan);
        t.cardType = cardType(t.maskPan);
        t.dateTime = now();
        t.approval = String.format("%06d", random.nextInt(1000000));
        t.rrn = t.dateTime.substring(2, 8) + String.format("%06d", ++seq);
        t.inv = String.format("%06d", seq + 1);
        t.batchNo = batchOf(t.terminalId);
        t.qrCode = base + "Receipt?TransactionID=" + t.id;
        t.status = "Y";
        txns.put(t.id, t);
        return t;
    }

    /** Sets one merchant parameter; any change is a new TMS and parameter version. */
    public synchronized void setParameter(String index, String type, String name, String value) {
        parameters.removeIf(p -> p[0].equals(index) && p[1].equals(type) && p[2].equals(name));
        parameters.add(new String[]{index, type, name, value});
        tmsVersion++;
    }

    /** Publishes reader firmware; a login from a reader with another version gets its download link. */
    public synchronized void publishFirmware(String version, boolean mandatory) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(version.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("firmware.bin")); // the image: 160 KB, 20 chunks to the reader
                byte[] image = new byte[160000];
                random.nextBytes(image);
                zip.write(image);
                zip.closeEntry();
            }
            firmwareZip = bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        firmwareVersion = version;
        firmwareName = "FW_" + version + ".zip";
        firmwareMandatory = mandatory;
    }

    public synchronized void addAward(String cardNo, String title, String content, String barcode) {
        Award a = new Award();
        a.card = mask(cardNo);
        a.title = title;
        a.content = content;
        a.barcode1 = barcode;
        a.date = now().substring(0, 8);
        awards.add(a);
    }

    /** The customer pays a QR payment (what the payer's wallet does after scanning the code). */
    public synchronized boolean payQr(String transactionId) {
        Txn t = transactionId == null ? null : txns.get(transactionId);
        if (t == null || !"OP_QRTXN_U030".equals(t.code) || t.reversed)
            return false;
        t.qrPaid = true;
        return true;
    }

    public synchronized boolean isQrPaid(String readerSn, String transactionId) {
        Txn t = transactionId == null ? null : txns.get(transactionId);
        return t != null && t.qrPaid && t.readerSn.equals(readerSn);
    }

    public synchronized byte[] firmwareFile(String name) {
        return name.equals(firmwareName) ? firmwareZip : null;
    }

    public String legalNoticeHtml() {
        return "<html><head><meta charset=\"utf-8\"><title>Legal notice</title></head><body><h1>"
                + esc(merchantName) + "</h1><p>Payments are processed by the acquiring host under the merchant"
                + " agreement. Card data are read and encrypted by the card reader.</p></body></html>";
    }

    public synchronized String receiptHtml(String id) {
        Txn t = id == null ? null : txns.get(id);
        if (t == null)
            return null;
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><pre>");
        for (String line : slipLines(t, t.type))
            sb.append(esc(line)).append('\n');
        return sb.append("</pre></body></html>").toString();
    }

    // ---- sendReceive ----

    public synchronized String answer(Request r) {
        Reply out = new Reply(r);
        String code = r.get("TransactionCode");
        if (!r.macValid)
            return out.fail("815", "MAC驗證錯誤").xml();
        Device dev = devices.get(r.get("ReaderSN"));
        boolean open = code.equals("OP_REG_U080") || code.equals("OP_LOGIN_U080")
                || code.equals("OP_RESETPIN_U020") || code.equals("OP_SERVICE_U020");
        if (!open && (dev == null || !r.get("ReaderSN").equals(tokens.get(r.get("TokenID")))))
            return out.fail("822", "連線逾時，請重新登入").xml();
        switch (code) {
            case "OP_REG_U080": register(r, out); break;
            case "OP_LOGIN_U080": login(r, dev, out); break;
            case "OP_TMS_U080": dev.tmsResult = r.get("TMSResult"); break;
            case "OP_RESETPIN_U020": resetPin(r, dev, out); break;
            case "OP_SERVICE_U020": rebind(r, out); break;
            case "TXN_AUTH_U020": case "SP_AUTH_U020": case "TXN_FEG_U020":
            case "FEG_REFREWARD_U020": case "FEG_REFREDEEM_U020": authorize(r, dev, out); break;
            case "TXN_AUTH_U021": case "SP_AUTH_U021": confirm(r, out); break;
            case "TXN_AUTH_U022": tip(r, out); break;
            case "TXN_REV_U040": reverse(r, out); break;
            case "OP_QRTXN_U030": qrCreate(r, dev, out); break;
            case "OP_QRTXN_U031": qrResult(r, out); break;
            case "OP_FIND_U026": listTxn(r, dev, out); break;
            case "OP_FIND_U027": findTxn(r, dev, out); break;
            case "TXN_VOID_U020": voidStart(r, dev, out); break;
            case "TXN_VOID_U021": voidConfirm(r, out); break;
            case "TXN_REFUND_U020": refundStart(r, dev, out); break;
            case "TXN_REFUND_U021": refundConfirm(r, out); break;
            case "OP_RESEND_U080": resend(r, dev, out); break;
            case "OP_FIND_U028": listBatch(r, dev, out); break;
            case "OP_FIND_U029": findBatch(r, dev, out); break;
            case "TXN_CLOSE_U050": close(dev, out); break;
            case "FEG_INQUIRY_U080": pointQuery(r, out); break;
            case "OP_FIND_U025": listAwards(r, out); break;
            case "LOY_REDEEM_U020": redeem(r, dev, out); break;
            case "LOY_VOIDREDEEM_U020": voidRedeem(r, out); break;
            default: out.fail("896", "不支援的交易");
        }
        return out.xml();
    }

    private void register(Request r, Reply out) {
        String terminal = activationCodes.get(r.secret("ActiveCode"));
        Device owner = null;
        for (Device d : devices.values())
            if (r.secret("ActiveCode").equals(d.activeCode) && !d.readerSn.equals(r.get("ReaderSN")))
                owner = d;
        if (terminal == null || owner != null) {
            out.fail("805", "啟用碼錯誤");
            return;
        }
        if (r.secret("UserPassword").isEmpty()) {
            out.fail("802", "密碼格式錯誤");
            return;
        }
        addDevice(r.get("ReaderSN"), terminal, r.secret("UserPassword"));
        devices.get(r.get("ReaderSN")).activeCode = r.secret("ActiveCode");
        devices.get(r.get("ReaderSN")).appVersion = r.get("APPVersion");
        out.d("MerchantName", merchantName).d("MerchantNo", merchantNo).d("TerminalID", terminal);
    }

    private void login(Request r, Device dev, Reply out) {
        if (dev == null) {
            out.fail("803", "設備尚未啟用");
            return;
        }
        boolean ok = dev.password.equals(r.secret("UserPassword"));
        loginRecords.add(new String[]{dev.readerSn, now(), r.remoteIp, ok ? "登入成功" : "登入失敗:密碼錯誤"});
        if (!ok) {
            out.fail("801", "密碼錯誤");
            return;
        }
        String token = newId(32);
        dev.appVersion = r.get("APPVersion");
        if (!r.get("PushTokenID").isEmpty())
            dev.pushToken = r.get("PushTokenID");
        tokens.values().removeIf(dev.readerSn::equals);
        tokens.put(token, dev.readerSn);
        if (firmwareVersion != null && !firmwareVersion.equals(r.get("FirmwareVersion"))) {
            out.d("FirmwareDownloadLink", base + "firmware/" + firmwareName);
            if (firmwareMandatory)
                out.fail("860", "請更新讀卡機韌體");
        }
        int unsettled = 0;
        for (Txn t : txns.values())
            if (t.terminalId.equals(dev.terminalId) && !t.settled && !t.reversed && !t.voided)
                unsettled++;
        out.h("TokenID", token).a("TransactionID", newId(16))
                .d("MerchantName", merchantName).d("MerchantNo", merchantNo).d("TerminalID", dev.terminalId)
                .d("SupCardType", supCardType).d("QrSupCardType", supCardType).d("SPMertMCCCode", mccCode)
                .d("TMSVersion", "" + tmsVersion).d("MertParaVersion", "" + tmsVersion)
                .d("AlertMsg", unsettled > 0 ? "尚有 " + unsettled + " 筆交易未結帳" : "目前無未結帳交易");
        out.extra.append("<MPAParameters TMSVersion=\"").append(tmsVersion).append("\" MertParaVersion=\"")
                .append(tmsVersion).append("\">");
        for (String[] p : parameters)
            out.extra.append("<MPAParameter Index=\"").append(p[0]).append("\" Type=\"").append(p[1])
                    .append("\" Name=\"").append(p[2]).append("\">").append(esc(p[3])).append("</MPAParameter>");
        out.extra.append("</MPAParameters>");
    }

    private void resetPin(Request r, Device dev, Reply out) {
        if (dev == null)
            out.fail("803", "設備尚未啟用");
        else if (!dev.password.equals(r.secret("UserPassword")))
            out.fail("801", "密碼錯誤");
        else if (r.secret("NewUserPassword").isEmpty())
            out.fail("802", "密碼格式錯誤");
        else
            dev.password = r.secret("NewUserPassword");
    }

    private void rebind(Request r, Reply out) {
        Device old = devices.get(r.get("OldReaderSN"));
        if (old == null || !old.terminalId.equals(r.get("TerminalID"))) {
            out.fail("807", "端末機代號或原讀卡機序號錯誤");
        } else if (!managerPassword.equals(r.secret("ManagerPassword"))) {
            out.fail("808", "管理密碼錯誤");
        } else {
            devices.remove(old.readerSn);
            tokens.values().removeIf(old.readerSn::equals);
            old.readerSn = r.get("ReaderSN");
            devices.put(old.readerSn, old);
            out.h("ResponseMsg", "設備更換成功，請重新啟用");
        }
    }

    private void authorize(Request r, Device dev, Reply out) {
        String code = r.get("TransactionCode");
        Txn t = new Txn();
        t.code = code;
        t.fegType = r.get("FEGType");
        t.fegTerm = r.get("FEGPaymentTerm");
        t.fegOnly = code.startsWith("FEG_") || code.equals("TXN_FEG_U020");
        String amount = r.secret("AmtTransaction");
        if (!amount.matches("\\d{1,9}") && !(t.fegOnly && amount.isEmpty())) {
            out.fail("804", "金額錯誤");
            return;
        }
        t.amount = amount.isEmpty() ? 0 : Integer.parseInt(amount);
        String pan = tlv(r.get("EMVTagData"), "5A");
        t.maskPan = !r.get("MaskCardNo").isEmpty() ? r.get("MaskCardNo") : pan.isEmpty() ? "" : mask(pan);
        if (code.startsWith("SP_")) {
            t.cardType = "smartpay";
            t.type = "Smart Pay";
        } else if (!t.fegOnly) {
            t.cardType = "1".equals(r.get("CUPTerminal")) ? "CUP" : cardType(t.maskPan);
            t.type = "CUP".equals(t.cardType) ? "銀聯交易" : "一般交易";
        } else {
            t.type = code.equals("FEG_REFREWARD_U020") ? "回饋退貨" : code.equals("FEG_REFREDEEM_U020") ? "扣抵退貨"
                    : "HappyGo " + t.fegType;
        }
        if ("I".equals(r.get("InstallmetIndicator"))) {
            t.mode = 1;
            t.type = "分期交易";
            t.period = parseInt(r.get("InstallmetPeriod"));
            if (t.period < 2) {
                out.fail("811", "分期期數錯誤");
                return;
            }
            t.installment = t.amount / t.period;
            t.downPayment = t.amount - t.installment * (t.period - 1);
        } else if ("1".equals(r.get("RedeemIndicator"))) {
            t.mode = 2;
            t.type = "紅利交易";
            int balance = bankPoints.getOrDefault(t.maskPan, 2000);
            t.redeemPoints = Math.min(balance, t.amount / 10);
            t.pointBalance = balance - t.redeemPoints;
            bankPoints.put(t.maskPan, t.pointBalance);
        }
        if (!t.fegType.isEmpty() || t.fegOnly) {
            String hg = r.secret("FEGQueryString");
            if (hg.isEmpty())
                hg = tlv(r.get("FEGEMVTagData"), "5A");
            if (hg.isEmpty()) {
                out.fail("852", "HappyGo卡號錯誤");
                return;
            }
            t.fegCard = mask(hg);
            int balance = hgPoints.getOrDefault(t.fegCard, 0);
            // a point cut sends only the amount it cuts: one point per NT$1
            int points = "Redeem".equals(t.fegType) ? t.amount : parseInt(r.get("FEGPoint"));
            int change = "Reward".equals(t.fegType) && !code.equals("FEG_REFREWARD_U020") ? t.amount / 100
                    : code.equals("FEG_REFREDEEM_U020") ? points : -points;
            if (code.equals("FEG_REFREWARD_U020"))
                change = -points;
            if (balance + change < 0) {
                out.fail("851", "點數不足").f("FEGMaskCardNo", t.fegCard).f("RemainingPoint", balance)
                        .f("InsufficientPoint", "true");
                return;
            }
            t.fegPoint = change;
            t.fegBalance = balance + change;
            hgPoints.put(t.fegCard, t.fegBalance);
        }
        t.id = newId(20);
        t.readerSn = dev.readerSn;
        t.terminalId = dev.terminalId;
        t.dateTime = now();
        t.approval = t.fegOnly ? "" : String.format("%06d", random.nextInt(1000000));
        t.rrn = t.fegOnly ? "" : t.dateTime.substring(2, 8) + String.format("%06d", ++seq);
        t.inv = String.format("%06d", seq + 1);
        t.refundBalance = t.amount;
        t.remark = r.get("TxRemark");
        t.batchNo = batchOf(t.terminalId);
        t.signRequired = !t.fegOnly && t.amount > 3000;
        t.qrCode = base + "Receipt?TransactionID=" + t.id;
        // HappyGo operations without a card payment complete here, they have no confirm step
        if (t.fegOnly)
            t.status = "Y";
        txns.put(t.id, t);
        out.a("TransactionID", t.id).a("ApprovalCode", t.approval).a("TransactionDateTime", t.dateTime)
                .d("RRN", t.rrn).d("INVNo", t.inv).d("BatchNo", t.batchNo).d("MaskCardNo", t.maskPan)
                .d("SignRequired", "" + t.signRequired).d("QRCode", t.qrCode)
                .d("AuthConfirmImage", slipImage(t, t.type));
        if (t.cardType.equals("smartpay"))
            out.a("SPRRN", t.rrn);
        if (t.mode == 1)
            out.a("InstallmetIndicator", "I").a("InstallmetPeriod", t.period).a("DownPayment", t.downPayment)
                    .a("InstallmetPayment", t.installment).a("InstallmetFee", 0);
        if (t.mode == 2)
            out.a("PointOfRedemption", t.redeemPoints).a("PointOfBalance", t.pointBalance)
                    .a("PaidCreditAmt", t.amount - t.redeemPoints);
        if (!t.fegCard.isEmpty())
            out.f("FEGMaskCardNo", t.fegCard).f("FEGPoint", Math.abs(t.fegPoint)).f("RemainingPoint", t.fegBalance)
                    .f("RedeemAmount", t.fegPoint < 0 && !code.startsWith("FEG_REF") ? -t.fegPoint : 0)
                    .f("InsufficientPoint", "false");
    }

    private void confirm(Request r, Reply out) {
        Txn t = txns.get(r.get("TransactionID"));
        if (t == null || t.reversed || !t.readerSn.equals(r.get("ReaderSN"))) {
            out.fail("806", "查無交易");
            return;
        }
        String tip = r.secret("AdditionalAmt");
        if (!tip.isEmpty() && !setTip(t, tip, out))
            return;
        t.signImage = r.secret("SignImage");
        t.status = "Y";
        boolean award = t.amount >= 1000 && !t.maskPan.isEmpty();
        if (award) {
            Award a = new Award();
            a.card = t.maskPan;
            a.title = "滿千贈品";
            a.content = "Gift for purchase " + t.id.substring(0, 6);
            a.barcode1 = "AW" + newId(10);
            a.date = now().substring(0, 8);
            awards.add(a);
            out.d("AwardDescription", a.title + " " + a.barcode1);
        }
        out.d("QRCode", t.qrCode).d("HasAward", "" + award).d("InvoiceInfo", "INV " + t.inv + " NT$" + (t.amount + t.tip));
    }

    private boolean setTip(Txn t, String tip, Reply out) {
        int max = t.amount * parseInt(parameter("01", "HostDef", "TIP_PERCENT")) / 100;
        if (!tip.matches("\\d{1,9}") || Integer.parseInt(tip) > max) {
            out.fail("809", "小費超過上限");
            return false;
        }
        t.tip = Integer.parseInt(tip);
        return true;
    }

    private void tip(Request r, Reply out) {
        Txn t = txns.get(r.get("TransactionID"));
        if (t == null || t.reversed || !t.status.equals("N"))
            out.fail("806", "查無交易");
        else if (setTip(t, r.secret("AdditionalAmt"), out))
            out.d("AuthConfirmImage", slipImage(t, t.type));
    }

    private void reverse(Request r, Reply out) {
        Txn t = txns.get(r.get("OriTransactionID"));
        if (t == null || t.settled || !t.readerSn.equals(r.get("ReaderSN"))) {
            out.fail("806", "查無交易");
            return;
        }
        if (!t.reversed)
            undoPoints(t);
        t.reversed = true;
    }

    private void qrCreate(Request r, Device dev, Reply out) {
        if (!r.get("QrAmount").matches("\\d{1,9}") || Integer.parseInt(r.get("QrAmount")) == 0) {
            out.fail("804", "金額錯誤");
            return;
        }
        Txn t = new Txn();
        t.id = newId(20);
        t.code = "OP_QRTXN_U030";
        t.type = "QR交易";
        t.cardType = "QR";
        t.amount = t.refundBalance = Integer.parseInt(r.get("QrAmount"));
        t.readerSn = dev.readerSn;
        t.terminalId = dev.terminalId;
        t.dateTime = now();
        t.batchNo = batchOf(t.terminalId);
        t.qrCode = base + "Receipt?TransactionID=" + t.id;
        txns.put(t.id, t);
        String payload = base + "QrPay?TransactionID=" + t.id + "&Amount=" + t.amount;
        out.a("TransactionID", t.id).d("QRCode", PaymentServer.hex(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private void qrResult(Request r, Reply out) {
        Txn t = txns.get(r.get("TransactionID"));
        if (t == null || !t.qrPaid || !t.readerSn.equals(r.get("ReaderSN"))) {
            out.fail("841", "QR交易尚未付款");
            return;
        }
        t.status = "Y";
        t.approval = String.format("%06d", random.nextInt(1000000));
        out.d("QRCode", t.qrCode).d("HasAward", "false");
    }

    private void listTxn(Request r, Device dev, Reply out) {
        String type = r.searchType;
        List<Map<String, Object>> rows = new ArrayList<>();
        if (type.equals("loginRecord")) {
            for (String[] l : loginRecords)
                if (l[0].equals(dev.readerSn) && inRange(r, l[1]))
                    rows.add(row("TransactionDateTime", l[1], "AccessIp", l[2], "Result", l[3]));
        } else {
            String amt = r.operation.getOrDefault("amt", "");
            String last4 = r.operation.getOrDefault("last4CardNo", "");
            Txn lastTxn = null;
            for (Txn t : txns.values()) {
                if (!t.terminalId.equals(dev.terminalId) || t.reversed || !inRange(r, t.dateTime)
                        || (!amt.isEmpty() && !amt.equals("0") && !amt.equals("" + t.amount))
                        || (!last4.isEmpty() && !t.maskPan.endsWith(last4))
                        || (t.code.equals("OP_QRTXN_U030") && !t.status.equals("Y")))
                    continue;
                boolean refund = t.code.equals("REFUND");
                String avl = null;
                if (type.equals("void") && !t.settled && !t.voided && t.status.equals("Y"))
                    avl = "void";
                else if (type.equals("unclose") && !t.settled && !t.voided)
                    avl = "void";
                else if ((type.equals("close") || type.equals("voidAndClose")) && t.settled && !t.voided && !refund
                        && t.refundBalance > 0)
                    avl = "refund";
                else if (type.equals("voidAndClose") && !t.settled && !t.voided && t.status.equals("Y"))
                    avl = refund || t.mode != 0 || t.fegOnly ? "void" : "both";
                else if (type.equals("lastTxn") && t.status.equals("Y"))
                    lastTxn = t;
                if (avl != null)
                    rows.add(txnRow(t, avl));
            }
            if (lastTxn != null)
                rows.add(txnRow(lastTxn, lastTxn.settled ? "refund" : "void"));
        }
        out.a("TransactionID", newId(16)).h("TokenID", r.get("TokenID")).d("ResultCount", rows.size());
        for (Map<String, Object> row : rows)
            out.msg("TransactionMsg", null, row);
    }

    private Map<String, Object> txnRow(Txn t, String avl) {
        return row("TransactionID", t.id, "CardType", t.fegOnly ? "" : t.cardType, "TransactionStatus", t.status,
                "TransactionType", t.type, "MaskPAN", t.fegOnly ? t.fegCard : t.maskPan, "AmtTransaction", t.amount,
                "AvlTransType", avl, "TransactionDateTime", t.dateTime, "IsFEG", "" + !t.fegCard.isEmpty(),
                "FEGPoint", Math.abs(t.fegPoint), "ApproveCode", t.approval, "batchNo", t.batchNo,
                "TransactionMode", t.mode, "TerminalID", t.terminalId);
    }

    private Txn ownTxn(Device dev, String id, Reply out) {
        Txn t = id == null ? null : txns.get(id);
        if (t == null || t.reversed || !t.terminalId.equals(dev.terminalId)) {
            out.fail("806", "查無交易");
            return null;
        }
        return t;
    }

    private void findTxn(Request r, Device dev, Reply out) {
        Txn t = ownTxn(dev, r.operation.get("FindTxn@TransactionID"), out);
        if (t == null)
            return;
        out.d("AmtTransaction", t.amount).d("ApproveCode", t.approval).d("AuthResponseCode", "00")
                .d("FEGMaskCardNo", t.fegCard).d("HostName", t.fegOnly ? "HAPPYGO" : t.cardType)
                .d("MaskPAN", t.maskPan).d("RefundBalance", t.refundBalance).d("Remark", t.remark)
                .d("RequiredSign", "" + t.signRequired).d("RRN", t.rrn).d("SPRRN", t.rrn)
                .d("TerminalID", t.terminalId).d("TransactionDateTime", t.dateTime).d("TransactionMode", t.mode)
                .d("TransactionStatus", t.status).d("TransactionType", t.type).d("CardType", t.cardType)
                .d("DownPayment", t.downPayment).d("InstallmetPayment", t.installment)
                .d("InstallmetPeriod", t.period).d("INVNO", t.inv).d("AdditionalAmt", t.tip)
                .d("TotalAmt", t.amount + t.tip).d("PaidCreditAmt", t.amount - t.redeemPoints)
                .d("PointOfRedemption", t.redeemPoints).d("PointOfBalance", t.pointBalance).d("BatchNo", t.batchNo)
                .d("FEGType", t.fegType).d("FEGPaymentTerm", t.fegTerm).d("FEGPoint", Math.abs(t.fegPoint))
                .a("TransactionID", t.id);
    }

    private void voidStart(Request r, Device dev, Reply out) {
        Txn t = ownTxn(dev, r.get("OriTransactionID"), out);
        if (t == null)
            return;
        if (t.settled) {
            out.fail("825", "不允許取消，改以退貨交易");
            return;
        }
        if (t.voided || !t.status.equals("Y")) {
            out.fail("826", "交易狀態不允許取消");
            return;
        }
        pendingVoid.put(r.get("TransactionID"), t.id);
        if (t.fegOnly)
            finishVoid(t);
        out.d("SignRequired", "" + t.signRequired).d("QRCode", t.qrCode).d("AuthConfirmImage", slipImage(t, "VOID"));
    }

    private void finishVoid(Txn t) {
        t.voided = true;
        undoPoints(t);
        if (t.code.equals("REFUND"))
            txns.get(t.oriId).refundBalance += t.amount;
    }

    private void voidConfirm(Request r, Reply out) {
        String ori = pendingVoid.remove(r.get("TransactionID"));
        Txn t = ori == null ? null : txns.get(ori);
        if (t == null || !devices.get(r.get("ReaderSN")).terminalId.equals(t.terminalId)) {
            out.fail("806", "查無交易");
            return;
        }
        if (!t.voided)
            finishVoid(t);
        t.voidSignImage = r.secret("SignImage");
        out.d("QRCode", t.qrCode);
    }

    private void refundStart(Request r, Device dev, Reply out) {
        Txn t = ownTxn(dev, r.get("OriTransactionID"), out);
        if (t == null)
            return;
        String amount = r.secret("AmtTransaction");
        if (!amount.matches("\\d{1,9}") || Integer.parseInt(amount) == 0 || Integer.parseInt(amount) > t.refundBalance
                || t.voided || t.code.equals("REFUND")) {
            out.fail("810", "退貨金額錯誤");
            return;
        }
        if (t.mode != 0 && Integer.parseInt(amount) != t.refundBalance) {
            out.fail("811", "分期或紅利交易僅可全額退貨");
            return;
        }
        pendingRefund.put(r.get("TransactionID"), new String[]{t.id, amount});
        out.d("SignRequired", "" + t.signRequired).d("QRCode", t.qrCode)
                .d("AuthConfirmImage", slipImage(t, "REFUND NT$" + amount));
    }

    private void refundConfirm(Request r, Reply out) {
        String id = r.get("TransactionID");
        String[] p = pendingRefund.remove(id);
        Txn ori = p == null ? null : txns.get(p[0]);
        if (ori == null || Integer.parseInt(p[1]) > ori.refundBalance) {
            out.fail("806", "查無交易");
            return;
        }
        Txn t = new Txn();
        t.id = newId(20);
        t.code = "REFUND";
        t.type = "退貨";
        t.oriId = ori.id;
        t.amount = Integer.parseInt(p[1]);
        t.cardType = ori.cardType;
        t.maskPan = ori.maskPan;
        t.readerSn = r.get("ReaderSN");
        t.terminalId = ori.terminalId;
        t.dateTime = now();
        t.approval = String.format("%06d", random.nextInt(1000000));
        t.rrn = t.dateTime.substring(2, 8) + String.format("%06d", ++seq);
        t.status = "Y";
        t.batchNo = batchOf(t.terminalId);
        t.signImage = r.secret("SignImage");
        t.qrCode = base + "Receipt?TransactionID=" + t.id;
        ori.refundBalance -= t.amount;
        txns.put(t.id, t);
        out.d("QRCode", t.qrCode);
    }

    private void resend(Request r, Device dev, Reply out) {
        Txn t = ownTxn(dev, r.get("OriTransactionID"), out);
        if (t == null)
            return;
        String mobile = unbase64(r.secret("MobileNo")), email = unbase64(r.secret("Email"));
        if (mobile.isEmpty() && email.isEmpty()) {
            out.fail("812", "請輸入手機或電子郵件");
            return;
        }
        resends.add(new String[]{t.id, mobile, email});
        out.d("QRCode", t.qrCode);
    }

    /** Totals of one batch: [0] per card type rows, FEG, ASM and QR maps. */
    private void batchReply(Device dev, int batchNo, String dateTime, boolean byCardType, Reply out) {
        Map<String, int[]> totals = new LinkedHashMap<>();    // sale count, sale, refund count, refund, tip count, tip
        totals.put("all", new int[6]);
        int[] feg = new int[12];
        int qrCount = 0, qrAmount = 0;
        for (Txn t : txns.values()) {
            if (!t.terminalId.equals(dev.terminalId) || t.batchNo != batchNo || t.reversed || t.voided
                    || !t.status.equals("Y"))
                continue;
            if (t.code.equals("OP_QRTXN_U030")) {
                qrCount++;
                qrAmount += t.amount;
                continue;
            }
            if (!t.fegCard.isEmpty()) {
                int k = t.code.equals("FEG_REFREWARD_U020") ? 8 : t.code.equals("FEG_REFREDEEM_U020") ? 10
                        : 2 * Arrays.asList("Reward", "Redeem", "AddBuy", "Exchange").indexOf(t.fegType);
                feg[k]++;
                feg[k + 1] += Math.abs(t.fegPoint);
            }
            if (t.fegOnly)
                continue;
            for (String key : byCardType ? new String[]{"all", t.cardType} : new String[]{"all"}) {
                int[] s = totals.computeIfAbsent(key, x -> new int[6]);
                boolean refund = t.code.equals("REFUND");
                s[refund ? 2 : 0]++;
                s[refund ? 3 : 1] += t.amount + t.tip;
                if (t.tip > 0) {
                    s[4]++;
                    s[5] += t.tip;
                }
            }
        }
        for (Map.Entry<String, int[]> e : totals.entrySet()) {
            int[] s = e.getValue();
            out.msg("BatchMsg", e.getKey(), row("BatchNo", batchNo, "TransactionDateTime", dateTime,
                    "BatchSaleCount", s[0], "BatchSale", s[1], "BatchRefundCount", s[2], "BatchRefund", s[3],
                    "BatchCount", s[0] + s[2], "BatchAmount", s[1] - s[3], "BatchTipCount", s[4], "BatchTip", s[5]));
        }
        out.msg("FEGMsg", null, row("RewardCount", feg[0], "RewardAmount", feg[1], "RedeemCount", feg[2],
                "RedeemPoint", feg[3], "RedeemAmount", feg[3], "PointCertainCount", feg[4], "PointCertainPoint", feg[5],
                "PointCertainAmount", feg[5], "RedemptionCount", feg[6], "RedemptionPoint", feg[7],
                "RefundRewardCount", feg[8], "RefundRewardPoint", feg[9], "RefundRedeemCount", feg[10],
                "RefundRedeemPoint", feg[11]));
        int redeem = 0, voided = 0;
        for (Redemption d : redemptions)
            if (d.terminalId.equals(dev.terminalId) && d.batchNo == batchNo) {
                redeem++;
                voided += d.voided ? 1 : 0;
            }
        out.msg("ASMMsg", null, row("RedeemCount", redeem, "VoidRedeemCount", voided));
        out.msg("QRMsg", null, row("QrCount", qrCount, "QrAmount", qrAmount));
    }

    private void listBatch(Request r, Device dev, Reply out) {
        if (r.searchType.equals("unclose")) {
            batchReply(dev, batchOf(dev.terminalId), now(), false, out);
        } else {
            int n = 0;
            for (Batch b : closedBatches)
                if (b.terminalId.equals(dev.terminalId) && inRange(r, b.dateTime)) {
                    Reply one = new Reply(r);
                    batchReply(dev, b.batchNo, b.dateTime, false, one);
                    out.extra.append(one.extra, 0, one.extra.indexOf("<FEGMsg>"));
                    n++;
                }
            out.d("ResultCount", n);
        }
        out.a("TransactionID", newId(16));
    }

    private void findBatch(Request r, Device dev, Reply out) {
        for (Batch b : closedBatches)
            if (b.terminalId.equals(dev.terminalId) && ("" + b.batchNo).equals(r.operation.get("FindBatch@BatchNo"))
                    && b.dateTime.equals(r.operation.get("FindBatch@TransactionDateTime"))) {
                batchReply(dev, b.batchNo, b.dateTime, true, out);
                return;
            }
        out.fail("806", "查無批次");
    }

    private void close(Device dev, Reply out) {
        Batch b = new Batch();
        b.terminalId = dev.terminalId;
        b.batchNo = batchOf(dev.terminalId);
        b.dateTime = now();
        for (Txn t : txns.values())
            if (t.terminalId.equals(dev.terminalId) && t.batchNo == b.batchNo)
                t.settled = true;
        closedBatches.add(b);
        openBatch.put(dev.terminalId, b.batchNo + 1);
        out.d("BatchNo", b.batchNo);
    }

    private void pointQuery(Request r, Reply out) {
        String hg = r.secret("FEGQueryString");
        if (hg.isEmpty())
            hg = tlv(r.get("FEGEMVTagData"), "5A");
        if (hg.isEmpty()) {
            out.fail("852", "HappyGo卡號錯誤");
            return;
        }
        out.f("FEGMaskCardNo", mask(hg)).f("RemainingPoint", hgPoints.getOrDefault(mask(hg), 0));
    }

    private void listAwards(Request r, Reply out) {
        String pan = tlv(r.get("EMVTagData"), "5A");
        int n = 0;
        for (Award a : awards)
            if (!pan.isEmpty() && a.card.equals(mask(pan)) && !a.redeemed && inRange(r, a.date)) {
                out.msg("TransactionMsg", null, row("AwardTitle", a.title, "AwardContent", a.content,
                        "ASMRedeemBarcode1", a.barcode1, "ASMRedeemBarcode2", a.barcode2));
                n++;
            }
        out.a("TransactionID", newId(16)).d("ResultCount", n);
    }

    private void redeem(Request r, Device dev, Reply out) {
        for (Award a : awards)
            if (!a.redeemed && a.barcode1.equals(r.get("ASMRedeemBarcode1"))
                    && (r.get("ASMRedeemBarcode2").isEmpty() || a.barcode2.equals(r.get("ASMRedeemBarcode2")))) {
                a.redeemed = true;
                Redemption d = new Redemption();
                d.award = a;
                d.readerSn = dev.readerSn;
                d.terminalId = dev.terminalId;
                d.batchNo = batchOf(dev.terminalId);
                redemptions.add(d);
                out.h("ResponseMsg", "兌換成功").d("ASMRedeemContent", a.title + " " + a.content);
                return;
            }
        out.fail("831", "條碼無效或已兌換");
    }

    private void voidRedeem(Request r, Reply out) {
        for (int i = redemptions.size() - 1; i >= 0; i--) {
            Redemption d = redemptions.get(i);
            if (d.readerSn.equals(r.get("ReaderSN")) && !d.voided) {
                d.voided = true;
                d.award.redeemed = false;
                out.h("ResponseMsg", "已取消兌換: " + d.award.title);
                return;
            }
        }
        out.fail("832", "無可取消的兌換");
    }

    // ---- helpers ----

    private void undoPoints(Txn t) {
        if (!t.fegCard.isEmpty())
            hgPoints.merge(t.fegCard, -t.fegPoint, Integer::sum);
        if (t.mode == 2)
            bankPoints.merge(t.maskPan, t.redeemPoints, Integer::sum);
    }

    private String parameter(String index, String type, String name) {
        for (String[] p : parameters)
            if (p[0].equals(index) && p[1].equals(type) && p[2].equals(name))
                return p[3];
        return "";
    }

    private int batchOf(String terminal) {
        return openBatch.computeIfAbsent(terminal, x -> 1);
    }

    private static boolean inRange(Request r, String dateTime) {
        String from = r.operation.getOrDefault("txnSDate", ""), to = r.operation.getOrDefault("txnEDate", "");
        String day = dateTime.substring(0, 8);
        return (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0);
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String cardType(String pan) {
        if (pan.startsWith("4"))
            return "V";
        if (pan.startsWith("5") || pan.startsWith("2"))
            return "M";
        if (pan.startsWith("35"))
            return "J";
        if (pan.startsWith("34") || pan.startsWith("37"))
            return "AE";
        return pan.startsWith("62") ? "CUP" : "";
    }

    static String mask(String pan) {
        pan = pan.replaceAll("[^0-9*]", "");
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "******".substring(0, pan.length() - 10)
                + pan.substring(pan.length() - 4);
    }

    /** Value of a primitive tag in BER-TLV hex (digits only for the PAN), descending into templates. */
    static String tlv(String hex, String tag) {
        try {
            byte[] b = PaymentServer.unhex(hex.replaceAll("\\s", ""));
            // a reader reply as the app forwards it: length (2), reply code, the TLVs, XOR
            boolean reply = b.length > 3 && ((b[0] & 0xFF) << 8 | (b[1] & 0xFF)) == b.length - 2;
            for (int i = reply ? 3 : 0; i < b.length - (reply ? 1 : 0); ) {
                int start = i;
                if ((b[i++] & 0x1F) == 0x1F)
                    while ((b[i++] & 0x80) != 0) ;
                String t = PaymentServer.hex(java.util.Arrays.copyOfRange(b, start, i));
                boolean constructed = (b[start] & 0x20) != 0;
                int len = b[i++] & 0xFF;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = 0;
                    while (n-- > 0)
                        len = (len << 8) | (b[i++] & 0xFF);
                }
                if (t.equals(tag))
                    return PaymentServer.hex(java.util.Arrays.copyOfRange(b, i, i + len)).replaceAll("F+$", "");
                if (!constructed)
                    i += len;
            }
        } catch (Exception e) {
            // not TLV: no such tag
        }
        return "";
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String unbase64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }

    private String newId(int digits) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < digits)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private List<String> slipLines(Txn t, String title) {
        List<String> lines = new ArrayList<>();
        lines.add(merchantNo + "  TID " + t.terminalId);
        lines.add(title.matches("\\p{ASCII}*") ? title : t.code);
        lines.add("CARD " + (t.fegOnly ? t.fegCard : t.maskPan) + " " + t.cardType);
        lines.add("DATE " + t.dateTime + " BATCH " + t.batchNo);
        lines.add("APPR " + t.approval + " RRN " + t.rrn);
        lines.add("AMOUNT NT$ " + t.amount + (t.tip > 0 ? " TIP " + t.tip : ""));
        return lines;
    }

    /** The slip the confirm screens show, as Base64 of a PNG. */
    private String slipImage(Txn t, String title) {
        try {
            List<String> lines = slipLines(t, title);
            BufferedImage image = new BufferedImage(384, 24 * lines.size() + 12, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
            for (int i = 0; i < lines.size(); i++)
                g.drawString(lines.get(i), 8, 24 * (i + 1));
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (Throwable e) {
            return "";
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The reply document: header, auth, additional and FEG fields, then list messages. */
    static class Reply {
        final Map<String, String> header = new LinkedHashMap<>(), auth = new LinkedHashMap<>(),
                add = new LinkedHashMap<>(), feg = new LinkedHashMap<>();
        final StringBuilder extra = new StringBuilder();

        Reply(Request r) {
            h("TransactionCode", r.get("TransactionCode")).h("ReaderSN", r.get("ReaderSN")).h("SendTime", now())
                    .h("ResponseCode", "000").h("ResponseMsg", "交易成功").h("ReturnMsg", "");
        }

        Reply fail(String code, String msg) {
            return h("ResponseCode", code).h("ResponseMsg", msg).h("ReturnMsg", msg);
        }

        Reply h(String k, Object v) {
            header.put(k, String.valueOf(v));
            return this;
        }

        Reply a(String k, Object v) {
            auth.put(k, String.valueOf(v));
            return this;
        }

        Reply d(String k, Object v) {
            add.put(k, String.valueOf(v));
            return this;
        }

        Reply f(String k, Object v) {
            feg.put(k, String.valueOf(v));
            return this;
        }

        void msg(String tag, String msgType, Map<String, Object> children) {
            extra.append('<').append(tag);
            if (msgType != null)
                extra.append(" MsgType=\"").append(esc(msgType)).append('"');
            extra.append('>');
            for (Map.Entry<String, Object> e : children.entrySet())
                extra.append('<').append(e.getKey()).append('>').append(esc(String.valueOf(e.getValue())))
                        .append("</").append(e.getKey()).append('>');
            extra.append("</").append(tag).append('>');
        }

        String xml() {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MPOSService>");
            section(sb, "Header", header);
            if (!feg.isEmpty()) {
                StringBuilder f = new StringBuilder();
                section(f, "FEG", feg);
                add.put("", f.toString());
            }
            section(sb, "AdditionalData", add);
            section(sb, "AuthData", auth);      // last, so its TransactionID is the one the client keeps
            return sb.append(extra).append("</MPOSService>").toString();
        }

        private static void section(StringBuilder sb, String name, Map<String, String> fields) {
            sb.append('<').append(name).append('>');
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getKey().isEmpty())
                    sb.append(e.getValue());
                else
                    sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue()))
                            .append("</").append(e.getKey()).append('>');
            }
            sb.append("</").append(name).append('>');
        }
    }
}
