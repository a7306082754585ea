/*
 * Derives an integer download id from a URL and save path by hashing "url_savePath" with
 * DownloadUtils.hash and taking the String hashCode of the result.
 */
package com.ss.android.socialbase.downloader.impls;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.TaskKeyHasher;
import com.ss.android.socialbase.downloader.util.DownloadUtils;

public final class TaskIdGenerator implements TaskKeyHasher {
    /**
     * Returns 0 when the URL, the save path or the hash is empty. Since the id is a 32-bit
     * hashCode, distinct pairs can share one.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.TaskKeyHasher
    public final int generateId(String url, String savePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            return 0;
        }
        String hash = DownloadUtils.hash(String.format("%s_%s", url, savePath));
        if (TextUtils.isEmpty(hash)) {
            return 0;
        }
        return hash.hashCode();
    }
}
