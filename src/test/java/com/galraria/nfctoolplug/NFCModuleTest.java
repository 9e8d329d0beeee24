/*
 * Checks NFCModule's scan and write answers, and the bytes they leave on Ntag216. Before each
 * test, scan makes a fresh module in reader mode on an NFC-enabled Robolectric activity, and its
 * callback keeps the latest answer in scanned. tap dispatches a card and returns that answer.
 * write sends a request for UID and TAG_STR and returns whatever the callback gave during the
 * call. A write works on the card of the latest tap, so the tests tap before writing.
 */
package com.galraria.nfctoolplug;

import static com.galraria.nfctoolplug.NFCModuleExample.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import standin.Ntag216;

@RunWith(RobolectricTestRunner.class)
public class NFCModuleTest {
    private static final String UID = "04A1B2C3D4E5F6";
    /**
     * The two bytes the card answers to a right password.
     */
    private static final byte[] PACK = {(byte) 0x90, 0x00};
    // Its NDEF TLV, terminator included, is 57 bytes: the terminator starts a page of its own.
    private static final String TAG_STR = "A1B2";

    private Activity activity;
    private NFCModule module;
    /**
     * Latest answer of the scan callback. Every tap overwrites it, not only the first.
     */
    private JSONObject scanned;

    @Before
    public void scan() {
        activity = NFCModuleExample.hostActivity();
        module = new NFCModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.nfcBegainScan(data -> scanned = (JSONObject) data);
    }

    private JSONObject tap(Ntag216 card) {
        NFCModuleExample.tap(activity, card);
        return scanned;
    }

    private JSONObject write(String isLock) {
        JSONObject request = new JSONObject();
        request.put("uuidStr", UID);
        request.put("tagStr", TAG_STR);
        request.put("isLock", isLock);
        JSONObject[] answer = new JSONObject[1];
        module.writeNfcDataToCard(request, data -> answer[0] = (JSONObject) data);
        // Read right after the call, so only an answer given before writeNfcDataToCard returns is
        // seen; otherwise this is null.
        return answer[0];
    }

    /**
     * No capability container, a password on pages from 4 up, and reads of those pages refused
     * until authentication.
     */
    private static Ntag216 protectedCard(String pwd) {
        Ntag216 card = new Ntag216(hex(UID), false);
        card.protect(hex(pwd), PACK, 4, true);
        return card;
    }

    private static void assertHoldsUidAndTag(NdefMessage message) {
        NdefRecord[] records = message.getRecords();
        assertEquals("application/com.tag.tagpay", records[0].toMimeType());
        byte[] text = records[1].getPayload();
        // A text record's payload starts with a status byte. Here it is taken whole as the
        // language code length, which holds for a UTF-8 record with its upper status bits clear.
        // With a two-letter code, text[0] is 2 and the text starts at offset 3.
        assertEquals(UID + TAG_STR, new String(text, 1 + text[0], text.length - 1 - text[0], StandardCharsets.UTF_8));
    }

    private static byte[] read(Ntag216 card, int page) throws Exception {
        // READ (0x30) returns 16 bytes, four pages from page on, and getResponseOrThrow throws
        // when the card refuses the read.
        return card.transceive(0, new byte[]{0x30, (byte) page}, true).getResponseOrThrow();
    }

    @Test
    public void scanGivesUidOfWritableCard() {
        assertEquals("{\"uuidStr\":\"" + UID + "\",\"status\":\"2\"}", tap(new Ntag216(hex(UID), true)).toJSONString());
    }

    @Test
    public void scanRefusesReadOnlyCardOfOtherData() {
        Ntag216 card = new Ntag216(hex(UID), true);
        // Read-only NDEF data without this app's MIME record: scan answers status 1 with error
        // 102.
        card.ndefWrite(0, new NdefMessage(NdefRecord.createUri("https://example.com")));
        card.ndefMakeReadOnly(0);
        JSONObject answer = tap(card);
        assertEquals("1", answer.getString("status"));
        assertEquals("102", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void writeNdefAndLock() {
        Ntag216 card = new Ntag216(hex(UID), true);
        tap(card);
        // A successful write answers code 200, not RespCode.SUCCESS's 100. Locking makes the next
        // scan report status 3.
        assertEquals("{\"code\":\"200\"}", write("TRUE").toJSONString());
        // discover reads the card memory anew, so the cached message is what the write left on the
        // card.
        assertHoldsUidAndTag(Ndef.get(card.discover()).getCachedNdefMessage());
        assertEquals("3", tap(card).getString("status"));
    }

    @Test
    public void writeRefusesMissingOrForeignCard() {
        // Before any tap the write answers 101. After a tap with a card whose id is not UID, it
        // answers 102.
        assertEquals("{\"error\":\"101\"}", write("FALSE").toJSONString());
        tap(new Ntag216(new byte[]{1, 2, 3, 4}, true));
        assertEquals("{\"error\":\"102\"}", write("FALSE").toJSONString());
    }

    @Test
    public void writeNfcABehindPasswordAndLock() throws Exception {
        // Fixes Authen.shaEncode(UID) to a known value, so a change to it fails here first.
        assertEquals("58B20D48", Authen.shaEncode(UID));
        Ntag216 card = protectedCard(Authen.shaEncode(UID));
        assertEquals("2", tap(card).getString("status"));
        assertEquals("{\"code\":\"200\"}", write("TRUE").toJSONString());

        // The card has no capability container, so the module wrote the TLV in raw pages. These
        // read-protected pages read back only because the card stays authenticated from the
        // module's password check, which only connect resets.
        byte[] memory = new byte[64];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(read(card, 4 + 4 * i), 0, memory, 16 * i, 16);
        }
        // TLV layout: 0x03, a one-byte length at memory[1], the message, then the 0xFE terminator
        // right after the message.
        assertEquals(0x03, memory[0]);
        assertHoldsUidAndTag(new NdefMessage(Arrays.copyOfRange(memory, 2, 2 + memory[1])));
        assertEquals((byte) 0xFE, memory[2 + memory[1]]);
        // Bytes 2 and 3 of page 2 are the static lock bytes. All bits set shows that the lock
        // reached pages 3 to 15.
        assertArrayEquals(new byte[]{-1, -1}, Arrays.copyOfRange(read(card, 2), 2, 4));
        // The first three bytes of dynamic lock page 0xE2 must be fully set too, which locks the
        // pages from 16 up.
        assertArrayEquals(new byte[]{-1, -1, -1}, Arrays.copyOfRange(read(card, 0xE2), 0, 3));
    }

    @Test
    public void writeNfcATriesSecondPasswordThenRefuses() {
        // A card behind the second password, SignUtils.getPwd of UID, still takes the write. A
        // password that matches neither gives 104, PWD_ERROR.
        tap(protectedCard(SignUtils.getPwd(UID, "")));
        assertEquals("{\"code\":\"200\"}", write("FALSE").toJSONString());
        tap(protectedCard("11223344"));
        assertEquals("{\"error\":\"104\"}", write("FALSE").toJSONString());
    }

    @Test
    public void closeLeavesReaderMode() {
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
        // Leaving reader mode is done through the NFCUtil singleton, not through the module.
        NFCUtil.getInstance().close();
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
    }

    @Test
    public void verifyPasswordOfCard() {
        // Accepts the card protected with shaEncode(UID) and refuses one behind any other
        // password.
        assertTrue(Authen.verifyPassword(protectedCard(Authen.shaEncode(UID)).discover()));
        assertFalse(Authen.verifyPassword(protectedCard("11223344").discover()));
    }
}
