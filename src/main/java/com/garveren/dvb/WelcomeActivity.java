/*
 * Runs a three-page first-run setup wizard in a Myviewpager: a welcome page, a page for connecting
 * to the device over Wi-Fi, and a page for picking a country and scanning channels. It binds
 * WelcomeService, whose listener forwards integer status codes to the main-thread handler
 * _handle_wifi. That handler sets the connection and scan flags, swaps or updates page views, and
 * stores the headend as a Connection through DatabaseHelper. Two tasks on a small executor load
 * the channel-parameter JSON into iBeans and load the country table; init_spinner later reads
 * iBeans to preselect a country and its params. Several flags are static, so they persist in the
 * process across instances and decide which page-2 view is built and whether leaving opens
 * MainActivity. If non-empty log files are found at start, a dialog offers to upload them.
 */
package com.garveren.dvb;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garveren.dvb.adapter.MyViewPagerAdapter;
import com.garveren.dvb.utils.CountryFromTxt;
import com.garveren.dvb.utils.DatabaseHelper;
import com.garveren.dvb.utils.FuncUtil;
import com.garveren.dvb.utils.ImageTextButton;
import com.garveren.dvb.utils.TVHClientApplication;
import com.garveren.dvb.views.Myviewpager;
import com.garveren.modellibrary.model.Connection;
import com.garveren.modellibrary.model.JsonRootBean;
import com.garveren.modellibrary.model.Params;
import com.viewpagerindicator.IconPageIndicator;

import dcnh35.com.checkdialoglibrary.CheckDialog;
import dcnh35.com.checkdialoglibrary.CheckmarkView;
import dcnh35.com.checkdialoglibrary.ProgressWheel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * With this annotation, PermissionsDispatcher routes permission requests to the methods tagged
 * below; checkPermission starts a request and onRequestPermissionsResult passes the outcome back
 * in.
 */
@RuntimePermissions
public class WelcomeActivity extends AppCompatActivity implements Myviewpager.toastCallBack {

    protected static final String TAG = "WelcomeActivity";
    /**
     * Set to this in onCreate and used for the database helper, file paths and default
     * preferences.
     */
    private Context mcontext;
    /**
     * Built by initConnectionData and set back to null by save, so it is non-null only between
     * those two calls.
     */
    private Connection conn = null;
    private DatabaseHelper dbh;
    /**
     * Passed as the type of the Intent used to bind WelcomeService.
     */
    private static String FLAG_FROM_WELCOME = "FLAG_FROM_WELCOME";//from welcome;
    /**
     * Fallback upload target, used when the default preferences hold no "uploadUrl" entry.
     */
    private static String uploadUrl = "http://203.0.113.10/up/upload_file.php"; //上传源的链接
    /**
     * Filled from the service when code 900 arrives; an empty value means no Connection row is
     * written.
     */
    private String headend_address = "";
    private static final String SSID_KEYWORD = "mt7628";
    private Button bt_change_wifi;
    private CheckmarkView checkWifiView;
    private CheckDialog.OnFinishListener finishListener;
    /**
     * Called from the check mark's completion callback when non-null, before the finish listener.
     */
    private CheckDialog.OnResultListener resultListener;
    /**
     * Looked up on demand from the current page, so it stays null until first needed and is
     * rechecked before each use.
     */
    private MaterialProgressBar mMaterialProgressBarWifi;
    private MaterialProgressBar mMaterialProgressBar;
    private NumberProgressBar mProgressBar;

    //Scan
    private ProgressWheel scan_progressWheel;
    private CheckmarkView scan_checkView;
    private TextView tv_connection_staus;
    private TextView tv_network_status;
    private TextView tv_device_status;

    private Button bt_server_set_no_rescan;

    /**
     * Created in the instance initializer below, so it already exists when onCreate passes it to
     * bindService.
     */
    private ServiceConnection connection;
    /**
     * Asset name taken from BuildConfig; readPinDianRunnable copies the asset under this name into
     * the app files directory.
     */
    private String pindianFileName = "";
    private String pindianJsonPath = "";
    private String countryFilePath = "";
    private String addFilePath = "";
    private String logFilesPath = "";
    private String AppPath = "";//app path
    /**
     * Not reference-counted, so the single release in onPause ends the lock however many times
     * onResume acquired it.
     */
    private PowerManager.WakeLock wakeLock;

    private static int MOST_TRY_COUNT = 0;
    private boolean resulted = false;

    private ImageTextButton bt_server_set_country_and_region;//server set bt_server_set_country_and_region use my self class
    private Button bt_server_scan;
    private Button bt_server_set_rescan;

    private TextView tv_server_spinner;
    private LinearLayout ll_sacning_Frequency;          // ll for current scan frequnency
    private TextView tv_current_scan_name;              // channel
    private TextView tv_current_scan_frequnency;        // fre name
    private TextView tv_server_network;
    private TextView tv_server_service;
    private TextView tv_server_mux;
    private LinearLayout ll_found_channel;
    private TextView tv_channel_num;


