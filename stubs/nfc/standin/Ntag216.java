// Stand-in for the card, a device that Robolectric has none of: an NXP NTAG216 (231 pages of 4 bytes) behind
// Android's tag service, so that the platform's own Tag, NfcA and Ndef code talks to it as to a real card.
package standin;

import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class Ntag216 extends INfcTag.Default {
    private static final int PAGES = 231, DYN_LOCK = 0xE2, CFG0 = 0xE3, CFG1 = 0xE4, PWD = 0xE5, PACK = 0xE6;

    private final byte[] uid;
    private final byte[] memory = new byte[PAGES * 4];
    private boolean authenticated;

    public Ntag216(byte[] uid, boolean ndefFormatted) {
        this.uid = uid;
        if (uid.length == 7) {
            set(0, uid[0], uid[1], uid[2], 0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
            set(1, uid[3], uid[4], uid[5], uid[6]);
            set(2, uid[3] ^ uid[4] ^ uid[5] ^ uid[6], 0, 0, 0);
        }
        if (ndefFormatted) {
            set(3, 0xE1, 0x10, 0x6D, 0x00);
            set(4, 0x03, 0x00, 0xFE, 0x00);
        }
        set(DYN_LOCK, 0, 0, 0, 0xBD);
        set(CFG0, 0x04, 0, 0, 0xFF);
        set(CFG1, 0, 0x05, 0, 0);
        set(PWD, 0xFF, 0xFF, 0xFF, 0xFF);
    }

    public void protect(byte[] pwd, byte[] pack, int auth0, boolean readProtected) {
        System.arraycopy(pwd, 0, memory, PWD * 4, 4);
        System.arraycopy(pack, 0, memory, PACK * 4, 2);
        memory[CFG0 * 4 + 3] = (byte) auth0;
        memory[CFG1 * 4] = (byte) (readProtected ? at(CFG1, 0) | 0x80 : at(CFG1, 0) & 0x7F);
    }

    /** A fresh Tag, as Android builds one at each tap. */
    public Tag discover() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        if (!isNdef(0)) {
            return new Tag(uid, new int[]{TagTechnology.NFC_A}, new Bundle[]{nfcA}, 1, 0, this);
        }
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, ndefRead(0));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, at(3, 2) * 8);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, at(3, 3) == 0 ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return new Tag(uid, new int[]{TagTechnology.NFC_A, TagTechnology.NDEF}, new Bundle[]{nfcA, ndef}, 1, 0, this);
    }

    @Override
    public int connect(int handle, int technology) {
        authenticated = false;
        return 0;
    }

    @Override
    public int reconnect(int handle) {
        return connect(handle, 0);
    }

    @Override
    public boolean isPresent(int handle) {
        // Always true: this card never leaves the field, whereas the platform's tag service
        // reports a removed tag as absent.
        return true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        byte[] reply = command(data);
        return new TransceiveResult(reply == null ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_SUCCESS, reply);
    }

    private byte[] command(byte[] c) {
        // Only READ, WRITE and PWD_AUTH get an answer. A real NTAG216 also answers commands such
        // as GET_VERSION (0x60) and FAST_READ, which fail here.
        int page = c.length > 1 ? c[1] & 0xFF : 0;
        if (c.length == 2 && c[0] == 0x30 && page < PAGES && readable(page)) {
            byte[] reply = new byte[16];
            for (int i = 0; i < 16; i++) {
                // The PWD and PACK pages read back as stored, whereas a real NTAG216 always reads
                // them as zeros.
                reply[i] = memory[(page * 4 + i) % memory.length];
            }
            return reply;
        }
        if (c.length == 6 && c[0] == (byte) 0xA2 && page >= 2 && page < PAGES && writable(page)) {
            if (page == 2 || page == DYN_LOCK) {
                for (int i = page == 2 ? 2 : 0; i < (page == 2 ? 4 : 3); i++) {
                    memory[page * 4 + i] |= c[2 + i];
                }
            } else {
                System.arraycopy(c, 2, memory, page * 4, 4);
            }
            return new byte[]{0x0A};
        }
        // Failed attempts are not counted, so the AUTHLIM limit that a real NTAG216 keeps in CFG1
        // never disables PWD_AUTH here.
        if (c.length == 5 && c[0] == 0x1B && Arrays.equals(Arrays.copyOfRange(c, 1, 5), Arrays.copyOfRange(memory, PWD * 4, PWD * 4 + 4))) {
            authenticated = true;
            return Arrays.copyOfRange(memory, PACK * 4, PACK * 4 + 2);
        }
        return null;
    }

    private int at(int page, int i) {
        return memory[page * 4 + i] & 0xFF;
    }

    private void set(int page, int... bytes) {
        for (int i = 0; i < 4; i++) {
            memory[page * 4 + i] = (byte) bytes[i];
        }
    }

    private boolean readable(int page) {
        return page < at(CFG0, 3) || authenticated || (at(CFG1, 0) & 0x80) == 0;
    }

    private boolean writable(int page) {
        if (page >= at(CFG0, 3) && !authenticated) {
            return false;
        }
        if (page >= 3 && page <= 15) {
            return ((at(2, 2) | at(2, 3) << 8) >> page & 1) == 0;
        }
        if (page >= 16 && page < DYN_LOCK) {
            return ((at(DYN_LOCK, 0) | at(DYN_LOCK, 1) << 8) >> ((page - 16) / 16) & 1) == 0;
        }
        return true;
    }

    @Override
    public boolean isNdef(int handle) {
        return at(3, 0) == 0xE1 && readable(4);
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        int length = at(4, 1), start = 18;
        if (length == 0xFF) {
            length = at(4, 2) << 8 | at(4, 3);
            start = 20;
        }
        try {
            return new NdefMessage(Arrays.copyOfRange(memory, start, start + length));
        } catch (FormatException e) {
            return null;
        }
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        byte[] bytes = message.toByteArray();
        if (at(3, 3) != 0 || bytes.length > at(3, 2) * 8) {
            return -1;
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(0x03);
        if (bytes.length >= 0xFF) {
            tlv.write(0xFF);
            tlv.write(bytes.length >> 8);
        }
        tlv.write(bytes.length);
        tlv.writeBytes(bytes);
        tlv.write(0xFE);
        byte[] data = tlv.toByteArray();
        for (int page = 4; page < 4 + (data.length + 3) / 4; page++) {
            if (!writable(page)) {
                return -1;
            }
        }
        System.arraycopy(data, 0, memory, 16, data.length);
        return 0;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        memory[3 * 4 + 3] = 0x0F;
        set(2, at(2, 0), at(2, 1), 0xFF, 0xFF);
        set(DYN_LOCK, 0xFF, 0xFF, 0xFF, at(DYN_LOCK, 3));
        return 0;
    }
}
