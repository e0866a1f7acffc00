/*
 * Runs downloads in an Android service that talks to clients only through Messenger messages:
 * IncomingHandler decodes each request by its what code and Bundle keys such as _id and _url, then
 * calls the service's query, start, pause and cancel methods. Records are loaded from the
 * _downloads table into items, itemsById and itemsByUrl when the service is created, and each
 * started download becomes a DownloadTask kept in runningTasks and run on a small thread pool. The
 * tasks report back through the DownloadListener callbacks, which update the cached DownloadItem
 * and push it to every registered client and to clients registered for that item's URL.
 * stopHandler stops the service ten seconds after the last start, unbind or task end, unless a
 * client is bound or a task is still present.
 */
package com.brabeza.library.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements DownloadListener {
  private static final String TAG = "DownloadService";

  /**
   * Server-to-client codes; they share numbers with the client-to-server codes below, so a code
   * means something only together with its direction.
   */
  public static final int MSG_S2C_RESPOND_DOWNLOAD_ITEM_LIST = 1;
  public static final int MSG_S2C_RESPOND_DOWNLOAD_ITEM_WITH_SPECIFIC_URL = 2;
  public static final int MSG_S2C_INSERT_DOWNLOAD_ITEM = 3;
  public static final int MSG_S2C_DELETE_DOWNLOAD_ITEM = 4;
  public static final int MSG_S2C_UPDATE_DOWNLOAD_ITEM = 6;

  public static final int MSG_S2C_START_TASK_WITH_URL_ERROR = 10;

  public static final int MSG_C2S_QUERY_DOWNLOAD_ITEM_WITH_SPECIFIC_URL = 2;
  public static final int MSG_C2S_QUERY_DOWNLOAD_ITEM_LIST = 3;
  public static final int MSG_C2S_START_TASK = 4;
  public static final int MSG_C2S_PAUSE_TASK = 5;
  public static final int MSG_C2S_RESUME_TASK = 6;
  public static final int MSG_C2S_CANCEL_TASK = 7;
  public static final int MSG_C2S_CANCEL_ALL = 8;
  public static final int MSG_C2S_PAUSE_ALL = 9;
  public static final int MSG_C2S_RESUME_ALL = 10;
  public static final int MSG_C2S_START_TASK_WITH_URL = 20;

  // Client register and unregister issue.
  public static final int MSG_C2S_REGISTER_CLIENT = 101;
  public static final int MSG_C2S_UNREGISTER_CLIENT = MSG_C2S_REGISTER_CLIENT + 1;
  // Register a client which has a target url. This means that this client is
  // only interested in this url's status of being downloaded.
  public static final int MSG_C2S_REGISTER_CLIENT_WITH_SPECIFIC_URL = MSG_C2S_UNREGISTER_CLIENT + 1;
  public static final int MSG_C2S_UNREGISTER_CLIENT_WITH_SPECIFIC_URL = MSG_C2S_REGISTER_CLIENT_WITH_SPECIFIC_URL + 1;

  public static final int ERROR_CODE_DATABASE = 1;

  private TaskExecutor executor;
  /**
   * Keyed by download id; an entry exists from the moment a task is queued until a complete,
   * cancel, pause or exception callback removes it, and it both blocks a second start for that id
   * and keeps the service from stopping.
   */
  private HashMap<Long, DownloadTask> runningTasks;
  /**
   * items keeps load and insert order and is what list queries and resumeAll read, while the
   * callbacks read itemsById; startTask can add an item to itemsById alone.
   */
  private HashMap<Long, DownloadItem> itemsById;
  private HashMap<String, DownloadItem> itemsByUrl;
  private ArrayList<DownloadItem> items;
  private BroadcastReceiver mediaReceiver;

  /**
   * Stays -1 until the first onStartCommand; stopSelf(int) stops the service only if this is still
   * the newest start id.
   */
  private int lastStartId = -1;
  private boolean serviceBound;

  /**
   * Handles the delayed message from scheduleStop; if a client is bound or a task is present it
   * does nothing, and the next try comes from the next unbind, start command or task end.
   */
  private Handler stopHandler = new Handler() {
    public void handleMessage(Message msg) {
      // check if we are still in use
      if (serviceBound) {
        Log.i(TAG, "gotoStopState(), service is in use, skip");
        return;
      }
      if (runningTasks.size() > 0) {
        Log.i(TAG, "gotoStopState(), there are downloading tasks running in service, skip");
        return;
      }
      Log.i(TAG, "gotoStopState(), stopSelf with start id " + lastStartId);
      stopSelf(lastStartId);
    }
  };

  private DownloadDao storage;

  private ArrayList<Messenger> clients = new ArrayList<>();
  /**
   * Maps an interested URL to the Messengers registered for it; a client registered twice appears
   * twice.
   */
  private HashMap<String, ArrayList<Messenger>> urlClients = new HashMap<>();

  public DownloadService() {
    executor = new TaskExecutor();
    runningTasks = new HashMap<>();
    itemsById = new HashMap<>();
    itemsByUrl = new HashMap<>();
    items = new ArrayList<>();
  }

  /**
   * Returns the first item in items whose url equals the argument, or null: reaching the last
   * index without a match clears item, and an empty list never sets it.
   */
  private DownloadItem findItemByUrl(String url) {
    // linear search
    DownloadItem item = null;
    ArrayList<DownloadItem> items = this.items;
    int len = items.size();
    for (int i = 0; i < len; i++) {
      item = items.get(i);
      if (item.url.equals(url)) {
        break;
      }
      if (i == (len - 1)) {
        item = null;
      }
    }
    return item;
  }

  /**
   * Rebuilds the in-memory caches from every row whose status is not -1, measures each file on
   * disk for real progress, and rewrites rows still in status 1 or 3 (set at insert and by
   * onDownloadStart) to 2, so a restart never shows them as active.
   */
  private void loadRecordsFromDatabase () {
    SQLiteDatabase db = DownloadDatabaseHelper.getWritableDb(this);
    String sql = "SELECT * FROM _downloads WHERE _download_status != -1";
    Cursor c = db.rawQuery(sql, null);
    if (c != null) {
      int idIndex = c.getColumnIndex("_id");
      int urlIndex = c.getColumnIndex("_url");
      int pathIndex = c.getColumnIndex("_path");
      int statusIndex = c.getColumnIndex("_download_status");
      int lengthIndex = c.getColumnIndex("_length");
      int labelIndex = c.getColumnIndex("_label");
      ArrayList<Long> badRecords = new ArrayList<>();
      while (c.moveToNext()) {
        long id = c.getLong(idIndex);
        String url = c.getString(urlIndex);
        String path = c.getString(pathIndex);
        int status = c.getInt(statusIndex);
        long length = c.getLong(lengthIndex);
        String label = c.getString(labelIndex);

        if (status == 3 || status == 1) {
          // these two states should be error, correct them to paused
          status = 2;
          // Ids are collected so one UPDATE fixes them all after the cursor is closed.
          badRecords.add(id);
        }
        DownloadItem it = new DownloadItem();
        it.downloadId = id;
        it.url = url;
        it.status = status;
        it.contentSize = length;
        it.path = path;
        it.label = label;
        File f = new File(path);
        if (f.exists() && f.isFile()) {
          // record the actual downloaded bytes, it may differ from the
          // content length within database record
          long realBytes = f.length();
          it.downloadedBytes = realBytes;
          // Example: 512000 bytes on disk for a 2048000-byte record gives 25; the multiply is done
          // in long so large files do not overflow.
          if (it.contentSize > 0) {
            it.progressPercent = (int) ((realBytes * 100L) / it.contentSize);
          } else {
            it.progressPercent = -1;
          }
        } else {
          // -2 marks a record whose path is missing or is not a regular file.
          it.downloadedBytes = 0L;
          it.progressPercent = -2;
        }
        it.running = false;
        items.add(it);
        itemsById.put(id, it);
        itemsByUrl.put(url, it);
      }
      c.close();
      Log.i(TAG, "loadDownloadRecordsFromDatabase() load " + itemsById.size() + " records");
      final int resetSize = badRecords.size();
      if (resetSize > 0) {
        Log.i(TAG, "Got " + resetSize + " error records in database");
        // Builds an SQL list such as (4, 9) for the IN clause.
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < resetSize; i++) {
          sb.append(badRecords.get(i));
          if (i != (resetSize - 1)) {
            sb.append(", ");
          }
        }
        sb.append(")");
        ContentValues values = new ContentValues();
        values.put("_download_status", 2);
        int cnt = db.update("_downloads", values, "_id IN " + sb.toString(), null);
        Log.i(TAG, "Correct " + cnt + " records");
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.i(TAG, "onBind");
    serviceBound = true;
    stopHandler.removeCallbacksAndMessages(null);
    if (messenger == null) {
      messenger = new Messenger(new IncomingHandler(this));
    }
    return messenger.getBinder();
  }

  /**
   * Holds the service weakly, so each case fetches it and does nothing if it is gone; it is
   * created in onBind and so runs on the main thread's Looper.
   */
  private static final class IncomingHandler extends Handler {
    private WeakReference<DownloadService> serviceRef;
    private IncomingHandler(DownloadService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MSG_C2S_QUERY_DOWNLOAD_ITEM_LIST: {
          Log.i(TAG, "client request download items");
          DownloadService s = serviceRef.get();
          if (s != null) {
            Message reply = Message.obtain();
            reply.what = MSG_S2C_RESPOND_DOWNLOAD_ITEM_LIST;
            Bundle data = new Bundle();
            // Sends the live cached items, parceled on send; the request must set replyTo.
            DownloadItem[] array = new DownloadItem[s.items.size()];
            s.items.toArray(array);
            data.putParcelableArray("_items", array);
            reply.setData(data);
            try {
              msg.replyTo.send(reply);
            } catch (RemoteException ignore) {
            }
          }
          break;
        }
        case MSG_C2S_QUERY_DOWNLOAD_ITEM_WITH_SPECIFIC_URL: {
          Log.i(TAG, "client request download item with specific url");
          DownloadService s = serviceRef.get();
          if (s != null) {
            Message reply = Message.obtain();
            reply.what = MSG_S2C_RESPOND_DOWNLOAD_ITEM_WITH_SPECIFIC_URL;
            // The request must carry data with a _url string; when nothing matches, the reply
            // holds a null _item.
            Bundle bundle = msg.peekData();
            String url = bundle.getString("_url");
            bundle = new Bundle();
            DownloadItem it = s.findItemByUrl(url);
            bundle.putParcelable("_item", it);
            reply.setData(bundle);
            try {
              msg.replyTo.send(reply);
            } catch (RemoteException ignore) {
            }
          }
          break;
        }
        // MSG_C2S_RESUME_TASK below calls the same startTask, which ignores ids already running.
        case MSG_C2S_START_TASK:
          DownloadService s = serviceRef.get();
          if (s != null) {
            long taskId = msg.getData().getLong("_id");
            s.startTask(taskId);
          }
          break;
        case MSG_C2S_PAUSE_TASK:
          s = serviceRef.get();
          if (s != null) {
            long taskId = msg.getData().getLong("_id");
            s.pauseTask(taskId);
          }
          break;
        case MSG_C2S_START_TASK_WITH_URL: {
          DownloadService ts = serviceRef.get();
          if (ts != null) {
            ts.startTaskWithUrl(msg);
          }
          break;
        }
        case MSG_C2S_RESUME_TASK:
          DownloadService ds = serviceRef.get();
          if (ds != null) {
            long taskId = msg.getData().getLong("_id");
            ds.startTask(taskId);
          }
          break;
        case MSG_C2S_CANCEL_TASK:
          ds = serviceRef.get();
          if (ds != null) {
            long taskId = msg.getData().getLong("_id");
            ds.cancelTask(taskId);
          }
          break;
        // Adds replyTo to the list that notifyClients sends every update to; registering twice
        // adds it twice.
        case MSG_C2S_REGISTER_CLIENT: {
          // register client, we could send updates to it
          Log.i(TAG, "Register [" + msg.replyTo.toString() + "]");
          Messenger c = msg.replyTo;
          DownloadService st = serviceRef.get();
          if (st != null) {
            st.clients.add(c);
          }
          break;
        }
        case MSG_C2S_REGISTER_CLIENT_WITH_SPECIFIC_URL: {
          // register client, we could send updates to it. One thing to do here
          // is that the client should attach the url with this message
          Log.i(TAG, "Register client [" + msg.replyTo.toString() + "] with interested url");
          // Both _has_interested_url set to true and a non-null _interested_url are needed;
          // otherwise nothing is registered and only a warning is logged.
          boolean hasUrl = false;
          String url = null;
          Bundle data = msg.peekData();
          if (data != null) {
            hasUrl = data.getBoolean("_has_interested_url");
            url = data.getString("_interested_url");
          }

          Messenger c = msg.replyTo;
          DownloadService st = serviceRef.get();
          if (st != null) {
            if (hasUrl && url != null) {
              ArrayList<Messenger> clients = st.urlClients.get(url);
              if (clients == null) {
                clients = new ArrayList<>();
                clients.add(c);
                st.urlClients.put(url, clients);
              } else {
                clients.add(c);
              }
            } else {
              Log.w(TAG, "Register a client which has interested url, but wrong data was attached within this message");
            }
          }
          break;
        }
        case MSG_C2S_UNREGISTER_CLIENT: {
          // unregister client, we should not send updates to it anymore
          Log.i(TAG, "Unregister [" + msg.replyTo.toString() + "]");
          Messenger c = msg.replyTo;
          DownloadService st = serviceRef.get();
          if (st != null) {
            // ArrayList.remove drops only the first matching Messenger.
            boolean result = st.clients.remove(c);
            Log.i(TAG, "Unregister [" + msg.replyTo.toString() + "] result=" + result);
          }
          break;
        }
        case MSG_C2S_UNREGISTER_CLIENT_WITH_SPECIFIC_URL: {
          // unregister client, we should not send updates to it anymore. One thing
          // to do here is that the client should attach the url with this message
          Log.i(TAG, "Unregister client [" + msg.replyTo.toString() + "] with interested url");
          String url = null;
          Bundle data = msg.peekData();
          if (data != null) {
            url = data.getString("_interested_url");
          }
          Messenger c = msg.replyTo;
          DownloadService st = serviceRef.get();
          if (st != null) {
            if (url != null) {
              ArrayList<Messenger> clients = st.urlClients.get(url);
              if (clients != null) {
                boolean result = clients.remove(c);
                if (!result) {
                  Log.w(TAG, "Tried to unregister a client which had not yet registered, not found in list");
                } else {
                  Log.i(TAG, "Unregister client [" + c.toString() + "] success");
                }
              } else {
                Log.w(TAG, "Tried to unregister a client which had not yet registered, list is null");
              }

            } else {
              Log.w(TAG, "Unregister a client which has interested url, but wrong data was attached within this message");
            }
          }
          break;
        }
        case MSG_C2S_CANCEL_ALL: {
          DownloadService st = serviceRef.get();
          if (st != null) {
            st.cancelAll();
          }
          break;
        }
        case MSG_C2S_PAUSE_ALL: {
          DownloadService st = serviceRef.get();
          if (st != null) {
            st.pauseAll();
          }
          break;
        }
        case MSG_C2S_RESUME_ALL: {
          DownloadService st = serviceRef.get();
          if (st != null) {
            st.resumeAll();
          }
          break;
        }
        default:
          throw new IllegalArgumentException("unknown msg " + msg.what);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "onCreate");
    storage = DownloadDao.getInstance(this);
    loadRecordsFromDatabase();
    registerMediaReceiver();
    scheduleStop();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "onStartCommand, startId=" + startId);
    lastStartId = startId;
    stopHandler.removeCallbacksAndMessages(null);
    scheduleStop();
    return START_NOT_STICKY;
  }

  @Override
  public void onRebind(Intent intent) {
    Log.i(TAG, "onRebind");
    serviceBound = true;
    stopHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.i(TAG, "onUnbind");
    serviceBound = false;
    scheduleStop();
    return false;
  }

  /**
   * Drops any pending stop message before posting a new one 10 * 1000 ms later, so only the latest
   * call counts.
   */
  private void scheduleStop() {
    stopHandler.removeCallbacksAndMessages(null);
    stopHandler.sendEmptyMessageDelayed(0, 10 * 1000);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestroy");
    executor.shutdown();
    if (mediaReceiver != null) {
      unregisterReceiver(mediaReceiver);
      mediaReceiver = null;
    }
  }

  /**
   * Recreates the storage directories when media is mounted and pauses every task when media is
   * ejected; the file scheme is required because these broadcasts carry a file: data URI, which a
   * filter without a scheme does not match.
   */
  private void registerMediaReceiver() {
    if (mediaReceiver == null) {
      mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          DownloadUtil.log(TAG, "mediaReceiver receive action " + action);
          if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            storage.initDirectories();
          } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            pauseAll();
          }
        }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_MEDIA_EJECT);
      filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      filter.addDataScheme("file");
      registerReceiver(mediaReceiver, filter);
    }
  }

  /**
   * The lock makes the containsKey check and the put one step, so two start requests for the same
   * id cannot both queue a task. The task gets the cached item itself, not a copy, and 0 where
   * startTaskWithUrl passes the client's request id; an id missing from the cache is fetched
   * through storage and added to itemsById only.
   */
  private void startTask(long taskId) {
    synchronized (this) {
      if (runningTasks.containsKey(taskId)) {
        Log.i(TAG, "task with id " + taskId + " is already running, ignore");
        return;
      }
      DownloadItem it;
      if (!itemsById.containsKey(taskId)) {
        it = storage.findById(taskId);
        it.running = true;
        itemsById.put(taskId, it);
      } else {
        it = itemsById.get(taskId);
        it.running = true;
      }
      DownloadTask task = new DownloadTask(it, 0);
      task.listener = this;
      runningTasks.put(taskId, task);
      executor.execute(task);
    }
  }

  private Messenger messenger;

  /**
   * Two core threads with an unbounded queue means at most two downloads run at once and the rest
   * wait; the empty handler drops rejected tasks without notice.
   */
  private static class TaskExecutor extends ThreadPoolExecutor {
    public TaskExecutor() {
      super(2, 5, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
              new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                }
              });
    }
  }

  @Override
  public void onDownloadStart(DownloadTask task) {
    DownloadItem it = itemsById.get(task.id);
    it.status = 3;
    notifyClients(task.id);
  }

  @Override
  public void onDownloadComplete(DownloadTask task) {
    // if download completes, clean the running task map
    synchronized (this) {
      runningTasks.remove(task.id);
      scheduleStop();
    }
    DownloadItem it = itemsById.get(task.id);
    it.running = false;
    it.status = 4;
    // For tasks from startTaskWithUrl task.item is a copy, so the final size and byte count must
    // be brought back into the cached item here.
    it.contentSize = task.length;
    it.downloadedBytes = task.item.downloadedBytes;
    it.progressPercent = 100;
    notifyClients(task.id);
  }

  @Override
  public void onDownloadCancel(DownloadTask task) {
    // if download gets canceled, clean the running task map
    synchronized (this) {
      runningTasks.remove(task.id);
      scheduleStop();
    }
    DownloadItem it = itemsById.get(task.id);
    it.running = false;
    it.status = 6;
    it.contentSize = task.length;
    it.downloadedBytes = 0;
    it.progressPercent = 0;
    notifyClients(task.id);
  }

  @Override
  public void onDownloadPause(DownloadTask task) {
    // if download gets paused, clean the running task map
    synchronized (this) {
      runningTasks.remove(task.id);
      scheduleStop();
    }
    DownloadItem it = itemsById.get(task.id);
    it.running = false;
    it.status = 2;
    it.contentSize = task.length;
    it.downloadedBytes = task.item.downloadedBytes;
    if (it.contentSize > 0) {
      it.progressPercent = (int) ((it.downloadedBytes * 100) / it.contentSize);
    }
    notifyClients(task.id);
  }

  /**
   * Only asks the task to pause; the map entry is removed solely by the listener callbacks, and
   * unknown ids are ignored.
   */
  private void pauseTask(long taskId) {
    synchronized (this) {
      Log.i(TAG, "pauseTask " + taskId);
      DownloadTask task = runningTasks.get(taskId);
      if (task != null) {
        task.pause();
      }
    }
  }

  /**
   * Unknown ids are ignored; the entry stays until a callback removes it.
   */
  private void cancelTask(long taskId) {
    synchronized (this) {
      DownloadTask task = runningTasks.get(taskId);
      if (task != null) {
        task.cancel();
      }
    }
  }

  /**
   * Java locks are reentrant, so the nested synchronized in cancelTask does not block while this
   * method holds the lock.
   */
  private void cancelAll() {
    synchronized (this) {
      Set<Long> keys = runningTasks.keySet();
      for (Long key : keys) {
        cancelTask(key);
      }
    }
  }

  private void pauseAll() {
    synchronized (this) {
      Set<Long> keys = runningTasks.keySet();
      for (Long key : keys) {
        pauseTask(key);
      }
    }
  }

  /**
   * Restarts every item in items with status 2, the status set by onDownloadPause or by the
   * load-time correction; startTask skips ids already present.
   */
  private void resumeAll() {
    synchronized (this) {
      for (DownloadItem it : items) {
        if (it.status == 2) {
          startTask(it.downloadId);
        }
      }
    }
  }

  @Override
  public void onDownloadLenChanged(DownloadTask task) {
    DownloadItem item = itemsById.get(task.id);
    item.contentSize = task.length;
    item.downloadedBytes = task.item.downloadedBytes;
    int pg;
    if (item.contentSize > 0) {
      pg = (int) ((item.downloadedBytes * 100) / item.contentSize);
      if (pg > item.progressPercent) {
        item.progressPercent = pg;
        notifyClients(task.id);
      }
    } else {
      notifyClients(task.id);
    }
  }

  @Override
  public void onDownloadException(DownloadTask task) {
    // if download fails, clean the running task map
    synchronized (this) {
      runningTasks.remove(task.id);
      scheduleStop();
    }
    DownloadItem it = itemsById.get(task.id);
    it.running = false;
    it.status = 5;
    it.contentSize = task.length;
    it.downloadedBytes = task.item.downloadedBytes;
    if (it.contentSize > 0) {
      it.progressPercent = (int) ((100L * it.downloadedBytes) / it.contentSize);
    }
    notifyClients(task.id);
  }

  /**
   * Builds a new Message for each client because a Message can be sent only once; a
   * RemoteException from a dead client is swallowed and the client stays registered. A client in
   * both lists gets the update twice, and the id must be in itemsById or item.url throws.
   */
  private void notifyClients(long downloadId) {
    DownloadItem item = itemsById.get(downloadId);
    final int len = clients.size();
    for (int i = 0; i < len; i++) {
      Messenger client = clients.get(i);
      Message msg = Message.obtain();
      msg.what = MSG_S2C_UPDATE_DOWNLOAD_ITEM;
      Bundle bundle = new Bundle();
      bundle.putParcelable("_item", item);
      bundle.putLong("_task_id", downloadId);
      msg.setData(bundle);
      try {
        client.send(msg);
      } catch (RemoteException e) {
        // client lost
      }
    }
    // we should still send notification to urlClients
    ArrayList<Messenger> clients = urlClients.get(item.url);
    if (clients != null) {
      int clientLen = clients.size();
      for (int i = 0; i < clientLen; i++) {
        Messenger client = clients.get(i);
        Message msg = Message.obtain();
        msg.what = MSG_S2C_UPDATE_DOWNLOAD_ITEM;
        Bundle bundle = new Bundle();
        bundle.putParcelable("_item", item);
        bundle.putLong("_task_id", downloadId);
        msg.setData(bundle);
        try {
          client.send(msg);
        } catch (RemoteException e) {
          // client lost
        }
      }
    }
  }

  /**
   * Finds a cached item with this URL or inserts a new record, tells the requester of a database
   * failure or of the new insert, then queues a task on a copy of the item, so the task's changes
   * reach the cache only through the listener callbacks.
   */
  private void startTaskWithUrl(Message requestMsg) {
    Log.i(TAG, "startTaskWithUrl");
    Bundle data = requestMsg.getData();
    if (data == null) {
      Log.i(TAG, "startTaskWithUrl, msg.getData() returned null");
      return;
    }
    String url = data.getString("_url");
    String path = data.getString("_path");
    String label = data.getString("_label");
    int requestId = data.getInt("_request_id");
    DownloadItem it = null;
    Collection<DownloadItem> values = itemsById.values();
    for (DownloadItem temp : values) {
      if (temp.url.equals(url)) {
        it = temp;
        break;
      }
    }
    long id;
    boolean insertNewOne = false;
    if (it == null) {
      // new item, insert into database
      it = new DownloadItem();
      it.url = url;
      it.label = label;
      it.status = 1;
      // Without a path, the file goes in the cache directory, named after the current time in
      // milliseconds plus .xdat and retried until the name is unused.
      if (path != null && path.length() > 0) {
        it.path = path;
      } else {
        storage.initDirectories();
        String parentDir = storage.getCachePath();
        File probable = new File(parentDir, String.valueOf(System.currentTimeMillis()) + ".xdat");
        while (probable.exists()) {
          probable = new File(parentDir, String.valueOf(System.currentTimeMillis()) + ".xdat");
        }
        it.path = probable.getPath();
      }
      // Only an id above 0 puts the new item into the three caches.
      id = storage.insert(it);
      if (id > 0) {
        it.downloadId = id;
        itemsById.put(id, it);
        itemsByUrl.put(url, it);
        items.add(it);
        insertNewOne = true;
      }
    } else {
      id = it.downloadId;
    }

    // The reply carries the client's _request_id so it can match the error to its request.
    if (id < 0) {
      // notify CLIENT that we can't start task due to insert errors
      Message msg = Message.obtain();
      msg.what = MSG_S2C_START_TASK_WITH_URL_ERROR;
      Bundle bundle = new Bundle();
      bundle.putInt("_request_id", requestId);
      bundle.putInt("_error", ERROR_CODE_DATABASE);
      msg.setData(bundle);
      try {
        requestMsg.replyTo.send(msg);
      } catch (RemoteException e) {
        // client lost
      }
      return;
    }

    if (insertNewOne) {
      // notify CLIENT that we have a new insert
      Log.i(TAG, "startTaskWithUrl, insert one download item into database");
      Message msg = Message.obtain();
      msg.what = MSG_S2C_INSERT_DOWNLOAD_ITEM;
      Bundle bundle = new Bundle();
      bundle.putInt("_request_id", requestId);
      bundle.putParcelable("_item", it);
      msg.setData(bundle);
      try {
        requestMsg.replyTo.send(msg);
      } catch (RemoteException e) {
        // client lost
      }
    }

    synchronized (this) {
      if (runningTasks.containsKey(id)) {
        Log.i(TAG, "task with id " + id + " is already running, ignore");
        return;
      }
      // Unlike startTask, the task gets a copy; the callbacks copy length and downloadedBytes back
      // from task.item.
      DownloadItem itToExecute = it.copy();
      DownloadTask task = new DownloadTask(itToExecute, requestId);
      task.listener = this;
      runningTasks.put(id, task);
      executor.execute(task);
    }
  }
}