    /**
     * Pages handed to the adapter, in the same order as viewId.
     */
    private List<View> viewList;
    private MyViewPagerAdapter mMyViewPagerAdapter;
    private Myviewpager mMyviewpager;
    private int page_Index = 0;
    /**
     * Written by readPinDianRunnable on an executor thread and read on the main thread by
     * init_spinner and onActivityResult; stays null until that task has assigned it.
     */
    private List<JsonRootBean> iBeans;
    private List<Params> iParams;
    /**
     * Params of the currently chosen country; the scan button only calls create_mux when this list
     * has at least one entry.
     */
    private List<Params> select_params;
    /**
     * Positions 0, 1 and 2 are the welcome, Wi-Fi connect and server scan pages that
     * onPageSelected checks by index.
     */
    private int[] viewId = {R.layout.welcome_page, R.layout.welcome_activity_layout, R.layout.server_set_layout};
    private View[] views = new View[viewId.length];
    /**
     * Asks whether to upload log files; built in initDialogs and shown by checkUploadFilesIsNeed.
     */
    private MaterialDialog mbasicDialog;
    /**
     * Determinate dialog with maximum 100; OnProgressChange messages update it only while it is
     * showing.
     */
    private MaterialDialog mprocessDialog;
    /**
     * Message codes for upload results. They are kept apart from the service codes because both
     * arrive in the same handler.
     */
    private final static int OnProgressChange = 999;
    private final static int OnProgressFinish = 998;
    private final static int OnProgressFail = 997;
    /**
     * Makes sure the service is started only on the first visit to page 1; later visits only
     * rewire the page's views.
     */
    private boolean is_loading = false;
    /**
     * Set just before the system settings screen opens; onResume consumes it to show the search
     * spinner and restart the service.
     */
    private static boolean is_going_to_set_wifi = false;
    /**
     * Set before the location settings screen opens so that onResume can check the location switch
     * again on return.
     */
    private static boolean is_going_to_set_gps_switcher = false;
    /**
     * While false, the pager stays locked so the user cannot swipe past the Wi-Fi page.
     */
    private boolean is_connected_to_Device = false;
    /**
     * Static, so it persists for later instances in the same process; it decides whether page 2
     * shows scan setup or the rescan view, and whether onDestroy writes isFirstLauncher=false.
     */
    private static boolean is_server_set_completed = false;
    private static boolean is_scan_success = false;
    /**
     * True while a scan started by the scan button is running; codes 300 and 301 clear it.
     */
    private static boolean is_server_runing = false;
    /**
     * Two threads, so readPinDianRunnable and readCountry can run side by side; the log upload
     * task uses the same pool, which onDestroy shuts down.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    TVHClientApplication app;
    Logger mLogger;

    /**
     * Runs once storage permission is granted; it only logs.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    void request_READ_EXTERNAL_STORAGE() {
        Log.i(TAG, "request_READ_EXTERNAL_STORAGE: ");
    }

    /**
     * Explains why storage access is needed. The positive button continues with the system request
     * and the negative button cancels it.
     */
    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showRationaleForREAD_EXTERNAL_STORAGE(final PermissionRequest request) {

        new MaterialDialog.Builder(this)
                .title(R.string.request_READ_EXTERNAL_STORAGE_title)
                .content(R.string.request_READ_EXTERNAL_STORAGE_content)
                .negativeText(R.string.request_READ_EXTERNAL_STORAGE_negativeText)
                .positiveText(R.string.request_READ_EXTERNAL_STORAGE_positiveText)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.proceed();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.cancel();
                    }
                })
                .show();
    }


    /**
     * Runs once location permission is granted. If location services are switched off, it offers
     * to open the location settings screen.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void request_ACCESS_FINE_LOCATION() {
        Log.i(TAG, "request_ACCESS_FINE_LOCATION: ");
        if (!isLocationEnabled(getApplicationContext())) {

            new MaterialDialog.Builder(this)
                    .title(R.string.request_GPS_switch_title)
                    .content(R.string.request_GPS_switch_content)
                    .negativeText(R.string.request_GPS_switch_negativeText)
                    .positiveText(R.string.request_GPS_switch_positiveText)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The flag lets onResume recognise the return from the settings
                            // screen.
                            is_going_to_set_gps_switcher = true;
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    })
                    .show();
        }
    }

    /**
     * Explains why location access is needed. Proceed continues the system request and cancel
     * stops it.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForACCESS_FINE_LOCATION(final PermissionRequest request) {

        new MaterialDialog.Builder(this)
                .title(R.string.request_ACCESS_FINE_LOCATION_title)
                .content(R.string.request_ACCESS_FINE_LOCATION_content)
                .negativeText(R.string.request_ACCESS_FINE_LOCATION_negativeText)
                .positiveText(R.string.request_ACCESS_FINE_LOCATION_positiveText)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.proceed();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Denial needs no action here; the wizard continues without the permission.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForACCESS_FINE_LOCATION() {

    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void showNeverAskForACCESS_FINE_LOCATION() {

    }


    /**
     * The order matters. Permissions are checked first, then the service is bound, the pages are
     * inflated and placed in the adapter, the dialogs are built before the log check that may show
     * one, and the data files are loaded in the background last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (TVHClientApplication) getApplication();
        mLogger = XLog.tag("WelcomeActivity").build();
        mLogger.d("onCreate: ");
        app.log(TAG, "onCreate: ");
        mcontext = this;
        setContentView(R.layout.viewpager_welcome_activity);
        dbh = DatabaseHelper.getInstance(mcontext);
        checkPermission();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // A screen-bright lock with ON_AFTER_RELEASE keeps the display on during setup and
            // briefly extends it after release; onResume acquires it and onPause releases it.
            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            wakeLock.setReferenceCounted(false);
        }
        // Assigned so welcomeService is non-null before binding completes; onServiceConnected
        // replaces it with the instance returned by the binder.
        welcomeService = new WelcomeService();
        Intent intent = new Intent(WelcomeActivity.this, WelcomeService.class);
        intent.setType(FLAG_FROM_WELCOME);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected is called later on
        // the main thread.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // Must run before the adapter is created below, because it fills viewList and looks up
        // mMyviewpager.
        initViews();
        pindianFileName = BuildConfig.pindianFileName;
        // All of these paths live in the app files directory, except Add.txt, which sits at the
        // root of external storage.
        pindianJsonPath = mcontext.getFilesDir().getPath() + "/" + pindianFileName;
        countryFilePath = mcontext.getFilesDir().getPath() + "/Country.txt";
        addFilePath = Environment.getExternalStorageDirectory().getPath() + "/Add.txt";
        AppPath = mcontext.getFilesDir().getPath();
        // Directory scanned for log files by checkUploadFilesIsNeed and uploadLogRunnable; it is
        // created if missing before the scan.
        logFilesPath = getApplicationContext().getFilesDir().getPath() + "/dvb/";
        mMyViewPagerAdapter = new MyViewPagerAdapter(viewList, mMyviewpager);
        mMyviewpager.setAdapter(mMyViewPagerAdapter);
        // Lets the pager call makeToast to explain why a swipe does not move on.
        mMyviewpager.setToastCallBack(this);
        IconPageIndicator iconPageIndicator = (IconPageIndicator) findViewById(R.id.titles);
        iconPageIndicator.setViewPager(mMyviewpager);
        iconPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mLogger.d("onPageSelected: positon=" + position);
                page_Index = position;
                // Starts the service only on the first visit to page 1, and locks swiping there
                // until the device is connected.
                if (position == 1 && !is_loading) {
                    is_loading = true;
                    if (welcomeService != null) {
                        welcomeService.initHandle();
                        welcomeService.StartService();
                    }
                    if (!is_connected_to_Device) {
                        mMyviewpager.setNoScroll(true);
                    }
                }
                // Runs on every visit to page 1, so its views are wired again each time the page
                // is shown.
                if (position == 1) {
                    runOnUiThread(init_connect_view);
                }

                // Page 2 shows either the scan setup or the rescan choice, depending on whether
                // setup has already completed.
                if (position == 2) {
                    if (!is_server_set_completed) {
                        runOnUiThread(init_spinner);
                    } else {
                        runOnUiThread(init_rescan_view);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Must precede checkUploadFilesIsNeed, which shows mbasicDialog only when it is non-null.
        initDialogs();
        checkUploadFilesIsNeed();
        // Both loaders run on the executor, so iBeans and the country map fill in after onCreate
        // returns.
        mExecutor.execute(readPinDianRunnable);
        mExecutor.execute(readCountry);
    }

    /**
     * Offers the upload dialog when at least one file in logFilesPath has content; empty files
     * alone never trigger it. For example, with files of 0 and 120 bytes the loop stops at the
     * second file and the dialog is shown.
     */
    private void checkUploadFilesIsNeed() {
        FuncUtil.ensureDir(logFilesPath);
        File[] files = new File(logFilesPath).listFiles();
        mLogger.i("log files size= " + files.length);
        app.log(TAG, "log files size= " + files.length);
        boolean isNeedToUpload = false;
        for (File tmp : files) {
            if (tmp.length() > 0) {
                mLogger.i("log file lenth =" + tmp.length());
                app.log(TAG, "log file lenth =" + tmp.length());
                isNeedToUpload = true;
                break;
            }
        }
        if (files.length > 0 && isNeedToUpload) {
            if (mbasicDialog != null && !mbasicDialog.isShowing()) {
                mbasicDialog.show();
            }
        }

    }

    private void initDialogs() {
        MaterialDialog.Builder basicbuilder = new MaterialDialog.Builder(this);
        basicbuilder.positiveText(R.string.basic_dialog_positive_text)
                .negativeText(R.string.basic_dialog_negative_text).content(R.string.basic_dialog_content_text).
                title(R.string.basic_dialog_title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Queued on the executor so the file reads and the upload do not run on
                        // the main thread.
                        mExecutor.execute(uploadLogRunnable);
                    }
                });
        mbasicDialog = basicbuilder.build();

        // progress(false, 100) makes a determinate bar whose value runs from 0 to 100.
        MaterialDialog.Builder builder1 = new MaterialDialog.Builder(this);
        builder1.title(R.string.progress_dialog_title)
                .content(R.string.progress_dialog_wait_msg)
                .progress(false, 100);
        mprocessDialog = builder1.build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLogger.d("onResume: ");
        // Timed acquire of ten minutes (600000 ms), so the screen lock ends even if onPause is
        // never reached.
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        // Returning from the settings screen opened by bt_change_wifi: show the search spinner and
        // restart the service unless its Wi-Fi task is already running.
        if (is_going_to_set_wifi) {
            if (mMaterialProgressBarWifi == null) {
                mMaterialProgressBarWifi = (MaterialProgressBar) findViewById(R.id.mProgressBar_searching_wifi);
            }
            mMaterialProgressBarWifi.setVisibility(View.VISIBLE);
            is_going_to_set_wifi = false;
            if (welcomeService != null) {
                if (!welcomeService.IS_WIFI_RUNNABLE_RUNNING) {
                    welcomeService.StartService();
                }
            }
        }
        // Only logs when location is still off; the flag is cleared so the check happens once per
        // visit to settings.
        if (is_going_to_set_gps_switcher) {
            is_going_to_set_gps_switcher = false;
            if (!isLocationEnabled(getApplicationContext())) {
                Log.i(TAG, "onResume: GPS switcher is still off ");
            }

        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Because the lock is not reference-counted, this single release undoes the timed acquire
        // from onResume.
        if (wakeLock != null)
            wakeLock.release();
        mLogger.d("onPause: ");
        // Hides the Wi-Fi result mark; OnOk and OnError make it visible again when a new result
        // arrives.
        if (checkWifiView == null)
            checkWifiView = (CheckmarkView) findViewById(R.id.check_wifi);
        checkWifiView.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        mLogger.d("onStart: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLogger.d("onStop: ");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mLogger.d("onRestart: ");
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
    }

    /**
     * Inflates each layout in viewId once with no parent; views and viewList hold the same objects
     * in the same order.
     */
    private void initViews() {

        mMyviewpager = (Myviewpager) findViewById(R.id.viewpager_welcome_activity);
        viewList = new ArrayList<>();
        for (int i = 0; i < viewId.length; i++) {
            views[i] = View.inflate(this, viewId[i], null);
            viewList.add(views[i]);
        }


    }

    /**
     * Builds a default, selected Connection for the headend address, with port 9982, streaming
     * port 9981, empty credentials and Wake-on-LAN port 9 with broadcast off, then persists it
     * through save.
     */
    private void initConnectionData() {
        mLogger.d("initConnectionData: headend_address== " + headend_address);
        conn = new Connection();
        // An id of 0 makes save insert a new row rather than update an existing one.
        conn.id = 0;
        conn.name = "Default";
        conn.address = headend_address;
        conn.port = 9982;
        conn.streaming_port = 9981;
        conn.username = "";
        conn.password = "";
        conn.wol_mac_address = "";
        conn.wol_port = 9;
        conn.wol_broadcast = false;
        conn.selected = true;

        save();
    }


    /**
     * Inserts when the id is 0 or less and updates otherwise, then sets conn to null so a second
     * call needs a fresh initConnectionData.
     */
    private void save() {
        if (conn.id > 0) {
            dbh.updateConnection(conn);
        } else {
            dbh.addConnection(conn);
        }
        conn = null;
    }

    /**
     * @return true if either network or GPS locations are enabled
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        // From KitKat on, the single LOCATION_MODE setting is read; a missing setting counts as
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Older releases store the allowed providers as a comma-separated string; any
            // non-empty value counts as enabled.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the scan flags for the next instance. is_server_set_completed is kept, so a later
        // launch can still show the rescan view.
        is_server_runing = false;
        is_scan_success = false;
        mLogger.d("onDestroy: 11111111111111111111111 is_server_set_completed= " + is_server_set_completed);
        app.log(TAG, "onDestroy: 11111111111111111111111 is_server_set_completed= " + is_server_set_completed);
        // isFirstLauncher=false is written only after setup has completed; apply saves it
        // asynchronously.
        if (is_server_set_completed) {
            SharedPreferences isFirstLauncher = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = isFirstLauncher.edit();
            editor.putBoolean("isFirstLauncher", false);
            editor.apply();
        }
        // Unbinds only when a connection exists and a service reference is held.
        if (connection != null && welcomeService != null) {
            unbindService(connection);
        }
        // Stops accepting new tasks; tasks already queued, such as an upload, still run.
        mExecutor.shutdown();
    }


    private WelcomeService welcomeService;

    {
        // Instance initializers run during construction, before onCreate, so bindService receives
        // a ready ServiceConnection.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mLogger.d("onServiceConnected: ");
                welcomeService = ((WelcomeService.MyBinder) service).getService();
                // Every status code from the service is forwarded unchanged as the what value of
                // an empty message, so _handle_wifi handles it on the main thread.
                welcomeService.setOnMessageListener(new WelcomeService.OnMessageListener() {
                    @Override
                    public void onMessage(int message) {
                        if (_handle_wifi != null) {
                            _handle_wifi.sendEmptyMessage(message);
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mLogger.d("onServiceDisconnected: ");
                unbindService(connection);
            }
        };
    }

    /**
     * Created with the looper of the constructing thread, which for an activity is the main
     * thread, so each case may touch views. Each case updates the flags and the views of whichever
     * page holds them.
     */
    @SuppressLint("HandlerLeak")
    private final Handler _handle_wifi = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // The device is reached: the service is asked to configure the headend, and the
                // flag lets the check mark's callback unlock the pager.
                case 8:

                    if (welcomeService != null) {
                        welcomeService.start_init_Headend_config();
                    }
                    is_connected_to_Device = true;

                    break;
                // Failure codes show the error mark; because the flag is false, the mark's
                // callback keeps the pager locked.
                case 4:
                    is_connected_to_Device = false;
                    OnError();
                    break;
                case 9:
                    is_connected_to_Device = false;
                    OnError();
                    if (mMaterialProgressBarWifi == null) {
                        mMaterialProgressBarWifi = (MaterialProgressBar) findViewById(R.id.mProgressBar_searching_wifi);
                    }
                    mMaterialProgressBarWifi.setVisibility(View.INVISIBLE);
                    break;
                // Setup is finished: page 2 is replaced with the completion layout, and the flag
                // makes later visits to page 2 build the rescan view.
                case 800:
                    OnOk();
                    is_server_set_completed = true;
                    if (mMaterialProgressBarWifi == null) {
                        mMaterialProgressBarWifi = (MaterialProgressBar) findViewById(R.id.mProgressBar_searching_wifi);
                    }
                    mMaterialProgressBarWifi.setVisibility(View.INVISIBLE);
                    View view = View.inflate(getApplicationContext(), R.layout.server_set_complete_layout, null);
                    mMyViewPagerAdapter.updateViewPagerItem(view, 2);

                    break;
                // Shows the success mark but leaves setup incomplete, so page 2 keeps the scan
                // setup layout.
                case 801:
                    if (mMaterialProgressBarWifi == null) {
                        mMaterialProgressBarWifi = (MaterialProgressBar) findViewById(R.id.mProgressBar_searching_wifi);
                    }
                    mMaterialProgressBarWifi.setVisibility(View.INVISIBLE);
                    OnOk();
                    is_server_set_completed = false;

                    break;
                // Scan progress is read from the service field and cast to int for the bar; the
                // bar is looked up each time because page 2 may have been replaced.
                case 1001:
                    mProgressBar = (NumberProgressBar) findViewById(R.id.number_progress_bar);
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress((int) welcomeService.currentScaningProcess);
                    }

                    break;
                // Shows the name of the frequency being scanned, taken from the service.
                case 1000:
                    if (ll_sacning_Frequency == null) {
                        ll_sacning_Frequency = (LinearLayout) findViewById(R.id.ll_sacning_Frequency);
                    }
                    ll_sacning_Frequency.setVisibility(View.VISIBLE);
                    tv_current_scan_frequnency = (TextView) findViewById(R.id.tv_current_sacn_frequency);
                    if (tv_current_scan_frequnency != null) {
                        tv_current_scan_frequnency.setText(welcomeService != null ? welcomeService.currentScaningName : null);
                    }
                    break;

                case 300:
                    // Marks setup done and the scan successful, so the same scan button now opens
                    // MainActivity and Back opens it too.
                    is_server_set_completed = true;
                    is_server_runing = false;
                    is_scan_success = true;
                    if (mMaterialProgressBar == null) {
                        mMaterialProgressBar = (MaterialProgressBar) findViewById(R.id.mProgressBar_scaning);
                    }
                    mMaterialProgressBar.setVisibility(View.INVISIBLE);
                    if (tv_server_spinner != null) {
                        tv_server_spinner.setText("Channel list found");
                    }

                    if (ll_sacning_Frequency == null) {
                        ll_sacning_Frequency = (LinearLayout) findViewById(R.id.ll_sacning_Frequency);
                    }
                    ll_sacning_Frequency.setVisibility(View.INVISIBLE);
                    if (ll_found_channel == null) {
                        ll_found_channel = (LinearLayout) findViewById(R.id.ll_found_channel);
                    }
                    ll_found_channel.setVisibility(View.VISIBLE);
                    if (bt_server_scan == null) {
                        bt_server_scan = (Button) findViewById(R.id.bt_server_scan);
                    }
                    bt_server_scan.setText("OK");

                    break;
                case 301:
                    // Clearing is_server_runing lets the scan button start a new scan; both result
                    // panels are hidden.
                    is_server_runing = false;
                    if (mMaterialProgressBar == null) {
                        mMaterialProgressBar = (MaterialProgressBar) findViewById(R.id.mProgressBar_scaning);
                    }
                    mMaterialProgressBar.setVisibility(View.INVISIBLE);
                    if (tv_server_spinner != null) {
                        tv_server_spinner.setText("Scan fail");
                    }

                    if (ll_found_channel == null) {
                        ll_found_channel = (LinearLayout) findViewById(R.id.ll_found_channel);
                    }
                    ll_found_channel.setVisibility(View.INVISIBLE);
                    if (ll_sacning_Frequency == null) {
                        ll_sacning_Frequency = (LinearLayout) findViewById(R.id.ll_sacning_Frequency);
                    }
                    ll_sacning_Frequency.setVisibility(View.INVISIBLE);

                    break;

                // Shows how many channels the service has found so far.
                case 1002:

                    if (ll_found_channel == null) {
                        ll_found_channel = (LinearLayout) findViewById(R.id.ll_found_channel);
                    }
                    ll_found_channel.setVisibility(View.VISIBLE);
                    if (tv_channel_num == null) {
                        tv_channel_num = (TextView) findViewById(R.id.tv_found_channel_num);
                    }
                    tv_channel_num.setText(welcomeService.channel_num + "");
                    break;
                // The headend address is ready; a Connection is stored only when the service
                // returns a non-empty address.
                case 900:

                    if (welcomeService != null) {
                        headend_address = welcomeService.getHeadendAddress();
                        if (!TextUtils.isEmpty(headend_address)) {
                            initConnectionData();
                        } else {
                            mLogger.e("handleMessage: headend_address  == null");
                            app.log(TAG, "handleMessage: headend_address  == null");
                        }
                    }

                    break;
                case OnProgressChange:
                    if (mprocessDialog != null && mprocessDialog.isShowing()) {//update the progress
                        // arg1 carries the percent; negative values are ignored.
                        int pro = msg.arg1;
                        if (pro >= 0) {
                            mprocessDialog.setProgress(pro);
                        }
                    }
                    break;
                // Sent once per uploaded file, so several files give several toasts.
                // savelogToLocal is posted, so it runs after this message has been handled.
                case OnProgressFinish:
                    _handle_wifi.post(savelogToLocal);
                    Toast.makeText(WelcomeActivity.this, R.string.toast_upload_success, Toast.LENGTH_SHORT).show();
                    break;
                case OnProgressFail:
                    Toast.makeText(WelcomeActivity.this, R.string.toast_upload_fail, Toast.LENGTH_SHORT).show();
                    break;
                default:

                    break;
            }
        }
    };


    /**
     * Calls app.enableLogToFile on the main thread after each successful upload.
     */
    Runnable savelogToLocal = new Runnable() {
        @Override
        public void run() {
            app.enableLogToFile();
        }
    };

    /**
     * Uploads every file in logFilesPath one after another, to the "uploadUrl" preference or to
     * uploadUrl as fallback. Each success deletes that file and sends OnProgressFinish. Each
     * failure sends OnProgressFail and keeps the file, so the next launch offers it again.
     */
    Runnable uploadLogRunnable = new Runnable() {
        @Override
        public void run() {
            mLogger.d("uploadLogRunnable" + logFilesPath);
            app.log(TAG, "uploadLogRunnable" + logFilesPath);
            File[] files = new File(logFilesPath).listFiles();
            mLogger.d("log file size =" + files.length);
            app.log(TAG, "log file size =" + files.length);
            if (files.length > 0) {
                for (final File file : files) {
                    FuncUtil.uploadFile(PreferenceManager.getDefaultSharedPreferences(mcontext).getString("uploadUrl", uploadUrl), file, new FuncUtil.FileUploadListener() {
                        @Override
                        public void onProgress(long pro, double percent) {
                        }

                        @Override
                        public void onFinish(int code, String res, Map<String, List<String>> headers) {
                            file.delete();
                            // new Message() is sent on _handle_wifi, so the result is shown on the
                            // main thread even when the callback runs elsewhere.
                            Message msg = new Message();
                            msg.what = OnProgressFinish;
                            _handle_wifi.sendMessage(msg);
                            Log.d(TAG, "onFinish: ");
                        }

                        @Override
                        public void onFailed() {
                            Message msg = new Message();
                            msg.what = OnProgressFail;
                            _handle_wifi.sendMessage(msg);
                            Log.d(TAG, "onFailed: ");
                        }
                    });
                }
            }
        }
    };

    /**
     * Deletes any old copy and recopies the bundled asset, so the file always matches the app,
     * then parses it with Gson into iBeans. Lines are joined without line breaks before parsing.
     */
    Runnable readPinDianRunnable = new Runnable() {

        @Override
        public void run() {

            File file = new File(pindianJsonPath);
            if (file.exists()) {
                file.delete();
            }
            FuncUtil.ensureDir(AppPath);
            boolean result = FuncUtil.CopyAssetsFile(WelcomeActivity.this, pindianFileName, AppPath);
            if (!result) {
                mLogger.e("===Copy " + pindianFileName + " fail");
                app.log(TAG, "===Copy " + pindianFileName + " fail");
            } else {
                try {
                    // Starts as an empty list, so iBeans is not null if reading fails before Gson
                    // assigns a result.
                    iBeans = new ArrayList<>();
                    StringBuilder stringBuilder = new StringBuilder("");
                    FileReader reader = new FileReader(new File(pindianJsonPath));
                    BufferedReader br = new BufferedReader(reader);

                    String str;
                    while ((str = br.readLine()) != null) {
                        stringBuilder.append(str);
                    }
                    iBeans = new Gson().fromJson(stringBuilder.toString(), new TypeToken<ArrayList<JsonRootBean>>() {
                    }.getType());
                    mLogger.d("run: mPindianArrayList.size()=" + iBeans.size());
                    app.log(TAG, "run: mPindianArrayList.size()=" + iBeans.size());
                    br.close();
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Add.txt uses the same JSON shape. Its entries are appended after the bundled ones;
            // for example, 30 bundled and 2 added give 32.
            File add = new File(addFilePath);
            mLogger.d("addFilePath = " + addFilePath);
            app.log(TAG, "addFilePath = " + addFilePath);
            if (add.exists()) {
                StringBuilder stringBuilder = new StringBuilder("");
                try {
                    FileReader reader = new FileReader(new File(addFilePath));
                    BufferedReader br = new BufferedReader(reader);
                    String str;
                    while ((str = br.readLine()) != null) {
                        stringBuilder.append(str);
                    }
                    List<JsonRootBean> addFile = new Gson().fromJson(stringBuilder.toString(), new TypeToken<ArrayList<JsonRootBean>>() {
                    }.getType());
                    mLogger.d("addFile   size== " + addFile.size());
                    app.log(TAG, "addFile   size== " + addFile.size());
                    if (addFile.size() > 0) {
                        iBeans.addAll(addFile);
                    }
                    mLogger.d("=========   iBeans.size: " + iBeans.size());
                    app.log(TAG, "=========   iBeans.size: " + iBeans.size());
                    br.close();
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Ends with a fresh copy of Country.txt: an existing file is deleted and recopied, and a
     * missing one is copied. The country map is built only when both the copy and readTxt succeed;
     * if the delete fails, nothing is loaded.
     */
    Runnable readCountry = new Runnable() {
        @Override
        public void run() {
            File file = new File(countryFilePath);
            if (!file.exists()) {
                FuncUtil.ensureDir(AppPath);
                boolean result = FuncUtil.CopyAssetsFile(WelcomeActivity.this, "Country.txt", AppPath);
                if (!result) {
                    mLogger.e("===Copy Country.txt fail");
                    app.log(TAG, "===Copy Country.txt fail");
                } else {
                    boolean isOK = CountryFromTxt.readTxt(countryFilePath);
                    if (isOK) {
                        CountryFromTxt.initmap();
                    }
                }
            } else {
                boolean isDelete = file.delete();
                if (isDelete) {
                    FuncUtil.ensureDir(AppPath);
                    boolean result = FuncUtil.CopyAssetsFile(WelcomeActivity.this, "Country.txt", AppPath);
                    if (!result) {
                        mLogger.e("===Copy Country.txt fail");
                        app.log(TAG, "===Copy Country.txt fail");
                    } else {
                        boolean isOK = CountryFromTxt.readTxt(countryFilePath);
                        if (isOK) {
                            CountryFromTxt.initmap();
                        }
                    }

                }

            }

        }
    };

    /**
     * Looks up page 1's views and wires their listeners; it runs on every visit to that page.
     */
    Runnable init_connect_view = new Runnable() {
        @Override
        public void run() {
            mLogger.d(" init_connect_view ");
            app.log(TAG, " init_connect_view ");
            checkWifiView = (CheckmarkView) findViewById(R.id.check_wifi);
            // When the result mark's animation ends, the pager lock follows
            // is_connected_to_Device. The result listener is then called, and the finish listener
            // 500 ms later.
            checkWifiView.setCompleteListener(new CheckmarkView.OnAnimationCompleteListener() {
                @Override
                public void onComplete() {
                    if (is_connected_to_Device) {
                        mLogger.d("onComplete: setNoScroll(false)");
                        app.log(TAG, "onComplete: setNoScroll(false)");
                        mMyviewpager.setNoScroll(false);

                    } else {
                        mMyviewpager.setNoScroll(true);

                        mLogger.d("onComplete: setNoScroll(true)");
                        app.log(TAG, "onComplete: setNoScroll(true)");
                    }

                    if (resultListener != null) {
                        resultListener.onResult();
                    }
                    // Posts the delay on the main looper, so the finish listener runs on the UI
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (finishListener != null) {
                                finishListener.onFinish();
                            }
                        }
                    }, 500);


                }
            });
            bt_change_wifi = (Button) findViewById(R.id.bt_change_wifi);
            bt_change_wifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLogger.d("onClick: bt_change_wifi");
                    app.log(TAG, "onClick: bt_change_wifi");
                    // Allowed only while the service's Wi-Fi task is idle; otherwise a toast asks
                    // the user to wait.
                    if (welcomeService != null && !welcomeService.IS_WIFI_RUNNABLE_RUNNING) {
                        // Clearing these flags and locking the pager means the device must be
                        // reached again before the user can move on.
                        welcomeService.IS_SERVER_SETTING = false;
                        is_connected_to_Device = false;
                        mMyviewpager.setNoScroll(true);
                        // Above API 10 the general settings screen opens; older releases get the
                        // wireless settings screen.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                        } else {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                        // onResume reads this flag on return from settings.
                        is_going_to_set_wifi = true;
                    } else {
                        Toast.makeText(getApplicationContext(), "Wifi setting is running,please wait !", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
    };

    /**
     * Wires the two buttons of the setup-complete view: rescan goes back to the scan setup, and
     * no-rescan opens MainActivity.
     */
    Runnable init_rescan_view = new Runnable() {
        @Override
        public void run() {
            mLogger.d("init_rescan_view");
            app.log(TAG, "init_rescan_view");
            bt_server_set_rescan = (Button) findViewById(R.id.bt_server_set_rescan);
            bt_server_set_no_rescan = (Button) findViewById(R.id.bt_server_set_no_rescan);
            bt_server_set_rescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View viewnew = View.inflate(getApplicationContext(), R.layout.server_set_layout, null);
                    is_server_set_completed = false;
                    is_scan_success = false;
                    // Every stored Connection is removed, so a new one is written when code 900
                    // arrives again.
                    if (!dbh.getConnections().isEmpty()) {
                        mLogger.d("rescan_channel: dbh.getConnections().size=" + dbh.getConnections().size());
                        app.log(TAG, "rescan_channel: dbh.getConnections().size=" + dbh.getConnections().size());
                        List<Connection> allConn = dbh.getConnections();
                        for (Connection c : allConn) {
                            dbh.removeConnection(c.id);
                        }

                    }
                    // Page 2 goes back to the scan layout, and init_spinner then wires that
                    // layout's views.
                    mMyViewPagerAdapter.updateViewPagerItem(viewnew, 2);

                    runOnUiThread(init_spinner);
                }
            });
            bt_server_set_no_rescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            });
        }
    };


    /**
     * Wires the scan page and preselects a country. select_params starts empty, so no scan can
     * start until a country with params is set here or in onActivityResult.
     */
    Runnable init_spinner = new Runnable() {
        @Override
        public void run() {
            mLogger.d("init_spinner");
            app.log(TAG, "init_spinner");
            select_params = new ArrayList<>();
            tv_channel_num = (TextView) findViewById(R.id.tv_found_channel_num);
            mMaterialProgressBar = (MaterialProgressBar) findViewById(R.id.mProgressBar_scaning);
            ll_found_channel = (LinearLayout) findViewById(R.id.ll_found_channel);
            ll_sacning_Frequency = (LinearLayout) findViewById(R.id.ll_sacning_Frequency);

            tv_server_spinner = (TextView) findViewById(R.id.tv_server_spinner);
            bt_server_set_country_and_region = (ImageTextButton) findViewById(R.id.bt_server_set_country_and_region);

            bt_server_set_country_and_region.setMradius(3);

            bt_server_set_country_and_region.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The whole iBeans list travels as a Serializable extra; the chosen name
                    // returns in onActivityResult under request code 1001.
                    bundle.putSerializable("Ibean", (Serializable) iBeans);
                    intent.setClass(getApplicationContext(), SelectCountryAndRegion.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1001);


                }
            });
            bt_server_scan = (Button) findViewById(R.id.bt_server_scan);
            tv_current_scan_frequnency = (TextView) findViewById(R.id.tv_current_sacn_frequency);
            mProgressBar = (NumberProgressBar) findViewById(R.id.number_progress_bar);
            mProgressBar.setProgressTextSize(40);
            mProgressBar.setReachedBarHeight(40);

            bt_server_scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a successful scan, the same button leads to MainActivity and closes
                    // the wizard.
                    if (is_scan_success) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    } else {
                        if (welcomeService != null) {
                            // A scan starts only when params are selected and no scan is running;
                            // in every other case the toast is shown.
                            if (select_params.size() > 0 && !is_server_runing) {
                                mLogger.d("onClick: select_params.size=" + select_params.size());
                                app.log(TAG, "onClick: select_params.size=" + select_params.size());
                                // Set before create_mux, so a second tap is refused until code 300
                                // or 301 clears the flag.
                                is_server_runing = true;
                                welcomeService.create_mux(select_params);
                                if (tv_server_spinner != null) {
                                    tv_server_spinner.setText("Scanning");
                                }
                                tv_current_scan_frequnency.setText("");
                                tv_channel_num.setText("");
                                mProgressBar.setVisibility(View.VISIBLE);
                                mProgressBar.setProgress(0);
                                mMaterialProgressBar.setVisibility(View.VISIBLE);
                                resulted = false;
                            } else {//当在扫描时 不能创建Mux
                                Toast.makeText(getApplicationContext(), "Already scaning,please wait !", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.e(TAG, "onClick: service is null ,please check ");
                        }
                    }

                }
            });
            //scan region &country spinner init
            List<String> country = new ArrayList<>();
            List<String> region = new ArrayList<>();
            region.add("All");
            if (iBeans != null && iBeans.size() > 0) {
                for (JsonRootBean bean : iBeans) {
                    // Country codes are upper-cased and turned into display names, one per bean,
                    // in the same order as iBeans.
                    country.add(CountryFromTxt.getCountryName(bean.getCountryname().toUpperCase(), true));
                }
                // preselect the first country that is not the "Add" entry
                for (String s : country) {
                    if (s.equals("Add")) {
                        continue;
                    } else {
                        setButtonImageAndText(s, s);
                        // Takes the params of the first bean whose display name matches; for
                        // example, names [Add, Germany] select Germany and its params.
                        for (JsonRootBean bean : iBeans) {
                            String sstr = CountryFromTxt.getCountryName(bean.getCountryname().toUpperCase(), true);
                            if (sstr.equals(s)) {
                                select_params = bean.getParams();
                                mLogger.d("run: select_params.size=" + select_params.size());
                                app.log(TAG, "run: select_params.size=" + select_params.size());
                                break;
                            }
                        }
                        break;
                    }
                }
            }


        }
    };

    /**
     * Returns the SSID only while Wi-Fi is enabled and the link is connected or obtaining an
     * address; otherwise it returns null.
     */
    public String getWifiName() {
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    return wifiInfo.getSSID();
                }
            }
        }
        return null;
    }

    /**
     * Sets the connected flag and plays the success mark, whose completion callback then unlocks
     * the pager. checkWifiView must already have been looked up by init_connect_view or onPause.
     */
    public void OnOk() {
        mLogger.d("OnOk: ");
        app.log(TAG, "OnOk: ");
        is_connected_to_Device = true;
        checkWifiView.setVisibility(View.VISIBLE);
        checkWifiView.start(1);
    }

    /**
     * Plays the failure mark without changing is_connected_to_Device; callers set that flag
     * themselves.
     */
    public void OnError() {
        mLogger.d("OnError: ");
        app.log(TAG, "OnError: ");
        checkWifiView.setVisibility(View.VISIBLE);
        checkWifiView.start(0);
    }

    private void setCountryNameAndRegion(String name) {

        setButtonImageAndText(name, name);
    }

    /**
     * Loads assets/128/<fileName>.png as RGB_565, which uses two bytes a pixel and no alpha, and
     * puts it with the text on the country button.
     */
    private void setButtonImageAndText(String fileName, String text) {
        InputStream is = null;
        try {
            is = getAssets().open("128/" + fileName + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Drawable drawable = new BitmapDrawable(bitmap);
        if (bt_server_set_country_and_region == null) {
            bt_server_set_country_and_region = (ImageTextButton) findViewById(R.id.bt_server_set_country_and_region);
        }
        bt_server_set_country_and_region.setIcon(drawable);
        bt_server_set_country_and_region.setButtonText(text);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned name is matched against the display names built from iBeans; when no bean
        // matches, the icon and text change but select_params keeps its previous value.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Bundle b = data.getExtras(); //data为B中回传的Intent
            String name = null;
            if (b != null)
                name = b.getString("countryName");
            if (!TextUtils.isEmpty(name)) {
                setCountryNameAndRegion(name);
                // The loop stops at the first bean whose display name equals the returned name.
                if (iBeans.size() > 0) {
                    for (JsonRootBean bean : iBeans) {
                        String s = CountryFromTxt.getCountryName(bean.getCountryname().toUpperCase(), true);
                        if (s.equals(name)) {
                            select_params = bean.getParams();
                            mLogger.d("onActivityResult: select_params.size=" + select_params.size());
                            app.log(TAG, "onActivityResult: select_params.size=" + select_params.size());
                            break;
                        }
                    }
                }

            }

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        int nKeyCode = event.getKeyCode();
        mLogger.d("onKeyDown: " + nKeyCode);
        app.log(TAG, "onKeyDown: " + nKeyCode);
        // Events other than key-down go through normal dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        switch (nKeyCode) {
            case KeyEvent.KEYCODE_BACK: //返回键
                // Back always closes the wizard; MainActivity is opened first only when setup or
                // the scan has finished.
                if (is_server_set_completed || is_scan_success) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                }
                finish();
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Type 1 asks the user to wait for setup to finish; type 2 asks for a manual connection to the
     * device. Other values show nothing.
     */
    private void toast_Message(int type) {
        switch (type) {
            case 1:
                Toast.makeText(this, R.string.toast_Please_wait_until_this_setup_is_finish, Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this, R.string.toast_manully_connect_to_device, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Callback from Myviewpager. The type argument is not used; the message depends on whether the
     * service's Wi-Fi task is running, and otherwise on whether the device is connected.
     */
    @Override
    public void makeToast(int type) {
        if (welcomeService != null && welcomeService.IS_WIFI_RUNNABLE_RUNNING) {
            toast_Message(1);
        } else if (!is_connected_to_Device) {
            toast_Message(2);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which calls the matching granted, denied or
        // never-ask method above.
        WelcomeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void checkPermission() {
        mLogger.d("checkPermission: ");
        // Runtime permission requests exist only from Marshmallow on; on older releases the
        // request and the location-settings prompt are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mLogger.d("need to checkPermission   Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            WelcomeActivityPermissionsDispatcher.request_ACCESS_FINE_LOCATIONWithPermissionCheck(this);
        }
    }


}
