/*
 * Runs a startup pipeline that ends by launching the game activity. A non-cancelable warning
 * dialog fades out, then the required permissions are checked. The pipeline then extracts local
 * obb and so resources, fetches a remote key=value config to compare versions, downloads any newer
 * patches one at a time through a bound DownloadService, applies them through ResourceManager,
 * installs the native library directory and loads the game class. Each stage is an AsyncTask whose
 * onPostExecute starts the next stage, or shows an error dialog carrying a numeric stage code. The
 * download worker thread blocks on per-patch locks, which the service's reply handler releases on
 * the main thread.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabeza.library.download.DownloadItem;
import com.brabeza.library.download.DownloadService;
import com.brabeza.library.download.DownloadUtil;
import com.evrivel.ue4.resources.ResourceIds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity also listens for clicks on the single action button, which launches the game
 * through startGameActvity.
 */
public class CheckUpdateActivity extends Activity implements View.OnClickListener{
    private static final String kTag = "CheckUpdateActivity";

    private ProgressBar progressBar;
    private Button actionButton;
    private TextView statusText;

    /**
     * Assigned only by LoadGameTask through Class.forName, and read by startGameActvity as the
     * target of the launch Intent.
     */
    private Class<?> gameClass;

    /**
     * Set by onPause and cleared by onResume.
     */
    private boolean paused;

    // Permissions must be handled on Android 6.0 and newer hardware
    private static final int kPermissionsRequestCode = 100;

