/*
 * Stand-in for the Umeng push SDK's registration callback (com.umeng.message), which is not
 * served by any registry reached here.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorMessage);
}
