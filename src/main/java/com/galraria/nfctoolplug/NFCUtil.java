/*
 * Keeps the NFC adapter, the hosting Activity and the latest discovered tag in one process-wide
 * instance, and writes data to NFC-A tags. init turns on reader mode and records each discovered
 * tag before passing it on. checkTag, getNfcId and writeNfcTag act on that recorded tag, so init
 * and a discovery must come first. writeNfcTag hands tags exposing Ndef to NfcUtils. Other tags
 * are driven page by page over NfcA: a UID-derived password is checked, an NDEF message is
 * written, two configuration writes follow, and locking is optional. close disconnects and turns
 * reader mode off.
 */
package com.galraria.nfctoolplug;

import android.app.Activity;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

public class NFCUtil {

    /**
     * Assigned as a side effect of hasNfc, and null until init runs on a device with NFC.
     */
    private NfcAdapter mNfcAdapter;
    private Tag mTag;
    static String MIMETYPE = "application/com.tag.tagpay";
    /**
     * Connection opened by the raw NfcA path of writeNfcTag, kept in a field so close can release
     * it.
     */
    private NfcA nfca = null;

    /**
     * Set by init from the given Context, which must be an Activity or the cast throws.
     */
    private Activity mContext;

    public static NFCUtil getInstance(){
        return NFCUtilHolder.INSTANCE;
    }

    public NfcAdapter getmNfcAdapter() {
        return mNfcAdapter;
    }

    public Tag getmTag() {
        return this.mTag;
    }

    public void setmTag(Tag tag) {
        this.mTag = tag;
    }


    /**
     * The holder class creates the instance only when getInstance first runs, and class
     * initialization guarantees it is created once.
     */
    private static class NFCUtilHolder {
        private static final NFCUtil INSTANCE = new NFCUtil();
    }

    public void init(Context mContext,NfcAdapter.ReaderCallback readerCallBack){
        this.mContext = (Activity) mContext;
        // Clearing the tag keeps a tag from an earlier scan from being used after a new init.
        mTag = null;
        if(hasNfc(mContext)){
            // Reader mode delivers only NFC-A tags. The wrapper stores the tag before the caller's
            // callback runs, so the callback can read it back through getmTag or getNfcId.
            mNfcAdapter.enableReaderMode(this.mContext, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    mTag = tag;
                    readerCallBack.onTagDiscovered(mTag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A, null);

        }
    }

    private boolean hasNfc(Context context) {
        if (context == null) {
            return false;
        }
        // init relies on mNfcAdapter being set here. An adapter that exists but is switched off
        // counts as no NFC.
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);

        mNfcAdapter = nfcManager.getDefaultAdapter();
        boolean isOpen = mNfcAdapter != null && mNfcAdapter.isEnabled();
        return isOpen;
    }

    public String getNfcId(){
        // Throws if no tag is stored, which is why NFCModule checks getmTag before calling this.
        return Authen.ByteArrayToHexString(mTag.getId());
    }

    public String checkTag(){
        if(mTag == null){
            return ResponseBean.RespCode.TAG_DIS_CONN.getCode();
        }
        return NfcUtils.checkNdef(mTag);
    }

