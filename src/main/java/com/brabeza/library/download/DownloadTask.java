/*
 * Downloads one item's URL over HTTP into item.path, and resumes with a Range request from
 * item.downloadedBytes. Each state change is written to the row's _download_status through the
 * DAO, kept in status, and reported to the listener: 3 started, 2 paused, 4 completed, 5 error, 6
 * canceled. pause and cancel only set flags. run checks these flags after each buffer read, so
 * another thread can stop the task while it downloads. Progress is reported about every 32 KB.
 */
package com.brabeza.library.download;

import android.content.ContentValues;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {

    /**
     * The row id taken from item.downloadId; every dao.update uses it.
     */
    long id;
    /**
     * The total size in bytes. It starts from contentSize, and a value up to 0 means unknown. It
     * is written to _length only when it is positive.
     */
    long length;
    /**
     * May be null; every callback site checks it.
     */
    DownloadListener listener;
    DownloadItem item;
    int requestId;
    DownloadDao dao;

    /**
     * Mirrors the last _download_status this task wrote.
     */
    int status;
    /**
     * Set by pause or cancel on another thread and read by run while it holds this object's lock.
     */
    boolean stopRequested;
    boolean cancelRequested;

    public DownloadTask(DownloadItem item, int requestId) {
        // DownloadDao must already have been created with a real Context, because null is passed
        // here.
        dao = DownloadDao.getInstance(null);
        this.id = item.downloadId;
        this.item = item;
        this.length = this.item.contentSize;
        this.requestId = requestId;
    }

    /**
     * 32768 bytes: with the 16 KB buffer, two full reads (16384 + 16384) reach this and trigger
     * one length callback.
     */
    private static final long MIN_REFRESH_SIZE = 32 * 1024;

    private static final String TAG = "DownloadTask";

    private void markStarted() {
        ContentValues values = new ContentValues();
        values.put("_download_status", 3);
        dao.update(id, values);

        this.status = 3;
        if (listener != null) {
            listener.onDownloadStart(this);
        }

        DownloadUtil.log(TAG, "task " + id + " started in thread " + Thread.currentThread().getName());
    }

    private void notifyLengthChanged() {
        if (listener != null) {
            listener.onDownloadLenChanged(this);
        }
    }

    private void markCompleted() {
        ContentValues values = new ContentValues();
        values.put("_download_status", 4);

        // Only a positive length is written, so an unknown size leaves the stored _length
        // unchanged.
        if (this.length > 0) {
            values.put("_length", this.length);
        }
        dao.update(id, values);
        status = 4;
        if (listener != null) {
            listener.onDownloadComplete(this);
        }
        DownloadUtil.log(TAG, "task " + id + " completed in thread " + Thread.currentThread().getName());
    }

    private void markPaused() {
        ContentValues values = new ContentValues();
        values.put("_download_status", 2);

        if (this.length > 0) {
            values.put("_length", this.length);
        }
        dao.update(id, values);
        status = 2;

        if (listener != null) {
            listener.onDownloadPause(this);
        }

        DownloadUtil.log(TAG, "task " + id + " paused in thread " + Thread.currentThread().getName());
    }

    private void markCanceled() {
        // The partial file is deleted before the row is updated; the delete result is only logged.
        File file = new File(item.path);
        boolean success = file.delete();
        DownloadUtil.log(TAG, "task canceled, delete file " + file.getPath() + "success-->" + success);
        ContentValues values = new ContentValues();
        values.put("_download_status", 6);
        if (this.length > 0) {
            values.put("_length", this.length);
        }
        dao.update(id, values);
        status = 6;
        if (listener != null) {
            listener.onDownloadCancel(this);
        }

        DownloadUtil.log(TAG, "task " + id + " canceled in thread " + Thread.currentThread().getName());
    }

    private void markException() {
        ContentValues values = new ContentValues();
        values.put("_download_status", 5);
        if (this.length > 0) {
            values.put("_length", this.length);
        }

        dao.update(id, values);
        status = 5;
        if (listener != null) {
            listener.onDownloadException(this);
        }

        DownloadUtil.log(TAG, "task " + id + " ran into exception in thread " + Thread.currentThread().getName());
    }

    /**
     * Only sets a flag. The loop sees it after its next read and stops before writing that buffer,
     * unless that buffer ends the stream.
     */
    public void pause() {
        stopRequested = true;
    }

    /**
     * Both flags are set together under the lock. The loop sees stopRequested and then lets
     * cancelRequested choose cancel over pause.
     */
    public void cancel() {
        synchronized(this) {
            stopRequested = true;
            cancelRequested = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.i(TAG, "finalize " + id);
    }

    @Override
    public void run() {
        // This runs before the completeness check, so even a finished item passes through status
        // 3.
        markStarted();

        URL url = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;

        //如果已经完整下载，则直接标识完成
        if (item.downloadedBytes > 0 && item.downloadedBytes == item.contentSize) {
            markCompleted();
            return;
        }

        try {
            url = new URL(item.url);
            conn = (HttpURLConnection) url.openConnection();

            if (item.downloadedBytes > 0) {
                // Open-ended range from the saved offset: with 1000 bytes already saved this asks
                // for "bytes=1000-".
                conn.setRequestProperty("Range", "bytes=" + item.downloadedBytes + "-");
            }

            in = conn.getInputStream();
            if (in == null) {
                throw new IOException("inputstream is null");
            }
            // A server that ignores the Range request sends the whole file again: start it over.
            if (item.downloadedBytes > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                item.downloadedBytes = 0;
            }

            // This is -1 when the server sends no length; on a 206 reply it counts only the
            // remaining bytes.
            long len = conn.getContentLength();
            Log.i(TAG, "content length is " + len);

            // previousLength records whether the size was already known, so _length is written only
            // the first time it is learned.
            long previousLength = length;
            if (item.downloadedBytes > 0) {
                if (length <= 0 && len > 0) {
                    // For example, 1000 bytes saved and 4000 remaining give length 5000. This runs
                    // only when no size was known before.
                    length = len + item.downloadedBytes;
                }
            } else if (len > 0) {
                length = len;
            }

            if (length <= 0) {
                // -1 marks a progress value that cannot be computed without a size.
                item.progressPercent = -1;
            } else if (previousLength <= 0) {
                ContentValues values = new ContentValues();
                values.put("_length", length);
                dao.update(id, values);
            }
            // The listener gets one length callback before any data is written.
            notifyLengthChanged();

            // A resumed download appends, so the file must hold exactly downloadedBytes bytes for
            // the resumed data to land in place; one from the start replaces the file.
            fos = new FileOutputStream(item.path, item.downloadedBytes > 0);

            byte[] buffer = new byte[1024 * 16];
            int unreportedLength = 0;
            int bytesRead = 0;
            for (bytesRead = in.read(buffer); -1 != bytesRead; bytesRead = in.read(buffer)) {
                boolean stop;
                boolean cancel;
                // Both flags are read under one lock so a cancel is never seen half set.
                synchronized (this) {
                    stop = stopRequested;
                    cancel = cancelRequested;
                }
                if (stop) {
                    if (cancel) {
                        markCanceled();
                    } else {
                        // On pause, the bytes just read are neither written nor counted, so the
                        // next Range request fetches them again, unless they end the stream.
                        if (in.read() == -1) {
                            fos.write(buffer, 0, bytesRead);
                            item.downloadedBytes += bytesRead;
                            markCompleted();//处理下载中间停止的情况
                        } else {
                            markPaused();
                        }
                    }
                    // After break, bytesRead is not -1, so the block after the loop does not mark
                    // the task a second time.
                    break;
                }

                unreportedLength += bytesRead;
                fos.write(buffer, 0, bytesRead);
                // downloadedBytes grows only after a successful write, so it always matches the
                // bytes in the file and a later Range request resumes in the right place.
                item.downloadedBytes += bytesRead;

                if (unreportedLength >= MIN_REFRESH_SIZE) {
                    notifyLengthChanged();
                    unreportedLength = 0;
                }
            }

            boolean cancel;
            synchronized(this) {
                // Read again because a cancel can arrive after the last buffer was checked.
                cancel = cancelRequested;
            }
            // the stream ended, without a stop request or before the loop saw one
            if (bytesRead == -1) {
                if (cancel) {
                    markCanceled();
                } else {
                    markCompleted();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from a bad URL to an I/O error, ends with status 5. downloadedBytes
            // keeps what was written, so a later run can resume.
            markException();
        } finally {
            // Errors from closing are ignored so the remaining resources are still released.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }

        Log.i(TAG, "task " + id + " end in thread " + Thread.currentThread().getName());
    }
}