    /**
     * The state argument is the stage code shown to the user; the shown callers pass 0 (pre-M
     * permission failure), 1 (local extraction), 2 (update check), 3 (download), 4 (resource
     * replace) and 5 (game load). The only button finishes the activity, so every error ends the
     * pipeline.
     */
    private void showErrorDialog(int state)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ResourceIds.Strings.cua_error_title);
        // The stage number is formatted as a string into the resource's placeholder; for example,
        // state 2 fills it with "2".
        builder.setMessage(String.format(getString(ResourceIds.Strings.cua_error_occurred), String.valueOf(state)));
        builder.setPositiveButton(ResourceIds.Strings.cua_btn_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        // If show() throws, the exception is swallowed and no dialog appears.
        try
        {
            builder.show();
        }
        catch(Exception e){

        }
    }

    /**
     * Both buttons finish this activity. Settings also opens the system app-details screen for
     * this package, where the user can grant permissions by hand.
     */
    private void showPermissionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Setting");
        builder.setMessage("To make this app work properly, please grant necessary permissions.");
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Returns true only when every permission listed by PlatformUtils.loadRequiredPermissions is
     * already granted. Otherwise it returns false after starting the next step: on M and newer a
     * runtime request, answered in onRequestPermissionsResult, and below M error dialog 0. The
     * caller must treat false as "wait", not as a failure.
     */
    private boolean checkAppPermission() {
        Log.i(kTag, "checkAppPermission");
        mUpdateState = 1;

        PackageManager pm = getPackageManager();
        ArrayList<String> permissionRequired = new ArrayList<String>();
        PlatformUtils.loadRequiredPermissions(this, permissionRequired);
        // Granted entries are removed through the iterator, which avoids a
        // ConcurrentModificationException. For example, three listed permissions with two granted
        // leave one entry, and that entry triggers the request.
        Iterator<String> it = permissionRequired.iterator();
        while (it.hasNext()) {
            String name = it.next();
            if (pm.checkPermission(name, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                it.remove();
            }
        }

        // An empty list from the loader also counts as all granted.
        if (permissionRequired.size() == 0) {
            Log.i(kTag, "All permissions are granted");
            return true;
        }

        Log.i(kTag, "checkAppPermission1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(kTag, "checkAppPermission3");
            // The request code is what onRequestPermissionsResult matches to recognise this
            // answer.
            requestPermissions(permissionRequired.toArray(new String[0]), kPermissionsRequestCode);
        }
        else{
            Log.i(kTag, "checkAppPermission2");
            showErrorDialog(0);
        }

        return false;
    }

    /**
     * Must run on the UI thread: it replaces the content view and executes an AsyncTask. The
     * action button starts out invisible, and the pipeline begins with CheckLocalResourceTask.
     */
    private void initMainView() {
        setContentView(ResourceIds.Layouts.cua_main);

        actionButton = findViewById(ResourceIds.ViewIds.btn_content_action);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(View.INVISIBLE);

        statusText = findViewById(ResourceIds.ViewIds.tv_content_download_status_desc);
        progressBar = findViewById(ResourceIds.ViewIds.pb_content_progress);
        progressBar.setIndeterminate(false);

        final CheckLocalResourceTask task = new CheckLocalResourceTask();
        task.execute();
    }

    /**
     * Back finishes the activity only after LoadGameTask has been constructed (state 5). In
     * earlier stages the task is moved to the background instead, so running AsyncTasks and
     * downloads keep going.
     */
    @Override
    public void onBackPressed() {
        if(mUpdateState == 5){
            finish();
        }
        else{
            moveTaskToBack(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Launches the game directly; it depends on gameClass already being set.
        if (v.getId() == ResourceIds.ViewIds.btn_content_action) {
            startGameActvity();
        }
    }

    /**
     * Full-screen dialog shown as soon as the activity is created; fadeOutTask later fades and
     * dismisses it.
     */
    protected Dialog gameWarningDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 when the style does not exist, and a Dialog built with theme 0
        // falls back to the default dialog theme.
        int theme = getResources().getIdentifier("UE4GameWarningTheme",
                "style", getPackageName());
        gameWarningDialog = new Dialog(this, theme);
        gameWarningDialog.setCancelable(false);
        View decoreView = gameWarningDialog.getWindow().getDecorView();
        // The immersive flag exists only from API 19, hence the KITKAT guard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decoreView.setSystemUiVisibility(uiOptions);
        }
        gameWarningDialog.show();
        // After 1500 ms, scheduleFadeTask starts the fade on the Timer thread.
        schedule_Timer.schedule(scheduleFadeTask, 1000 + 500);

        Log.i(kTag, "onCreate()");
        // Created on the main thread, so runnables posted from CheckLocalResourceTask's background
        // thread can update statusText.
        mMainHandler = new Handler();

        // Both must run before any stage reads configuration; CheckUpdateTask reads
        // CheckUpdateServer and MobileNetworkDownloadConfirm from ConfigLoader.
        PlatformUtils.init(this);
        ConfigLoader.load(this);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            // On N and newer, replaces the process VM policy with one built with no checks
            // enabled.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        Log.i(kTag, "before getUE4SplashStyle");
        // Applied before any setContentView call so the layouts inflate with this theme; a missing
        // style yields id 0, and any exception is ignored.
        try {
            int splashStyleID = getResources().getIdentifier(
                    "UE4SplashTheme_CheckUpdate", "style", getPackageName());
            setTheme(splashStyleID);
        }
        catch (Exception e)
        {
        }

        Log.i(kTag, "after getUE4SplashStyle");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending fade ticks once the activity is gone; a cancelled Timer cannot schedule
        // again.
        schedule_Timer.cancel();

        Log.i(kTag, "onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Scans the results and stops at the first denial. If every permission is granted,
        // initMainView starts the pipeline; otherwise the settings dialog appears. With empty
        // arrays the loop does not run, and the flow continues as if all were granted.
        if (requestCode == kPermissionsRequestCode) {
            String firstFailedPermission = null;

            boolean bAllPermissionsGranted = true;
            for (int i = 0, l = permissions.length; i < l; i += 1)
            {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    firstFailedPermission = permissions[i];
                    bAllPermissionsGranted = false;
                    break;
                }
            }

            if (bAllPermissionsGranted){
                initMainView();
            }
            else {
                showPermissionDialog(firstFailedPermission);
                return;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (paused)
        {
            paused = false;
        }
    }

    /**
     * Main-thread handler that CheckLocalResourceTask uses to post status text.
     */
    private Handler mMainHandler;

    /**
     * Stage marker: -1 before any stage, then 1 for the permission check, 6 for local extraction,
     * 3 for the update check, 4 for download, 7 for replace and 5 for game load. Each stage's
     * constructor sets it; only onBackPressed reads it.
     */
    private int mUpdateState = -1;

    private Handler handler = new Handler();
    /**
     * Built during field initialisation, which runs on the main thread, so posts to it run on the
     * UI thread. The Timer tasks rely on this to touch views.
     */
    private Handler ui_Handler = new Handler();
    /**
     * A single Timer thread runs both the one-shot fade trigger and the repeating fade steps.
     */
    Timer schedule_Timer = new Timer();

    /**
     * One-shot task that hops to the UI thread, then schedules fadeOutTask on the same Timer to
     * repeat every 50 ms with no initial delay.
     */
    TimerTask scheduleFadeTask = new TimerTask() {
        @Override
        public void run() {
            Runnable updateUI = new Runnable() {
                public void run() {
                    schedule_Timer.schedule(fadeOutTask, 0, 50);
                }
            };
            ui_Handler.post(updateUI);
        }
    };
    /**
     * Each tick posts one UI step that lowers the dialog alpha by 0.15. Starting from the default
     * window alpha of 1.0, six steps reach about 0.1, and the seventh goes below zero. That step
     * clamps alpha to 0, dismisses the dialog and moves on to the permission check, roughly 350 ms
     * after the fade starts.
     */
    TimerTask fadeOutTask = new TimerTask() {
        @Override
        public void run() {
            Runnable updateUI = new Runnable() {
                public void run() {
                    if (!gameWarningDialog.isShowing()) {
                        return; // a step the timer posted before its cancel
                    }
                    Window win = gameWarningDialog.getWindow();
                    WindowManager.LayoutParams lyp = win.getAttributes();
                    lyp.alpha -= 0.15f;
                    Log.i(kTag, "mGameWarningDialog  alpha=" + lyp.alpha);
                    if (lyp.alpha <= 0.0f) {
                        lyp.alpha = 0.0f;
                        // Cancelling first stops new ticks; steps already queued are caught by the
                        // isShowing check above.
                        fadeOutTask.cancel();
                        gameWarningDialog.dismiss();
                        // This runs only once, on the step that reaches zero, because the dialog
                        // is dismissed just before. Without permissions the splash layout stays up
                        // while the request is pending.
                        if(!checkAppPermission()){
                            setContentView(ResourceIds.Layouts.cua_splash);
                        }
                        else{
                            initMainView();
                        }
                    }
                    win.setAttributes(lyp);
                }
            };
            ui_Handler.post(updateUI);
        }
    };
    /**
     * Fetches the remote config, compares its versions with the local ones from ResourceManager
     * and builds a patch list. onPostExecute then chooses between the download dialog, an
     * immediate download, or going straight to LoadGameTask.
     */
    private class CheckUpdateTask extends AsyncTask<String, int[], Integer> {

        /**
         * Filled only when an update is found; onPostExecute reads it only for the update result.
         */
        private ArrayList<PatchInfo> mPatchList;
        /**
         * Sum of the patch sizes, computed in onPostExecute; for example, obbSize 1000 and soSize
         * 500 give 1500. A missing size contributes 0.
         */
        private long mTotalDownloadSize;

        /**
         * Result codes returned from doInBackground and compared in onPostExecute.
         */
        private final int kCheckUpdateResultUpdate = 1;
        private final int kCheckUpdateResultError = 2;
        private final int kCheckUpdateResultUpToDate = 3;

        private ResourceManager mResManager = null;

        /**
         * Runs on the calling thread, which is the UI thread from
         * CheckLocalResourceTask.onPostExecute.
         */
        CheckUpdateTask() {
            Log.i(kTag, "Enter CheckObbAndSoUpdateTask");
            mUpdateState = 3;
            mResManager = ResourceManager.getInstance(CheckUpdateActivity.this);
        }

        @Override
        protected void onPreExecute() {
            statusText.setText(ResourceIds.Strings.cua_check_update);
            progressBar.setProgress(20);
        }

        /**
         * A total of 0 or less, as when both sizes were missing from the config, shows the
         * unknown-size text instead of a formatted size. Continue starts the download with the
         * same mPatchList; Exit finishes the activity.
         */
        private void showMobileDownloadDialog(final long downloadSize)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(CheckUpdateActivity.this);
            builder.setTitle(ResourceIds.Strings.cua_dlg_title_mobile_download);
            StringBuilder sizeText = new StringBuilder();
            if(downloadSize > 0) {
                sizeText.append(DownloadUtil.formatSize(downloadSize));
            }
            else{
                sizeText.append(getString(ResourceIds.Strings.cua_dlg_content_mobile_download_unknown_size));
            }
            builder.setMessage(String.format(getString(ResourceIds.Strings.cua_dlg_content_mobile_download), sizeText.toString()));
            builder.setPositiveButton(ResourceIds.Strings.cua_dlg_btn_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    DownloadObbAndSoTask task = new DownloadObbAndSoTask(mPatchList);
                    task.execute();
                }
            });
            builder.setNegativeButton(ResourceIds.Strings.cua_dlg_btn_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
            try
            {
                builder.show();
            }
            catch(Exception e){

            }
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // The configured server string is a format pattern that receives the installed version
            // code.
            String url = String.format(ConfigLoader.getValue("CheckUpdateServer"), mResManager.getVersionCode());
            Log.i(kTag, "Check update from server "+ url);

            // 每次通过http获取下来都分配一个HashMap
            HashMap<String, String> config = new HashMap<>();

            InputStream is = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            HttpURLConnection connection = null;

            // The body is read line by line as key=value pairs; for example, "obbVersion=4" stores
            // key obbVersion with value "4". A line whose value itself contains '=' splits into
            // more than two parts and is skipped. Empty keys or values are skipped, and a repeated
            // key overwrites the earlier one.
            try{
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);

                is = connection.getInputStream();
                inputStreamReader = new InputStreamReader(is);
                bufferedReader = new BufferedReader(inputStreamReader);

                String line;
                line = bufferedReader.readLine();
                while (line != null) {
                    if (!line.isEmpty()) {
                        String[] kv = line.split("=");
                        if (kv.length == 2 && !kv[0].isEmpty() && !kv[1].isEmpty()) {
                            String key = kv[0];
                            String value = kv[1];
                            config.put(key, value);
                        }
                    }
                    line = bufferedReader.readLine();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i(kTag, "Error when checking update, msg="+e.getMessage());
            }
            finally {
                if (is != null) {
                    try{
                        is.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (inputStreamReader != null) {
                    try{
                        inputStreamReader.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (bufferedReader != null) {
                    try{
                        bufferedReader.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (connection != null) {
                    try{
                        connection.disconnect();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            int oldObbVersion = mResManager.readObbVersion();
            int oldSoVersion = mResManager.readSoVersion();
            int newObbVersion;
            int newSoVersion;
            // Integer.valueOf throws NumberFormatException for a null or non-numeric string, so a
            // missing obbVersion or soVersion ends the check with error dialog 2.
            try
            {
                newObbVersion = Integer.valueOf(config.get("obbVersion"));
                newSoVersion = Integer.valueOf(config.get("soVersion"));
            }
            catch (Exception e)
            {
                Log.i(kTag, "Error when reading content from check update server, msg="+e.getMessage());
                e.printStackTrace();
                return kCheckUpdateResultError;
            }

            Log.i(kTag, "Obb version, old="+oldObbVersion + ", new=" + newObbVersion);
            Log.i(kTag, "So version, old="+oldSoVersion + ", new=" + newSoVersion);

            // An update is needed when either remote version is strictly greater. For example, old
            // obb 3 and so 5 against new 4 and 5 gives only an obb patch; equal or lower remote
            // versions count as up to date.
            if ((newObbVersion > oldObbVersion) || (newSoVersion > oldSoVersion)) {
                // Both URLs are built as patchurl plus the file name, even when only one of them
                // is used.
                String obbUrl = config.get("patchurl") + config.get("obbFile");
                String soUrl = config.get("patchurl") + config.get("soFile");

                Log.i(kTag, "Obb address=" + obbUrl);
                Log.i(kTag, "So address=" + soUrl);

                mPatchList = new ArrayList<PatchInfo>();
                if(newObbVersion > oldObbVersion){
                    PatchInfo info = new PatchInfo();
                    // Type 1 marks the obb patch and type 2 the so patch; ReplaceResourcesTask
                    // later passes type == 1 as replaceResource's first argument.
                    info.type = 1;
                    info.url = obbUrl;
                    info.version = newObbVersion;
                    // A missing or non-numeric obbSize is only logged and leaves size at 0; the
                    // patch is still added.
                    try
                    {
                        info.size = Long.valueOf(config.get("obbSize"));
                    }
                    catch (Exception e)
                    {
                        Log.e(kTag, "Config 'obbSize' is expected in ini config file");
                    }
                    mPatchList.add(info);
                }

                if(newSoVersion > oldSoVersion){
                    PatchInfo info = new PatchInfo();
                    info.type = 2;
                    info.url = soUrl;
                    info.version = newSoVersion;
                    // Same handling for soSize as for obbSize: a failure leaves size at 0.
                    try
                    {
                        info.size = Long.valueOf(config.get("soSize"));
                    }
                    catch (Exception e)
                    {
                        Log.e(kTag, "Config 'soSize' is expected in ini config file");
                    }
                    mPatchList.add(info);
                }

                return kCheckUpdateResultUpdate;
            }
            else {
                Log.i(kTag, "Already latest version");
                return kCheckUpdateResultUpToDate;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The Integer result is unboxed for each comparison with the int result codes.
            if (result == kCheckUpdateResultError) {
                showErrorDialog(2);
            }
            else {
                if (result == kCheckUpdateResultUpdate) {
                    progressBar.setProgress(100);
                    int patchCount = mPatchList.size();
                    String strDoneAndContinue = getString(ResourceIds.Strings.cua_check_update_done_with_objs_to_download);
                    statusText.setText(String.format(strDoneAndContinue, patchCount));

                    for (int i = 0; i < patchCount; i += 1) {
                        PatchInfo info = mPatchList.get(i);
                        mTotalDownloadSize += info.size;
                    }

                    // The confirmation dialog appears only when the config value equals "1" and
                    // PlatformUtils.isNetworkAvailable returns true; in every other case the
                    // download starts at once.
                    if(ConfigLoader.getValue("MobileNetworkDownloadConfirm").equals("1") && PlatformUtils.isNetworkAvailable(CheckUpdateActivity.this))
                    {
                        showMobileDownloadDialog(mTotalDownloadSize);
                    }
                    else {
                        DownloadObbAndSoTask task = new DownloadObbAndSoTask(mPatchList);
                        task.execute();
                    }
                }
                else {
                    progressBar.setProgress(100);
                    statusText.setText(ResourceIds.Strings.cua_check_update_done_up_to_date);
                    LoadGameTask task = new LoadGameTask();
                    task.execute();
                }
            }
        }
    }

    /**
     * One patch to download: its type code, source URL, target version and expected size in bytes
     * (0 when the config gave none).
     */
    private class PatchInfo {
        int type;
        String url;
        int version;
        long size;
    }

    /**
     * Downloads patches in order through DownloadService. The background thread sends requests
     * through mMessenger, then blocks on the patch's lock. The service's reports arrive through
     * mRecvMessenger on the main thread, where updateDownloadUI records the result and notifies
     * that lock.
     */
    private class DownloadObbAndSoTask extends AsyncTask<PatchInfo, int[], Boolean> {

        private ArrayList<PatchInfo> mPatches;
        private int mPatchCount;
        /**
         * One monitor per patch; each new byte[0] is a distinct object used only for wait and
         * notify.
         */
        private final Object[] mCurrentLocks;
        private Boolean[] mLockResults; // null until the download's result is in
        private String mProgressUIFormat;
        private File mDownloadPath;
        /**
         * One entry per completed patch, in download order, handed to ReplaceResourcesTask on
         * success.
         */
        private ArrayList<ResourceEntry> mDownloaded;

        DownloadObbAndSoTask(ArrayList<PatchInfo> patches) {
            mUpdateState = 4;
            mPatches = patches;
            mPatchCount = patches.size();
            mCurrentLocks = new Object[mPatchCount];
            for (int i = 0; i < mPatchCount; i++) {
                mCurrentLocks[i] = new byte[0];
            }
            mLockResults = new Boolean[mPatchCount];
            mProgressUIFormat = getString(ResourceIds.Strings.cua_download_obb_or_so);
            mDownloaded = new ArrayList<ResourceEntry>();
        }

        /**
         * Written by the worker thread before each download and read by the main-thread handler to
         * attribute incoming reports to a patch.
         */
        private int mCurrentDownloadingObjectIndex;
        private Messenger mMessenger;
        /**
         * mMessenger becomes non-null only once the bind completes; the worker thread polls for
         * that before sending anything.
         */
        private ServiceConnection mServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(kTag, "onServiceConnected(), target=" + className.getClassName());
                mMessenger = new Messenger(service);
            }

            public void onServiceDisconnected(ComponentName className) {
                Log.i(kTag, "onServiceDisconnected(), target=" + className.getClassName());
                mMessenger = null;
            }
        };

        /**
         * Created during construction on the UI thread, so handleMessage runs on the main thread;
         * it is the replyTo for every request. Both report types are handled the same way. The
         * class loader is set so that the Parcelable DownloadItem can be unmarshalled.
         */
        private Messenger mRecvMessenger = new Messenger(new Handler() {
            @SuppressWarnings({"unchecked", "deprecation"})
            @Override
            public void handleMessage(final Message msg) {

                switch (msg.what) {
                    case DownloadService.MSG_S2C_RESPOND_DOWNLOAD_ITEM_WITH_SPECIFIC_URL: {
                        final Bundle data = msg.getData();
                        data.setClassLoader(DownloadItem.class.getClassLoader());
                        DownloadItem item = data.getParcelable("_item");
                        updateDownloadUI(item);
                        break;
                    }

                    case DownloadService.MSG_S2C_UPDATE_DOWNLOAD_ITEM: {
                        final Bundle data = msg.getData();
                        data.setClassLoader(DownloadItem.class.getClassLoader());
                        DownloadItem item = data.getParcelable("_item");
                        updateDownloadUI(item);
                        break;
                    }
                }
            }
        });

        /**
         * Status 4 records the patch as downloaded, with the service's file path, and marks it
         * successful; status 5 marks it failed. Both wake the worker. Any other status only
         * refreshes the text and the bar. The text receives the 1-based patch index, the count,
         * the total size and the bytes so far, for example "2" of "2" for the second of two
         * patches.
         */
        private void updateDownloadUI(DownloadItem item) {
            if (item == null) {
                Log.e(kTag, "updateDownloadingUI() item is null, truly a bug please verify code!!!");
                return;
            }

            if (item.status == 4) {

                PatchInfo info = mPatches.get(mCurrentDownloadingObjectIndex);
                ResourceEntry res = new ResourceEntry();
                res.type = info.type;
                res.path = item.path;
                res.version = info.version;
                mDownloaded.add(res);

                // The result is written before notify, so the worker's null check passes whether
                // this report comes before or after the worker starts waiting.
                mLockResults[mCurrentDownloadingObjectIndex] = true;
                Log.i(kTag, "Downloading object[index=" + mCurrentDownloadingObjectIndex + "] successfully, wake up waiting thread to download next object");
                synchronized (mCurrentLocks[mCurrentDownloadingObjectIndex]) {
                    mCurrentLocks[mCurrentDownloadingObjectIndex].notify();
                }
            } else if (item.status == 5) {
                mLockResults[mCurrentDownloadingObjectIndex] = false;
                Log.i(kTag, "Downloading object[index=" + mCurrentDownloadingObjectIndex + "] failed, waking up waiting thread");
                synchronized (mCurrentLocks[mCurrentDownloadingObjectIndex]) {
                    mCurrentLocks[mCurrentDownloadingObjectIndex].notify();
                }
            }


            String strProgress = String.format(mProgressUIFormat,
                    mCurrentDownloadingObjectIndex + 1,
                    mPatchCount,
                    DownloadUtil.formatSize(item.contentSize),
                    DownloadUtil.formatSize(item.downloadedBytes));
            statusText.setText(strProgress);

            // Without a known content size the percent is not used: the bar shows 100 on
            // completion, keeps its value for statuses 3 and 1, and resets to 0 otherwise.
            if (item.contentSize > 0) {
                progressBar.setProgress(item.progressPercent);
            } else {
                if ((item.status == 3) || (item.status == 1)) {
                    // leave the progress bar as it is
                } else if (item.status == 4) {
                    progressBar.setProgress(100);
                } else {
                    progressBar.setProgress(0);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Starting the service as well as binding keeps it alive after unbindService; binding
            // is asynchronous and completes in onServiceConnected.
            Intent intent = new Intent(CheckUpdateActivity.this, DownloadService.class);
            startService(intent);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            progressBar.setProgress(0);
        }

        @Override
        protected Boolean doInBackground(PatchInfo... params) {
            // A null external files directory, or a failure to create the downloads folder, ends
            // the task with false, which leads to error dialog 3.
            File dataDir = getExternalFilesDir(null);
            if (dataDir == null) {
                Log.e(kTag, "External storage not available");
                return false;
            }

            mDownloadPath = new File(dataDir, "downloads");
            if (!mDownloadPath.exists()) {
                boolean created = mDownloadPath.mkdir();
                if (!created) {
                    Log.e(kTag, "Downloads path can not be created");
                    return false;
                }
            }

            // Polls every 15 ms until onServiceConnected sets mMessenger; interrupts are ignored.
            while (mMessenger == null) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException ex) {

                }
            }

            boolean success = true;
            // Patches are downloaded strictly one after another, and the loop stops at the first
            // failure, so later patches are not attempted.
            for (int i = 0; i < mPatchCount; i++) {
                mCurrentDownloadingObjectIndex = i;
                PatchInfo info = mPatches.get(i);
                Log.i(kTag, "Downloading object[index=" + mCurrentDownloadingObjectIndex + "], url=" + info.url);

                // register interest in reports for this url
                {
                    // Registers interest in reports for this URL so the service sends its progress
                    // to mRecvMessenger.
                    Message msg = Message.obtain();
                    msg.what = DownloadService.MSG_C2S_REGISTER_CLIENT_WITH_SPECIFIC_URL;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("_has_interested_url", true);
                    bundle.putString("_interested_url", info.url);
                    msg.setData(bundle);
                    msg.replyTo = mRecvMessenger;
                    try {
                        mMessenger.send(msg);
                    } catch (RemoteException e) {

                    }
                }

                {
                    // Send a message to start the download
                    Message msg = Message.obtain();
                    msg.what = DownloadService.MSG_C2S_START_TASK_WITH_URL;
                    Bundle bundle = new Bundle();
                    bundle.putString("_url", info.url);
                    // The target file is named from the current millisecond count with a .dat
                    // suffix, so each patch gets its own file in the downloads folder.
                    long now = System.currentTimeMillis();
                    File pathFile = new File(mDownloadPath, now + ".dat");
                    bundle.putString("_path", pathFile.getPath());
                    bundle.putString("_label", "");
                    msg.setData(bundle);
                    msg.replyTo = mRecvMessenger;
                    try {
                        mMessenger.send(msg);
                    } catch (RemoteException e) {

                    }
                }

                // Wait until download is done
                Log.i(kTag, "Waiting for download object[index=" + mCurrentDownloadingObjectIndex + "] to be done");
                // The loop guards against spurious wakeups and against a report that arrived
                // before the wait; interrupts are swallowed and the thread keeps waiting.
                synchronized (mCurrentLocks[i]) {
                    while (mLockResults[i] == null) {
                        try {
                            mCurrentLocks[i].wait();
                        } catch (InterruptedException ex) {

                        }
                    }
                }

                Log.i(kTag, "Unregister client for download object[index=" + mCurrentDownloadingObjectIndex + "]");
                {
                    // Unregistered after the result so that later reports for this URL no longer
                    // reach this task.
                    Message msg = Message.obtain();
                    msg.what = DownloadService.MSG_C2S_UNREGISTER_CLIENT_WITH_SPECIFIC_URL;
                    Bundle bundle = new Bundle();
                    bundle.putString("_interested_url", info.url);
                    msg.setData(bundle);
                    msg.replyTo = mRecvMessenger;
                    try {
                        mMessenger.send(msg);
                    } catch (RemoteException e) {

                    }
                }

                // Unboxing is safe here because the wait loop above exits only once the slot is
                // non-null.
                boolean result = mLockResults[mCurrentDownloadingObjectIndex];
                if (!result) {
                    success = result;
                    Log.e(kTag, "Error occurred in DownloadObbAndSoTask, exit.");
                    break;
                }
            }

            if (success) {
                Log.i(kTag, "Downloaded "+ mPatchCount+" resource packages in DownloadObbAndSoTask, apply them...");
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            try
            {
                // unbindService throws when the connection was never bound, so the call is
                // guarded.
                unbindService(mServiceConnection);
            }
            catch (Exception e)
            {

            }

            if (ret) {
                ReplaceResourcesTask task = new ReplaceResourcesTask(mDownloaded);
                task.execute();
            } else {
                showErrorDialog(3);
            }
        }


    }

    /**
     * A downloaded patch ready to apply: type code, local file path and target version.
     */
    private class ResourceEntry{
        int type;
        String path;
        int version;
    }

    /**
     * Applies the downloaded entries one by one through ResourceManager.replaceResource, stopping
     * at the first false. An empty list returns true and goes straight to LoadGameTask.
     */
    private class ReplaceResourcesTask extends AsyncTask<String, Integer, Boolean> {
        private ArrayList<ResourceEntry> mEntries;
        private ResourceManager mManager;

        ReplaceResourcesTask(ArrayList<ResourceEntry> entries)
        {
            mUpdateState = 7; // copy resource
            mEntries = entries;
            mManager = ResourceManager.getInstance(CheckUpdateActivity.this);
        }

        @Override
        protected void onPreExecute() {
            statusText.setText(ResourceIds.Strings.cua_replace_with_updated_resources);
            progressBar.setProgress(0);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean ret = true;
            int count = mEntries.size();
            for (int i = 0; i < count; i += 1) {
                // The bar jumps to 20 before each replacement and to 100 after it, then pauses 50
                // ms, so several entries show the bar cycling.
                publishProgress(20);
                ResourceEntry entry = mEntries.get(i);
                ret = mManager.replaceResource(entry.type == 1, entry.path, entry.version);
                if (!ret) {
                    break;
                }
                publishProgress(100);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            if (ret) {
                LoadGameTask task = new LoadGameTask();
                task.execute();
            } else {
                showErrorDialog(4);
            }
        }
    }

    /**
     * Sleeps briefly, installs the so file's folder as a native library directory, then loads the
     * game activity class by name. Any exception during installation ends with error dialog 5.
     */
    private class LoadGameTask extends AsyncTask<String, int[], Boolean> {

        LoadGameTask() {
            mUpdateState = 5;  // go to game
        }

        @Override
        protected void onPreExecute() {
            statusText.setText(ResourceIds.Strings.cua_load_game_so);
            progressBar.setProgress(20);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Thread.sleep(500);
            } catch (Exception ex) {

            }

            // Only the parent directory of the so file is installed, both into the class loader
            // and into the PackageManagerHooker hook.
            File f = ResourceManager.getInstance(CheckUpdateActivity.this).getSoFile();
            ArrayList<File> libDirs = new ArrayList<File>();
            libDirs.add(f.getParentFile());

            boolean success = true;
            try {
                LibraryInstaller.installNativeLibraries(getClassLoader(), libDirs);
                PackageManagerHooker.installHook(CheckUpdateActivity.this,
                        new NativeLibDirHooker(f.getParent()));
                Log.i(kTag, "Updated native library installed");
            } catch (Exception ex) {
                Log.e(kTag, "Unable to install updated native library");
                success = false;
            }

            if (success) {
                long startTime = System.currentTimeMillis();
                {
                    try {
                        // Loaded only after the library directory is installed; a
                        // ClassNotFoundException is ignored and leaves gameClass as it was.
                        gameClass = Class.forName("com.evrivel.ue4.GameActivity");
                    } catch (ClassNotFoundException ex) {

                    }

                }
                long endTime = System.currentTimeMillis();
                Log.i(kTag, "Load game in " +  (endTime - startTime) + " ms");
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            if (ret) {
                // startGameActvity finishes this activity, and the two view updates after it still
                // run on the finishing activity.
                startGameActvity();
                progressBar.setProgress(100);
                statusText.setText(ResourceIds.Strings.cua_game_ready);
            } else {
                showErrorDialog(5);
            }
        }

    }

    /**
     * Extracts the obb and so resources that ResourceManager reports as not ready, obb first, then
     * starts CheckUpdateTask. mTotal counts the needed items, so with both needed the text shows 1
     * of 2 for the obb and 2 of 2 for the so; with only the so needed it shows 1 of 1.
     */
    private class CheckLocalResourceTask extends AsyncTask<String, Integer, Boolean> {

        private ResourceManager mManager;
        private boolean mNeedObb;
        private boolean mNeedSo;
        private int mCompleted;
        private int mTotal;
        private String mFormat;

        CheckLocalResourceTask() {
            Log.i(kTag, "Enter CheckLocalResourceTask");

            mUpdateState = 6;
            mFormat = getString(ResourceIds.Strings.cua_release_resource);
        }

        /**
         * Forwards ResourceManager's progress values to publishProgress, and onProgressUpdate puts
         * them straight on the bar. The start and complete callbacks do nothing.
         */
        private ResourceManager.ProgressListener mProgressListener = new ResourceManager.ProgressListener() {

            @Override
            public void onStart(boolean obb) {

            }

            @Override
            public void onProgress(boolean obb, int progress) {
                // publish progress
                publishProgress(progress);
            }

            @Override
            public void onComplete(boolean obb, boolean success) {

            }
        };

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so mTotal and the need flags are fixed
            // before extraction starts.
            mManager = ResourceManager.getInstance(CheckUpdateActivity.this);
            mManager.setListener(mProgressListener);
            mNeedObb = !mManager.isObbReady();
            mNeedSo = !mManager.isSoReady();
            if (mNeedObb) {
                mTotal += 1;
            }

            if (mNeedSo) {
                mTotal += 1;
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean copy = true;
            if (mNeedObb) {
                // Status text is posted through mMainHandler because this code runs on the
                // background thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = String.format(mFormat, mCompleted + 1, mTotal);
                        statusText.setText(msg);
                    }
                });

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }

                // A failed obb extraction returns at once, skipping the so extraction, and leads
                // to error dialog 1.
                boolean success = mManager.extractObb();
                Log.i(kTag, "Release obb file to external storage, suc=" + success);
                mCompleted += 1;
                if (!success) {
                    copy = false;
                    return copy;
                }
            }

            if (mNeedSo) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = String.format(mFormat, mCompleted + 1, mTotal);
                        statusText.setText(msg);
                    }
                });

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {

                }

                File f = mManager.getSoFile();
                Log.i(kTag, "Release so file to dir " + f.getPath());
                // A failed so extraction likewise ends the task with false.
                boolean success = mManager.extractSo();
                Log.i(kTag, "Release so file to app private storage, suc=" + success);
                if (!success) {
                    copy = false;
                    return copy;
                }
            }

            return copy;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // Success moves on to the remote update check; failure shows stage 1.
            if (ret) {
                CheckUpdateTask task = new CheckUpdateTask();
                task.execute();
            } else {
                showErrorDialog(1);
            }
        }
    }
    /**
     * Called both by LoadGameTask and by the action button. It reads the optional bShouldHideUI
     * meta-data flag, builds an Intent for gameClass without animation, and passes
     * "UseSplashScreen" and, when set, "ShouldHideUI" as the string "true". It copies this
     * activity's launch extras and action onto that Intent, then finishes this activity.
     */
    public void startGameActvity(){
        boolean bHidden = false;
        try
        {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if(bundle != null)
            {
                if (bundle.containsKey("com.evrivel.ue4.GameActivity.bShouldHideUI"))
                {
                    bHidden = bundle.getBoolean("com.evrivel.ue4.GameActivity.bShouldHideUI");
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        //navigate to game activity
        Intent intent = new Intent(CheckUpdateActivity.this, gameClass);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Pass intent data to game activity
        intent.putExtra("UseSplashScreen", "true");
        if (bHidden)
        {
            intent.putExtra("ShouldHideUI", "true");
        }
        Intent curIntent = getIntent();
        // Forwarding the launch extras and action lets the game activity see the same intent data
        // this activity was started with.
        Bundle bundle = curIntent.getExtras();
        if(bundle != null)
        {
            intent.putExtras(bundle);
        }
        String action = curIntent.getAction();
        if(action != null)
        {
            intent.setAction(action);
        }

        startActivity(intent);
        finish();
        // Called after finish so that the closing transition also has no animation.
        overridePendingTransition(0, 0);
    }
}
