/*
 * Exposes two uni-app JavaScript methods that read and write NFC tags through the shared NFCUtil
 * instance. nfcBegainScan enables reader mode and reports a status and the UID through the JS
 * callback for each discovered tag. writeNfcDataToCard writes to the tag that the last discovery
 * stored in NFCUtil, so a scan must find a tag first.
 */
package com.galraria.nfctoolplug;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class NFCModule extends UniModule {
    private String uid = "";

    /**
     * 监听nfc、读取uid,通过回调返回识别结果
     */
    @UniJSMethod(uiThread = true)
    public  void nfcBegainScan(final UniJSCallback callback) {
        // init clears any stored tag before enabling reader mode, so results refer to a tag seen
        // after this call. With no enabled NFC adapter, this call registers no reader callback.
        NFCUtil.getInstance().init(mUniSDKInstance.getContext(), new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                JSONObject responseData = new JSONObject();
                try {
                    // NFCUtil stores the tag before calling back, so this guard answers with only
                    // an error key when no tag is stored.
                    if(NFCUtil.getInstance().getmTag() == null){
                        responseData.put("error", "");
                        callback.invoke(responseData);
                        return;
                    }
                    String code = NFCUtil.getInstance().checkTag();

                    // Status 3 means checkTag returned the read-only code, and the UID is still
                    // reported.
                    if (ResponseBean.RespCode.TAG_READ_ONLY.getCode().equals(code)) {
                        //Tag是合法的，已经有了正确的数据格式，直接pump出去UUID
                        responseData.put("status", "3");
                        if(NFCUtil.getInstance().getNfcId() != null){
                            responseData.put("uuidStr", NFCUtil.getInstance().getNfcId());
                        }
                        callback.invoke(responseData);
                        return;
                    }

                    // Status 1 covers every code other than success or read-only, with the error
                    // rendered as JSON.
                    if (!ResponseBean.RespCode.SUCCESS.getCode().equals(code)) {
                        responseData.put("status","1");
                        responseData.put("error", ResponseBean.error(code).toJson());
                        callback.invoke(responseData);
                        return;
                    }

                    // Status 2 with the UID means checkTag returned the success code.
                    if(NFCUtil.getInstance().getNfcId() != null){
                        //Tag是合法的，没有有了正确的数据格式，接下来写入uuid逻辑。
                        responseData.put("status","2");
                        responseData.put("uuidStr",NFCUtil.getInstance().getNfcId());
                    } else {
                        responseData.put("error","");
                    }

                } catch (Exception e){
                    // Exceptions are reported as an error message, and the invoke below still
                    // runs.
                    responseData.put("error",e.getMessage());
                }
                callback.invoke(responseData);

            }
        });

    }

    @UniJSMethod(uiThread = true)
    public void writeNfcDataToCard(JSONObject jsonObject,final UniJSCallback callback) {
        String uuid = jsonObject.getString("uuidStr");
        String tagStr = jsonObject.getString("tagStr");
        String isLockStr = jsonObject.getString("isLock");
        // Only the exact string "TRUE" enables locking, so "true" or a missing key leaves the tag
        // unlocked.
        boolean isLock = "TRUE".equals(isLockStr);
        JSONObject responseData = new JSONObject();
        try{
            // If no tag is stored, NFCUtil returns its disconnected code, which ends up under
            // error.
            String code = NFCUtil.getInstance().writeNfcTag(tagStr,isLock);
            if(code.equals(ResponseBean.RespCode.SUCCESS.getCode())){
                responseData.put("code","200");
            } else {
                responseData.put("error",code);
            }
        } catch (Exception e){
            responseData.put("error",e.getMessage());
        }
        callback.invoke(responseData);
    }

}
