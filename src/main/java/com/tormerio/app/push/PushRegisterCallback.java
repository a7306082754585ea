/*
 * Receives the result of Umeng push registration and passes it to the PushTokenManager given at
 * construction. On failure it logs the two strings and reports them to the manager. On success it
 * logs the raw token, stores it in prefixed form and then asks the manager to upload it.
 */
package com.tormerio.app.push;

import com.tormerio.commons.utils.Logger;
import com.umeng.message.IUmengRegisterCallback;

public final class PushRegisterCallback implements IUmengRegisterCallback {
    final PushTokenManager manager;

    public PushRegisterCallback(PushTokenManager pushTokenManager) {
        this.manager = pushTokenManager;
    }



    @Override
    public final void onFailure(String str, String str2) {
        // Joins both failure strings into one error message.
        String str3 = "s:" + str + ",s1:" + str2;
        Logger.error(PushTokenManager.TAG, "注册失败：-------->  " + str3);
        // The manager gets the joined text, e.g. failure strings "a" and "b" arrive as "s:a,s1:b".
        PushTokenManager.reportRegisterFailure(this.manager, str3);
    }
    @Override
    public final void onSuccess(String deviceToken) {
        Logger.log(PushTokenManager.TAG, "注册成功：deviceToken：-------->  " + deviceToken);

        // The stored token is prefixed with "umeng:", so comparisons and uploads use the prefixed
        // form.
        String token = "umeng"+":"+deviceToken;
        PushTokenManager.saveDeviceToken(this.manager, token);
        // Stores the token before the upload check so the check reads the new value.
        PushTokenManager.uploadTokenIfChanged(this.manager);
    }
}
