/*
 * Checks and writes this app's NDEF data on a scanned Tag, and answers with the string codes of
 * ResponseBean.RespCode. checkNdef lets a writable tag or a tag without NDEF pass. Of the
 * read-only ones, it tells a tag that already holds this app's MIME record (103) from any other
 * (102). writeNdef writes a two-record message, a MIME marker and then a text record of the tag id
 * plus tagStr, and can lock it. Both methods open the Ndef connection themselves and close it in
 * finally through close, which swallows the IOException of a tag that was taken away.
 */
package com.galraria.nfctoolplug;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.IOException;

public class NfcUtils {

    /**
     * 检查标签: 可写或非 Ndef 标签返回成功, 已写入本应用数据的只读标签返回只读
     */
    public static String checkNdef(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        // Ndef.get gives null for a tag without NDEF support, and that also counts as success, so
        // only read-only NDEF tags are read below.
        if (ndef == null || ndef.isWritable()) {
            return ResponseBean.RespCode.SUCCESS.getCode();
        }
        try {
            ndef.connect();
            NdefMessage message = ndef.getNdefMessage();
            // Only the first record's MIME type decides. A null message, like a read failure,
            // falls through to TAG_ERROR.
            if (message != null && NFCUtil.MIMETYPE.equals(message.getRecords()[0].toMimeType())) {
                return ResponseBean.RespCode.TAG_READ_ONLY.getCode();
            }
        } catch (IOException | FormatException e) {
            // 不能读取标签
        } finally {
            close(ndef);
        }
        return ResponseBean.RespCode.TAG_ERROR.getCode();
    }

    /**
     * 用 Ndef 写入 MIME 记录和 uid + tagStr 文本记录, isLock 时锁定标签
     */
    public static String writeNdef(Tag tag, String tagStr, boolean isLock) {
        String uid = Authen.ByteArrayToHexString(tag.getId());
        NdefMessage message = new NdefMessage(new NdefRecord[]{
                NdefRecord.createMime(NFCUtil.MIMETYPE, new byte[0]),
                NFCUtil.createTextRecord(uid + tagStr)
        });
        // Precondition: the tag must support Ndef, since Ndef.get gives null otherwise and
        // isWritable would then throw.
        Ndef ndef = Ndef.get(tag);
        if (!ndef.isWritable()) {
            return ResponseBean.RespCode.TAG_READ_ONLY.getCode();
        }
        try {
            ndef.connect();
            ndef.writeNdefMessage(message);
            // The message is already written when locking fails, so TAG_ERROR here still leaves
            // the new data on a writable tag.
            if (isLock && !ndef.makeReadOnly()) {
                return ResponseBean.RespCode.TAG_ERROR.getCode();
            }
            return ResponseBean.RespCode.SUCCESS.getCode();
        } catch (IOException | FormatException e) {
            return ResponseBean.RespCode.TAG_ERROR.getCode();
        } finally {
            close(ndef);
        }
    }

    private static void close(Ndef ndef) {
        try {
            ndef.close();
        } catch (IOException e) {
            // 标签已移开
        }
    }
}
