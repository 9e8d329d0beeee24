/*
 * Drives NFCModule end to end under Robolectric against an Ntag216 built from system properties.
 * It optionally password-protects the card and starts a scan whose callback keeps the answer and
 * prints it. It then taps the card, sends a write request built from the scanned uuidStr, and taps
 * again. The scan callback stays registered, so the second tap prints the card's state after the
 * write.
 */
package com.galraria.nfctoolplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.feature.uniapp.common.UniSDKInstance;
import standin.Ntag216;

/**
 * The start: plays the uni-app host's part, on the stand-in card. Surefire's default includes leave it out; run it as
 * mvn -q test -Dtest=NFCModuleExample [-Duid=hex] [-DtagStr=text] [-DisLock=TRUE|FALSE] [-Dndef=true|false] [-Dpwd=8 hex digits]
 */
@RunWith(RobolectricTestRunner.class)
public class NFCModuleExample {

    @Test
    public void run() {
        // The default uid has seven bytes, the length for which Ntag216 fills pages 0 to 2. With
        // ndef=false the card has no capability container.
        Ntag216 card = new Ntag216(hex(System.getProperty("uid", "04A1B2C3D4E5F6")),
                Boolean.parseBoolean(System.getProperty("ndef", "true")));
        if (System.getProperty("pwd") != null) {
            // Protects pages from 4 up (auth0 4), reads included, and the card answers a right
            // password with PACK 90 00.
            card.protect(hex(System.getProperty("pwd")), new byte[]{(byte) 0x90, 0x00}, 4, true);
        }
        Activity activity = hostActivity();
        NFCModule module = new NFCModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // A one-slot array lets the lambda hand its result out, since a lambda may only capture
        // effectively final locals.
        JSONObject[] scanned = new JSONObject[1];
        module.nfcBegainScan(data -> {
            scanned[0] = (JSONObject) data;
            System.out.println("scan: " + data);
        });
        tap(activity, card);

        JSONObject request = new JSONObject();
        // Taking uuidStr from the scan answer makes the write name the tapped card. If the scan
        // callback never ran, scanned[0] is null and this line throws.
        request.put("uuidStr", scanned[0].getString("uuidStr"));
        request.put("tagStr", System.getProperty("tagStr", "A1"));
        request.put("isLock", System.getProperty("isLock", "FALSE"));
        module.writeNfcDataToCard(request, data -> System.out.println("write: " + data));
        tap(activity, card);
    }

    /** An Activity of a host whose NFC adapter is on. */
    static Activity hostActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The feature flag must be set first: NfcAdapter.getDefaultAdapter gives null on a device
        // without FEATURE_NFC, and the next line needs the adapter.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        return activity;
    }

    static void tap(Activity activity, Ntag216 card) {
        // Each tap hands over a freshly built Tag, so the changes made to a card between taps are
        // seen.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(card.discover());
    }

    static byte[] hex(String text) {
        // Two hex digits make each byte, and an odd last digit is dropped. For example, "04A"
        // gives {0x04}. A non-hex digit throws NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
