/*
 * Derives a four-byte tag password from the tag's UID and sends it to an NFC-A tag to see whether
 * the tag accepts it. The UID becomes an uppercase hex string, which is hashed with SHA-1. An
 * eight-character window of the digest, whose start depends on the UID's byte sum, is the
 * password. verifyPassword parses that window into four command bytes.
 */
package com.galraria.nfctoolplug;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.security.MessageDigest;

public class Authen {

    public static boolean verifyPassword(Tag tag) {
        NfcA nfcA = NfcA.get(tag);
        try{
            if (!nfcA.isConnected()) {
                nfcA.connect();
            }
            if (nfcA.isConnected()) {
                String uid = ByteArrayToHexString(tag.getId());
                String password = shaEncode(uid);


                // Each pair of hex characters becomes one byte, e.g. "A3" gives 163, stored as
                // (byte)0xA3.
                byte p1 = (byte) (Integer.valueOf(password.substring(0,2),16) & 0xFF);
                byte p2 = (byte) (Integer.valueOf(password.substring(2,4), 16) & 0xFF);
                byte p3 = (byte) (Integer.valueOf(password.substring(4,6), 16) & 0xFF);
                byte p4 = (byte) (Integer.valueOf(password.substring(6,8), 16) & 0xFF);


                // The command is 0x1B followed by the four password bytes, and it counts as
                // accepted only if the reply's hex starts with "9000".
                byte[] pwdcommand = new byte[]{(byte) 0x1B, p1, p2, p3, p4};
                byte[] received = nfcA.transceive(pwdcommand);
                String strrecvData = ByteArrayToHexString(received);
                if (strrecvData.startsWith("9000")){
                   return true;
                }
            }
        }catch (Exception ex){
        }
        return false;

    }

    public static String shaEncode(String uid){
        if (uid == null || uid.length() == 0) {
            return null;
        }
        byte[] uidbytes;
        try{
            uidbytes = uid.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(uidbytes);
            byte[] bytes = digest.digest();
            String sha = ByteArrayToHexString(bytes);

            int count =0;
            for(int i = 0; i <uidbytes.length ;i ++)
                count +=uidbytes[i];

            // A SHA-1 hex digest has 40 characters, so the window starts at count % 32 and spans
            // eight characters. For uid "04A1" the ASCII bytes sum to 48+52+65+49 = 214, and 214 %
            // 32 = 22, giving characters 22 to 29.
            int range = count % (sha.length()-8);
            int end = range + 8;
            String newsha = sha.substring(range,end);
            return  newsha;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public static String ByteArrayToHexString(byte[] bytes){   //用于将字节数组转换成16进制字符串
        String strHex = "" ;
        String []hex = { "0", "1", "2", "3", "4", "5", "6", "7",    "8", "9", "A", "B", "C", "D", "E", "F" };
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking turns a signed byte such as -1 into 255, which gives "FF". An empty array
            // yields an empty string.
            int v = bytes[i] & 0xFF;
            strHex += hex[v >> 4 & 0x0F];  //将字节的高4位 转成16进制字符
            strHex += hex[v & 0x0F];        //将字节的低4位 转成16进制字符
        }
        return strHex;
    }
}
