/*
 * Callbacks that DownloadTask makes on each state change, passing itself in. They run on whatever
 * thread executes the task's run method.
 */
package com.brabeza.library.download;

public interface DownloadListener {

    /**
     * 当一个下载任务开始下载时
     */
    void onDownloadStart(DownloadTask task);

    /**
     * 当一个下载任务的长度变化时
     */
    void onDownloadLenChanged(DownloadTask task);

    /**
     * 当一个下载任务被暂停下载时
     */
    void onDownloadPause(DownloadTask task);

    /**
     * 当一个下载任务被取消下载时
     */
    void onDownloadCancel(DownloadTask task);

    /**
     * 当一个下载任务完成下载时
     */
    void onDownloadComplete(DownloadTask task);

    /**
     * 当一个下载任务异常停止下载时
     */
    void onDownloadException(DownloadTask task);
}
