/*
 * Callbacks reporting a file download's percentage progress, success with elapsed milliseconds, or
 * failure.
 */
package com.gizwits.jcxcc;

/**
 * 下载回调接口
 */
public interface DownloadListener {

    void onDownloading(float progress);

    void onDownloadSuccess(String targetFilePath, long time);

    void onDownloadFailed();
}