    public String writeNfcTag(String tagStr,boolean isLock) throws Exception {

        if(mTag == null){
            return ResponseBean.RespCode.TAG_DIS_CONN.getCode();
        }

        String uid = Authen.ByteArrayToHexString(mTag.getId());

        // 14 hex characters means a 7-byte UID, and any other length is rejected.
        if(uid.length() != 14) {
            return ResponseBean.RespCode.TAG_ERROR.getCode();
        }

        String[] techList = mTag.getTechList();
        if(techList.length == 0) {
            return ResponseBean.RespCode.TAG_ERROR.getCode();
        }

        boolean support = false;
        // The match ignores case and looks only for the Ndef technology.
        for(String techS : techList){
            if(techS.equalsIgnoreCase("android.nfc.tech.Ndef")){
                support = true;
            }
        }

        NdefMessage mNdefMessage;
        // The message is an empty MIME record of MIMETYPE followed by a text record of the UID
        // plus tagStr. For example, UID "04112233445566" with tagStr "X1" gives the text
        // "04112233445566X1". Only the raw NfcA path below uses it.
        NdefRecord[] records = {
                NdefRecord.createMime(MIMETYPE,new byte[0]),
                createTextRecord(uid + tagStr)
        };

        mNdefMessage = new NdefMessage(records);

        // Tags exposing Ndef are written through NfcUtils with tagStr alone, skipping the
        // password, configuration and lock steps below.
        if(support){
            return NfcUtils.writeNdef(mTag,tagStr,isLock);
        }


        nfca = NfcA.get(mTag);
        if(nfca == null){
            return ResponseBean.RespCode.TAG_ERROR.getCode();
        }

        // On IllegalStateException the connection is closed and connect is tried once more. A
        // second failure propagates to the caller.
        try{
            nfca.connect();
        } catch (IllegalStateException e) {
            e.getMessage().equalsIgnoreCase("Close other technology first!");
            nfca.close();
            nfca.connect();
        }

        try {
            if (nfca.isConnected()) {
                // The SHA-1 value from Authen is tried first, with SignUtils.getPwd as a fallback.
                // Only when both fail does the method close the connection and return PWD_ERROR.
                if (hasPassword(nfca)){
                    String password = Authen.shaEncode(uid);
                    boolean validPwd = verifyPassword(nfca, password);
                    if(!validPwd){
                        password = SignUtils.getPwd(uid,"");
                        System.out.println("*********  tagId : " + uid);
                        validPwd = verifyPassword(nfca, password);
                        System.out.println("*********  validPwd : " + validPwd);
                        if (!validPwd){
                            nfca.close();
                            return ResponseBean.RespCode.PWD_ERROR.getCode();
                        }
                    }
                }

                // The configuration writes and the optional lock run only after writeNfcATag
                // returns true. Locking comes last, after all data is on the tag.
                if (writeNfcATag(mNdefMessage, nfca)){
                    writeMirror(tagStr, nfca, false);
                    if (isLock) {
                        writeLock(nfca);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure closes the connection before rethrowing, so the tag is not left
            // connected.
            nfca.close();
            throw e;
        }
        nfca.close();
        return ResponseBean.RespCode.SUCCESS.getCode();

    }

    public void close(){
        try {
            if (nfca != null && nfca.isConnected()) {
                nfca.close();
            }

            if (mNfcAdapter != null && mNfcAdapter.isEnabled() && !mContext.isDestroyed()) {
                mNfcAdapter.disableReaderMode(mContext);
            }
        } catch (IOException e) {
            Log.e("tag - close - Nfc", "error", e);
        }
    }

    static NdefRecord createTextRecord(String textRecord)
    {
        // The payload is a status byte, the language code and the UTF-8 text. utfBit 0 leaves the
        // encoding flag clear, which marks UTF-8 in the NDEF text format, so status is just the
        // code's length. "en" with text "AB" gives {2,'e','n','A','B'}.
        byte[] langBytes = Locale.ENGLISH.getLanguage().getBytes(
                Charset.forName("US-ASCII"));
        Charset utfEncoding = Charset.forName("UTF-8");
        byte[] textBytes = textRecord.getBytes(utfEncoding);

        int utfBit = 0;
        char status = (char) (utfBit+langBytes.length);
        byte[] data = new byte[1+langBytes.length+textBytes.length];
        data[0] =(byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1+langBytes.length,
                textBytes.length);
        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_TEXT, new byte[0], data);
        return record;
    }

    private boolean writeNfcATag(NdefMessage mNdefMessage, NfcA nfca)
            throws Exception {

        try {
            byte[] messageByte = mNdefMessage.toByteArray();

            int messageLength = messageByte.length;
            // The framing is 0x03, a length field, the message, then 0xFE, zero-padded to a
            // multiple of 4. A length under 255 takes one byte, while 255 or more takes 0xFF plus
            // two big-endian bytes. A 20-byte message gives 23 bytes, padded to 24.
            int finalLength  = messageLength + 3 + (messageLength >= 0xff ? 2 : 0);
            int paddedLength = finalLength  +  (4 - finalLength  % 4) % 4;

            byte[] ndefByte = new byte[paddedLength];
            ndefByte[0] = (byte) 0x03;
            ndefByte[finalLength -1] = (byte) 0xfe;
            if (messageLength>=0xff){
                ndefByte[1] = (byte) 0xff;
                ndefByte[2] = (byte) (messageLength>>8&0xff);
                ndefByte[3] = (byte) (messageLength&0xff);
                System.arraycopy(messageByte, 0, ndefByte, 4, messageByte.length);
            }else{
                ndefByte[1] = (byte) messageLength;
                System.arraycopy(messageByte, 0, ndefByte, 2, messageByte.length);
            }

            int blockCount = paddedLength /4;
            for (int i=0; i<(blockCount); ++i){
                // Each 4-byte block is sent as 0xA2, the page number and the four bytes, starting
                // at page 4. The 24-byte example fills pages 4 to 9, and only a transceive
                // exception stops the loop.
                byte[] command = new byte[]{(byte) 0xA2, (byte) (4 + i), 0, 0, 0, 0};
                System.arraycopy(ndefByte, i*4, command, 2, 4);
                nfca.transceive(command);
            }
            return true;
        }catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }

    private boolean writeMirror(String url, NfcA nfca, boolean isDrop) throws Exception {
        try{
            byte[] urlByte = url.getBytes(Charset.forName("UTF-8"));
            byte pageAdress = isDrop ? (byte) 0x97 : (byte) 0x10;

            byte[] switchCmd = new byte[] {(byte) 0xA2, (byte) 0xE3, 0x00, 0x00, 0x00, (byte) 0xFF};
            byte[] disableCmd = new byte[] {(byte) 0xA2, (byte) 0xE3, 0x04, 0x00, 0x00, (byte) 0xFF};

            // The UTF-8 length of tagStr sets bytes 2 and 4 of switchCmd. Up to 197 bytes gives E7
            // and 0D, 198 to 230 gives C7 and 0E, and 231 or more gives F7 and 0E.
            if (urlByte.length <= 197) { // 0xc5
                switchCmd[2] = (byte) 0xe7;
                switchCmd[4] = (byte) 0x0d;
            } else if (urlByte.length < 231) {
                switchCmd[2] = (byte) 0xc7;
                switchCmd[4] = (byte) 0x0e;
            } else {
                switchCmd[2] = (byte) 0xf7;
                switchCmd[4] = (byte) 0x0e;
            }

            // Both commands write page 0xE3, and switchCmd is sent second, so its values are the
            // ones left in place.
            nfca.transceive(disableCmd);
            nfca.transceive(switchCmd);
            return true;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    private boolean writeLock(NfcA nfca) throws Exception {
        try {

            // Bytes 2 and 3 of the page-2 read are treated as the static lock bytes. When both are
            // already 0xFF, neither lock write is sent.
            byte[] readLockCommand = new byte[]{0x30, 0x02};
            byte[] data = nfca.transceive(readLockCommand);
            int lock0 = data[2] & 0xFF;
            int lock1 = data[3] & 0xFF;
            if (lock0 != 255 || lock1 != 255) {
                // Bytes 0 and 1 are written back as read, so only the lock bytes change.
                byte[] staticLockCmd = new byte[]{(byte) 0xa2, 0x02, data[0], data[1], (byte) 0xff, (byte) 0xff};
                nfca.transceive(staticLockCmd);

                byte[] dynamicLockCmd = new byte[]{(byte) 0xA2, (byte) 0xE2, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00};
                nfca.transceive(dynamicLockCmd);
            }
            return true;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    private boolean hasPassword(NfcA nfca) throws IOException {
        try {
            // The fourth byte read from page 0xE3 decides the result. "040000FF" ends in FF,
            // meaning no password, and any other final byte means one is set.
            byte[] command = new byte[]{0x30, (byte) 0xE3};
            byte[] received = nfca.transceive(command);
            String strrecvData = Authen.ByteArrayToHexString(received);
            String aci = strrecvData.substring(0, 8);

            if (aci.endsWith("FF")){
                return false;
            }
            return true;
        }catch (IOException e){
            // A "transceive failed" error on this read is taken as a protected tag, so
            // verification is attempted. Any other I/O error is rethrown as an unreadable-tag
            // error.
            if (e.getMessage().toLowerCase().startsWith("transceive failed")){
                return true;
            }else{
                throw new IOException("不能读取标签");
            }
        }
    }

    private boolean verifyPassword(NfcA nfca, String password)
            throws IOException {
        // password needs at least 8 hex characters, and the first 8 become the four bytes of the
        // 0x1B command.
        byte p1 = (byte) (Integer.valueOf(password.substring(0,2),16) & 0xFF);
        byte p2 = (byte) (Integer.valueOf(password.substring(2,4), 16) & 0xFF);
        byte p3 = (byte) (Integer.valueOf(password.substring(4,6), 16) & 0xFF);
        byte p4 = (byte) (Integer.valueOf(password.substring(6,8), 16) & 0xFF);

        byte[] pwdcommand = new byte[]{(byte) 0x1B, p1, p2, p3, p4};
        try {
            byte[] received = nfca.transceive(pwdcommand);
            String strrecvData = Authen.ByteArrayToHexString(received);
            System.out.println("*********  recvData : " + strrecvData);
            if (strrecvData.startsWith("9000")) {
                return true;
            }else{
                return false;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // Reconnecting after a failed exchange lets writeNfcTag try its fallback password on a
            // live connection.
            nfca.close();
            nfca.connect();
            return false;
        }
    }

    /**
     * 向标签发送命令,返回结果码
     */
    private static String nfcA(Tag tag, int lockViewOrRead) {
        NfcA nfcA = NfcA.get(tag);
        try {
            if (nfcA == null) {
                return ResponseBean.RespCode.TAG_ERROR.getCode();
            }
            if (!nfcA.isConnected()) {
                nfcA.connect();
            }
            byte[] password = new byte[0];
            byte[] lockCommand = {};
            switch (lockViewOrRead){
                case 1:
                    password = new byte[]{};
                    break;
                case 2:
                    password = new byte[]{};
                    break;
                case 3:
                    password = new byte[]{};
                    break;
            }
            nfcA.transceive(password);
            nfcA.transceive(lockCommand);

        } catch (IOException e) {
            e.printStackTrace();
            // I/O failures map to "105" and other exceptions to "107". The finally block closes
            // the connection on every path.
            return "105";
        } catch (Exception e) {
            e.printStackTrace();
            return "107";
        } finally {
            try {
                nfcA.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ResponseBean.RespCode.SUCCESS.getCode();
    }


}
