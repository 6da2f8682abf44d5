/*
 * Declares the callback through which extraction reports the extracted folder or a failure type.
 */
package com.pelvaro.media.zip;

public class ZipInterface {

    public interface ExtractZipCallback {
        public void onSuccess(String zipExtractedFolder, String path);

        public void onFail(String path, String errorType);

    }

}
