/*
 * Runs a background setup flow that joins the receiver's Wi-Fi, configures a headend server
 * through its HTTP API on port 9981, creates muxes and follows the channel scan until channels
 * appear. Each step is a Runnable posted to back_handler on a private HandlerThread, and batches
 * of requests go to two fixed thread pools. Steps report integer result codes to _handle_wifi on
 * the main thread; it picks the next step and forwards most codes to the bound OnMessageListener.
 * All steps share static retry budgets, the is_state_fail and IS_SERVICE_DESTORY flags, and the
 * cached base URL. A client binds, calls start_init_Headend_config once connected, and later calls
 * create_mux with the wanted frequencies.
 */
package com.garveren.dvb;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.garveren.dvb.greendao.gen.ChannelCollectDao;
import com.garveren.dvb.greendao.gen.ChannelServiceDao;
import com.garveren.dvb.model.MuxInfo;
import com.garveren.dvb.utils.FuncUtil;
import com.garveren.dvb.utils.TVHClientApplication;
import com.garveren.dvb.utils.WiFiAdmin;
import com.garveren.modellibrary.model.Params;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeService extends Service {
    private static final String PORT = ":9981";
    private static final String API_DELETE = "/api/idnode/delete";
    private static final String API_SERVICE_MAP = "/api/service/mapper/start";
    private static final String API_SERVICE_LIST = "/api/service/list?enum=true";
    private static final String API_CHANNEL_LIST = "/api/channel/list";
    private static final String API_CHANNEL_GRID = "/api/channel/grid";
    private static final String API_NETWORK_TYPE = "/api/mpegts/network/builders";
    private static final String API_MUX_TYPE = "/api/mpegts/mux/class";
    /**
     * Mux grid query that returns every mux in one page; ensureMuxesList, processMuxesData,
     * deleteAllMuxes, deleteMuxes, isMuxCreate and getMuxesListString all read its "entries"
     * array, and some also read its "total" field.
     */
    private static final String API_MUX_LIST = "/api/mpegts/mux/grid?start=0&limit=999999999&sort=name&dir=ASC";
    private static final String API_IDNODE_SAVE = "/api/idnode/save?node=";
    private static final String API_AVALIABLE_MUX_NETWORK = "/api/idnode/load?class=mpegts_network&";
    /**
     * createNetwork gives the network this name and CheckNetWorkExistRunnable searches for it; the
     * two must agree, or every check finds no network and creates another.
     */
    private static final String network_Name = "mydvb";

    private static final int SCAN_RESULT_NONE = 0;
    private static final int SCAN_RESULT_OK = 1;
    private static final int SCAN_RESULT_FAIL = 2;
    /**
     * Marks the receiver's access point: connectToDevice() picks the first scan result containing
     * it, and the connectToDevice runnable accepts a current SSID containing it as already joined.
     */
    public static final String SSID_KEYWORD = "wireless-dvb";
    /**
     * Retry budgets are static, so they outlive one service instance within the process until
     * StartService, init_data or start_init_Headend_config refills them; each failed attempt takes
     * one, and the step gives up at zero.
     */
    private static int WIFI_CONNECT_MOST_TRY_COUNT = 3;
    private static int MOST_TRY_SET_HeadEnd_Count = 0;
    private static final String PLAY_STREAM_MUX = "/play/stream/mux/";
    /**
     * getChannelListRunnable sets this flag; enable_network_runnable reads it to report 800 when
     * channels already exist and 801 otherwise.
     */
    private static boolean isChannelSizeExist = false;
    /**
     * True only after a bind whose intent type is "FLAG_FROM_WELCOME"; onMessage forwards codes
     * only then, and the Wi-Fi steps post rescanWifiRunnable only then. onStartCommand clears it.
     */
    private static boolean IS_FROM_WELCOME = false;
    private ChannelCollectDao mchannelCollectDao;
    private ChannelServiceDao mChannelServiceDao;

    /**
     * Set once the device is on an SSID containing SSID_KEYWORD, or at once in the dtmb build;
     * start_init_Headend_config does nothing until it is true.
     */
    public static boolean IS_Connect_to_Device = false;

    private static int OPEN_WIFI_MOST_COUNT = 5;
    private static int GET_ROOT_UUID_MOST_COUNT = 5;
    private static int GET_ADAPTER_UUID_MOST_COUNT = 5;
    private static int CREATE_NETWORK_MOST_COUNT = 5;
    private static int MOST_SERVICE_MAP_COUNT = 5;
    private static int MOST_ENABLE_NETWORK_COUNT = 1;
    private static int GET_WIFI_IP_MOST_COUNT = 5;
    private static int RESCAN_COUNT = 0;
    private static int MOST_CHECK_MUXES_STATE_COUNT = 5;
    private static int MOST_CHECK_SERVICE_STATE_COUNT = 3;
    private static String network_Type = "";

    /**
     * Code 301 sets this flag, and most runnables then return at their first check;
     * start_init_Headend_config and init_data clear it for a new attempt.
     */
    private static boolean is_state_fail = false;
    private static boolean is_show_spinner = false;
    private static boolean is_muxes_deleted = false;
    private static boolean is_channel_deleted = false;
    /**
     * ensureMuxesList sets this when every requested Params is found on the server, which ends its
     * polling loop.
     */
    private static boolean is_muxes_all_created = false;
    /**
     * muxes_list holds the muxes requested through create_mux. unCreated_muxes_list holds those
     * the server does not list yet, updated on each ensureMuxesList pass.
     */
    private List<Params> muxes_list;
    private List<Params> unCreated_muxes_list;
    private ConcurrentMap<String, MuxInfo> createdMuxesMap;
    /**
     * Denominator for scan progress: create_mux sets it to the requested count, and
     * processMuxesData raises it to the highest mux total the server reports.
     */
    private static int muxes_size = 0;
    /**
     * init_data sets this for a create_mux run and start_init_Headend_config clears it;
     * ensureMuxesList reschedules itself only while it is true.
     */
    private static boolean is_creating_mux = false;

    /**
     * Count of muxes judged scanned in the current processMuxesData pass; it is rebuilt from zero
     * on every pass.
     */
    public static int scaned_result_num = 0;
    protected static final String TAG = "WelcomeService";
    /**
     * Both pools have two threads. The first runs creation and deletion requests; the second runs
     * the first ensureMuxesList and processMuxesData passes, and later passes of those two are
     * posted to back_handler.
     */
    ExecutorService createMuxesExecutor;
    ExecutorService processMuxesDataExector;
    /**
     * Name of the mux whose scan_state is 2, and the percent progress; codes 1000 and 1001 tell
     * the listener to read them from the service.
     */
    public String currentScaningName = "";
    public double currentScaningProcess = 0;

    /**
     * Box id read from the headend's comet poll; old_boxId keeps the last id so getBoxIdRunnable
     * starts pollRunnable only when the id changes.
     */
    private static String boxId = "";
    private static String old_boxId = "";

    private WiFiAdmin wiFiAdmin;
    private Context mcontext;
    private HandlerThread _handlerThread;
    private List<ScanResult> scanResults;
    /**
     * initHandle builds this handler with no Looper argument, so it handles codes on the thread
     * that ran onCreate; back_handler runs the posted steps on "backThread".
     */
    private Handler _handle_wifi;
    /**
     * Sum of the highest num_svc seen for each mux, recomputed by processMuxesData.
     */
    public int channel_num = 0;

    /**
     * mSavedParamsMap supplies the Params resubmitted by processMuxesData's retry branch;
     * mCreatedParamsList collects Params built from the server's mux list by ensureMuxesList.
     */
    private ConcurrentMap<String, Params> mSavedParamsMap;
    private List<Params> mCreatedParamsList;
    private List<String> needToSaveMuxesList;
    private List<String> needToDeleteMuxesList;

    /**
     * Maps each mux uuid to the highest num_svc seen for it; values only rise, so a later lower
     * report never lowers channel_num.
     */
    private ConcurrentMap<String, Integer> serviceNumMap;

    /**
     * Starts as "root" for the first hardware tree request; init_Headend_config replaces it with
     * the first node's uuid, which enable_network_runnable later uses as the node to save.
     */
    private String UUID = "root";
    /**
     * Child of UUID chosen as the tuner; enable_network_runnable and
     * unInitScanAndUnIdleScanRunnable need both it and UUID before they send anything.
     */
    private String tv_adapter_uuid = "";
    /**
     * Base API URL, filled in lazily by getValidURL and kept as soon as it is a valid network URL.
     */
    private String URL = "";
    private String Frequency = "581000000";
    private String Bandwidth = "8MHz";
    /**
     * Uuid of the network named network_Name; every mux is created under it, and
     * CreateMuxesRunnable refuses to run while it is empty.
     */
    private String mux_network_uuid = "";
    /**
     * Stops start_init_Headend_config from starting a second setup; init_Headend_config sets it,
     * and codes 300 and 301 clear it.
     */
    public boolean IS_SERVER_SETTING = false;

    private boolean IS_NETWORK_CREATED = false;
    /**
     * Stays true until isServiceNameIsVoid first returns false; after that the service list is no
     * longer queried for names.
     */
    private boolean Is_serviceNameVoid = true;

    public boolean IS_WIFI_RUNNABLE_RUNNING = false;
    /**
     * onUnbind and onDestroy set this flag and init_data clears it; most runnables check it and
     * stop early.
     */
    private boolean IS_SERVICE_DESTORY = false;

    boolean isScanSuccess = false;

    /**
     * Mux total from the previous ensureMuxesList pass, compared with the new total to tell
     * whether creation is still making progress.
     */
    private int mCreatedMuxesNum = 0;
    private int scan_index = 0;
    private boolean is_network_enabled = false;

    private Handler back_handler;
    private String headend_address = "";

    /**
     * Receives the codes forwarded by onMessage: the same values as the _handle_wifi messages,
     * plus 900 when the server already has channels.
     */
    public interface OnMessageListener {
        void onMessage(int message);
    }

    private OnMessageListener onMessageListener;
    Logger mLogger;
    /**
     * Delay in ms between repeated pollRunnable requests.
     */
    private int pollInterval = 5000;

    /**
     * First step of the connection flow, run on back_handler. The dtmb build skips Wi-Fi and goes
     * straight to getWifiIp, whose address there is the local host. Other builds make a new
     * WiFiAdmin on each run. With Wi-Fi off it sends code 0, which retries this runnable, and asks
     * for Wi-Fi to be turned on. With Wi-Fi on it starts a scan, stores the result list in
     * scanResults and sends code 1, which schedules connectToDevice.
     */
    private Runnable wifi_runnable = new Runnable() {
        public void run() {
            if (!IS_SERVICE_DESTORY) {
                Log.d(TAG, "wifi_runnable: ");
                IS_WIFI_RUNNABLE_RUNNING = true;
                if (BuildConfig.dvb_network_name.equals("dvb_network_dtmb")) {
                    IS_Connect_to_Device = true;
                    back_handler.post(getWifiIp);
                } else {
                    wiFiAdmin = new WiFiAdmin(WelcomeService.this);
                    if (!wiFiAdmin.isWifiEnable()) {
                        _handle_wifi.sendEmptyMessage(0);
                        wiFiAdmin.OpenWifi();
                    } else {
                        wiFiAdmin.StartScan();
                        wiFiAdmin.getWifiConnectInfo();
                        scanResults = wiFiAdmin.GetWifilist();
                        _handle_wifi.sendEmptyMessage(1);
                    }
                }
            }
        }
    };

    /**
     * Decides from the SSID now connected. The text "NULL" restarts from wifi_runnable after 500
     * ms. "<unknown ssid>", or any SSID without SSID_KEYWORD, makes connectToDevice() search
     * scanResults. An SSID containing the keyword means the device is already joined: the flag is
     * set and, for a welcome binding, a rescan follows to find the headend address.
     */
    private Runnable connectToDevice = new Runnable() {
        public void run() {
            if (!IS_SERVICE_DESTORY) {
                mLogger.d("Runnable connectToDevice: ");
                String ssid = wiFiAdmin.GetSSID();
                if (ssid.equals("NULL")) {
                    Log.e(TAG, "wiFiAdmin.GetSSID()==null   it should't be null ");
                    back_handler.postDelayed(wifi_runnable, 500);
                } else {
                    mLogger.d("run: ssid= " + ssid);
                    if (ssid.equals("<unknown ssid>")) {
                        mLogger.d("connectToDevice: no connect to any wifi network  ");
                        connectToDevice();
                    } else if (ssid.contains(SSID_KEYWORD)) {
                        // rescanWifiRunnable leads to getWifiIp and the channel check; without a
                        // welcome binding nothing further runs after the connection.
                        if ((back_handler != null) && IS_FROM_WELCOME) {
                            back_handler.post(rescanWifiRunnable);
                        }
                        IS_Connect_to_Device = true;
                    } else {
                        connectToDevice();
                    }
                }
            }
        }
    };

    /**
     * Writes the current SSID under "connected-ssid" in the default shared preferences, but only
     * while Wi-Fi is on and the service is active; an empty SSID is logged and still written, and
     * apply() saves in the background.
     */
    private Runnable saveSsidAtLocal = new Runnable() {
        @Override
        public void run() {
            if (!IS_SERVICE_DESTORY && wiFiAdmin.isWifiEnable()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WelcomeService.this);
                SharedPreferences.Editor editor = preferences.edit();
                if (TextUtils.isEmpty(wiFiAdmin.GetSSID())) {
                    mLogger.e("saveSsidAtLocal: SSID may be wrong ,please look into this");
                }
                editor.putString("connected-ssid", wiFiAdmin.GetSSID());
                editor.apply();
            }
        }
    };

    /**
     * Finds the tuner with two hardware tree lookups. The first, made with UUID, takes the first
     * entry's uuid as the new UUID and sends 600, which the handler ignores; a reply of "[]" or a
     * parse failure sends 601 so the lookup is retried. The second lookup lists that node's
     * children. Success sends 602, which moves on to CheckNetWorkExistRunnable. If there are
     * several children and none has "DVB-T" in its caption, no code is sent and the flow halts
     * there.
     */
    Runnable init_Headend_config = new Runnable() {
        @Override
        public void run() {
            mLogger.i("init_Headend_config");
            // Set before any request, so start_init_Headend_config cannot queue a second setup
            // while this one is running.
            IS_SERVER_SETTING = true;

            getValidURL("init_Headend_config");

            if (IS_SERVICE_DESTORY) {
                mLogger.e("init_Headend_config  IS_SERVICE_DESTORY is true  ");
                return;
            }

            String url = URL + "/api/hardware/tree?uuid=" + UUID;
            String result = FuncUtil.getUrlContent(url);
            String tmp;
            try {
                if (result.equals("[]")) {
                    mLogger.e("init_Headend_config: can't find device adapter ,return !!!");
                    _handle_wifi.sendEmptyMessage(601);
                    return;
                }
                JSONArray array_root = new JSONArray(result);
                tmp = array_root.getJSONObject(0).getString("uuid");
                mLogger.d("run: tmp=" + tmp);
                UUID = tmp;
                _handle_wifi.sendEmptyMessage(600); // get_upper/adapter uuid success
            } catch (Exception e) {
                mLogger.e("can't get UUID ,return !");
                _handle_wifi.sendEmptyMessage(601);
                e.printStackTrace();
                return;
            }
            url = URL + "/api/hardware/tree?uuid=" + UUID;
            // Guards against a first lookup that left UUID empty or still "root"; that case goes
            // back through 601.
            if (TextUtils.isEmpty(UUID) || UUID.equals("root")) {
                mLogger.d(" UUID error , return");
                _handle_wifi.sendEmptyMessage(601);
                return;
            }
            result = FuncUtil.getUrlContent(url);
            try {
                JSONArray jsonArray = new JSONArray(result);
                int size = jsonArray.length();
                String uuid = "";
                // With several children, the first whose caption contains "DVB-T" becomes the
                // tuner and the runnable returns at once.
                if (size > 1) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject temp = jsonArray.getJSONObject(i);
                        if (temp.getString("caption").contains("DVB-T")) {
                            uuid = temp.getString("uuid");
                            tv_adapter_uuid = uuid;
                            _handle_wifi.sendEmptyMessage(602);
                            return;
                        }
                    }
                    mLogger.d("uuid=" + uuid);
                } else {
                    // A single child is taken without checking its caption; an empty array throws
                    // here and ends in the 603 branch.
                    uuid = jsonArray.getJSONObject(0).getString("uuid");
                    tv_adapter_uuid = uuid;
                    _handle_wifi.sendEmptyMessage(602);
                }
            } catch (Exception e) {
                mLogger.d("get tv_adapter_uuid error , return ");
                e.printStackTrace();
                _handle_wifi.sendEmptyMessage(603);
                return;
            }
        }
    };

    /**
     * Looks for the network this setup owns. The expected class is network_Type, except in the
     * dtmb, isdbt, dvbt and dvbt2 builds, which all use class dvb_network_dvbt, the same mapping
     * as createNetwork. A match stores mux_network_uuid and posts enable_network_runnable. No
     * match, or a reply that will not parse, sends 100, which runs createNetwork again while
     * CREATE_NETWORK_MOST_COUNT lasts. An invalid URL only logs, and the flow ends there.
     */
    private Runnable CheckNetWorkExistRunnable = new Runnable() {
        @Override
        public void run() {
            mLogger.i(" CheckNetWorkExistRunnable ");
            if (is_state_fail || (IS_SERVICE_DESTORY == true)) {
                mLogger.d("is_state_fail == ture, return ,wait another try");
                return;
            }
            if (URLUtil.isNetworkUrl(URL)) {
                String tmp_url = URL + API_AVALIABLE_MUX_NETWORK;
                String result2 = FuncUtil.getUrlContent(tmp_url);
                try {
                    JSONObject jo = new JSONObject(result2);
                    JSONArray jsonArray = jo.getJSONArray("entries");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tmp = jsonArray.getJSONObject(i);
                        String text = tmp.getString("text");
                        String clas = tmp.getString("class");
                        String mnetwork_type = network_Type;

                        mLogger.d("CheckNetWorkExistRunnable: text=" + text + "  class=" + clas);

                        switch (BuildConfig.dvb_network_name) {
                            case "dvb_network_dtmb":
                            case "dvb_network_isdbt":
                            case "dvb_network_dvbt":
                            case "dvb_network_dvbt2":
                                mnetwork_type = "dvb_network_dvbt";
                                break;
                        }

                        // Both name and class must match, so a network of the same name with a
                        // different class is ignored and a new one is created.
                        if ((text.equals(network_Name)) && (clas.equals(mnetwork_type))) {
                            mux_network_uuid = tmp.getString("uuid");
                            mLogger.i("mux_network_uuid: " + mux_network_uuid);
                            back_handler.post(enable_network_runnable);
                            return;
                        }
                    }

                    _handle_wifi.sendEmptyMessage(100);
                    return;
                } catch (JSONException e) {
                    _handle_wifi.sendEmptyMessage(100);
                    e.printStackTrace();
                }
            } else {
                mLogger.e("CheckNetWorkExistRunnable ===>>>> URL is wrong !!!");
            }
        }
    };

    /**
     * Creates the named network with a URL-encoded JSON config that includes the skipinitscanValue
     * and idlescanValue flags. It then clears existing channels and muxes on the pool, and after 3
     * s runs CheckNetWorkExistRunnable again to read the new network's uuid. The create reply is
     * not read; only that later lookup shows whether the network exists.
     */
    private Runnable createNetwork = new Runnable() {
        @Override
        public void run() {

            if (is_state_fail) {
                mLogger.d("createNetwork already fail, retuen ,wait another try");
                return;
            }

            getValidURL("createNetwork");

            // getValidURL leaves URL as ":9981" when no headend address is known, and this check
            // rejects that.
            if (URL.contains("http") == false) {
                mLogger.e("createNetwork: URL error");
                return;
            }

            String mclass = BuildConfig.dvb_network_name;
            switch (BuildConfig.dvb_network_name) {
                case "dvb_network_dtmb":
                case "dvb_network_isdbt":
                case "dvb_network_dvbt":
                case "dvb_network_dvbt2":
                    mclass = "dvb_network_dvbt";
                    break;
            }

            String skipinitscanValue = "false";
            String idlescanValue = "false";

            String mconf = "%7B%22networkname%22%3A%22" + network_Name + "%22%2C%22autodiscovery%22%3Atrue%2C%22skipinitscan%22%3A" + skipinitscanValue + "%2C%22sid_chnum%22%3Afalse%2C%22ignore_chnum%22%3Afalse%2C%22scanfile%22%3A%22%22%2C%22nid%22%3A0%2C%22idlescan%22%3A" + idlescanValue + "%2C%22charset%22%3A%22%22%2C%22localtime%22%3Afalse%7D";

            Log.i(TAG, "createNetwork: mclass=" + mclass);

            FuncUtil.getUrlContent(URL + "/api/mpegts/network/create?class=" + mclass + "&conf=" + mconf);

            if (createMuxesExecutor == null) {
                createMuxesExecutor = Executors.newFixedThreadPool(2);
            }

            // Deleting here also sets both deletion flags, so runCreateMuxesRunnable then posts
            // createMuxesRunnable; that creates nothing unless create_mux has filled muxes_list.
            createMuxesExecutor.execute(deleteChannelAndMuxes);

            back_handler.postDelayed(CheckNetWorkExistRunnable, 3000);

        }
    };


    /**
     * Compares the server's muxes with the requested muxes_list and asks again for missing ones.
     * Each server entry becomes a Params with its frequency, its bandwidth in Hz and city "all";
     * requested entries with no match go to unCreated_muxes_list. While is_creating_mux is set it
     * polls every 4 s. A poll in which the server total did not grow uses up one of
     * MOST_CHECK_MUXES_STATE_COUNT; when the budget reaches zero it resubmits the missing muxes
     * and polls again after 1 s.
     */
    private Runnable ensureMuxesList = new Runnable() {
        @Override
        public void run() {
            mLogger.i("ensureMuxesList");
            mLogger.d("ensureMuxesList  is_creating_mux = " + is_creating_mux);
            mLogger.d("ensureMuxesList: muxes_size=" + muxes_size);
            if (is_state_fail || (IS_SERVICE_DESTORY == true)) {
                mLogger.d("ensureMuxesList already fail, return ,wait another try");
                return;
            }

            int Current_muxesNum = 0;

            String muxString = getMuxesListString();
            if (!TextUtils.isEmpty(muxString)) {
                try {
                    JSONObject obj = new JSONObject(muxString);
                    String total = obj.getString("total");
                    // "total" comes from the server and is compared with mCreatedMuxesNum below to
                    // detect stalled creation; a non-numeric total throws, and a JSONException is
                    // only logged.
                    Current_muxesNum = Integer.parseInt(total);
                    JSONArray jsonArray = obj.getJSONArray("entries");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String mux_uuid = jsonArray.getJSONObject(i).getString("uuid");
                        Params params = new Params();
                        int frequency = Integer.parseInt(jsonArray.getJSONObject(i).getString("frequency"));

                        params.setFrequency(frequency);

                        int mbandwidth = 0;
                        String band;
                        switch (BuildConfig.dvb_network_name) {
                            case "dvb_network_atsc":
                                band = "6MHz";
                                break;
                            default:
                                band = jsonArray.getJSONObject(i).getString("bandwidth");
                                break;
                        }
                        // Converts bandwidth text to Hz: "8MHz" gives 8 * 1000000 = 8000000, and
                        // ATSC builds always use "6MHz", giving 6000000; text without "MHz" leaves
                        // the value at 0.
                        int index = band.indexOf("MHz");

                        if (index != -1) {
                            String tmp = band.substring(0, index);
                            mbandwidth = Integer.parseInt(tmp) * 1000000;
                        }

                        params.setBandwidth(mbandwidth);
                        params.setCityname("all");

                        // Matching relies on Params.equals, both here and in the comparison with
                        // muxes_list below.
                        if (!mCreatedParamsList.contains(params)) {
                            mCreatedParamsList.add(params);

                            Log.i(TAG, "ensureMuxesList  add : " + params.getFrequency() + "\n" + params.getBandwidth() + "\n" + params.getCityname());

                        }
                        Log.i(TAG, "ensureMuxesList  mCreatedParamsList.size(): " + mCreatedParamsList.size());
                    }


                    if (!muxes_list.isEmpty()) {
                        // Cleared first so the flag reflects only this pass; an empty muxes_list
                        // leaves it false.
                        is_muxes_all_created = false;
                        for (Params params : muxes_list) {
                            if (!mCreatedParamsList.contains(params)) {
                                if (!unCreated_muxes_list.contains(params)) {
                                    unCreated_muxes_list.add(params);
                                }
                            } else {
                                unCreated_muxes_list.remove(params);
                            }
                        }

                        // Done only when no requested mux is missing and the server has at least
                        // as many as were requested; e.g. 5 requested, 6 on the server and none
                        // missing counts as done.
                        if (unCreated_muxes_list.isEmpty() && (mCreatedParamsList.size() >= muxes_list.size())) {
                            is_muxes_all_created = true;
                        }
                    } else {
                        Log.e(TAG, "ensureMuxesList   muxes_list  is empty !!!!!!!!!!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "ensureMuxesList can't get mux list data !");
            }

            Log.d(TAG, "ensureMuxesList   unCreated_muxes_list.size()= " + unCreated_muxes_list.size());
            if (is_muxes_all_created) {
                Log.i(TAG, "ensureMuxesList: all muxes is created ，return ！");
                return;
            }

            // start_init_Headend_config clears is_creating_mux, so outside a create_mux run a pass
            // ends here without being rescheduled.
            if (is_creating_mux) {
                if (MOST_CHECK_MUXES_STATE_COUNT > 0) {
                    // A poll counts as stalled when the total did not rise above the previous one,
                    // e.g. 3 then 3; a rise from 3 to 4 uses up nothing.
                    if (Current_muxesNum <= mCreatedMuxesNum) {
                        --MOST_CHECK_MUXES_STATE_COUNT;
                    }
                    mCreatedMuxesNum = Current_muxesNum;
                    back_handler.postDelayed(this, 4 * 1000);
                } else {
                    // The budget is refilled before resubmitting, so each new round gets five more
                    // stalled polls. With an empty missing list nothing is posted and the loop
                    // ends. When useCreateAllMuxes is false the loop breaks at once and sends no
                    // request, but the poll is still rescheduled.
                    MOST_CHECK_MUXES_STATE_COUNT = 5;
                    if (!unCreated_muxes_list.isEmpty()) {
                        for (Params params : unCreated_muxes_list) {
                            if (!BuildConfig.useCreateAllMuxes)
                                break;
                            if (createMuxesExecutor != null) {
                                createMuxesExecutor.execute(new CreateMuxesRunnable(URL, mux_network_uuid, params));
                            }
                        }
                        back_handler.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Polls the mux grid to report scan progress and decide the outcome. On each pass it records
     * per-mux service counts and publishes the current mux name (1000), the progress (1001) and
     * the channel count (1002). When progress reaches 100 it either schedules checkServiceState
     * and the two dvbt2 config saves, or takes the retry or failure branch. Below 100, or on any
     * exception such as a timed-out request, it posts itself again on back_handler after 2 s.
     */
    Runnable processMuxesData = new Runnable() {
        @Override
        public void run() {

            Log.i(TAG, "processMuxesData: ");

            getValidURL("processMuxesData");

            if (!URL.contains("http") || IS_SERVICE_DESTORY) {
                mLogger.e("processMuxesData: URL error  or SERVICE_DESTORY");
                return;
            }

            String url = URL + API_MUX_LIST;
            String mux_list = FuncUtil.getUrlContent(url);
            try {
                JSONObject obj = new JSONObject(mux_list);
                JSONArray mux_data = obj.getJSONArray("entries");
                String total = obj.getString("total");
                int Current_muxesNum = Integer.parseInt(total);
                // muxes_size is only raised here, so progress divides by the larger of the
                // requested count and the highest total seen.
                if (Current_muxesNum > muxes_size) {
                    muxes_size = Current_muxesNum;
                }

                // A new empty list on each pass; the retry branch below decides by its size.
                needToSaveMuxesList = new ArrayList<String>();

                Log.d(TAG, "processMuxesData: mux_data  length()= " + mux_data.length());
                boolean isSuccess = false;
                for (int i = 0; i < mux_data.length(); i++) {
                    int scan_state = mux_data.getJSONObject(i).getInt("scan_state");
                    int scan_result = mux_data.getJSONObject(i).getInt("scan_result");
                    int num_svc = mux_data.getJSONObject(i).getInt("num_svc");
                    String muuid = mux_data.getJSONObject(i).getString("uuid");
                    // Keeps the highest num_svc for each mux uuid; e.g. reports of 4, then 6, then
                    // 5 leave 6.
                    if (num_svc > 0) {
                        if (!serviceNumMap.containsKey(muuid)) {
                            serviceNumMap.put(muuid, num_svc);
                            Log.d(TAG, "pub " + muuid + " num_svc =" + num_svc + "  to serviceNumMap");
                        } else if (num_svc > serviceNumMap.get(muuid)) {
                            Log.d(TAG, "update " + muuid + " 's  num_svc");
                            serviceNumMap.put(muuid, num_svc);
                        }

                        // The service list is queried only until names first stop being void;
                        // after that the flag stays false and no further requests are made for it.
                        if (Is_serviceNameVoid) {
                            Is_serviceNameVoid = isServiceNameIsVoid();
                        }

                        Log.d(TAG, "s_serviceNameVoid=" + Is_serviceNameVoid);

                        // Success needs a mux with services and service names that are not void;
                        // channel_num is then the sum over all muxes recorded so far, e.g. 6 + 3 =
                        // 9.
                        if (!Is_serviceNameVoid) {
                            int num = 0;
                            for (Integer integer : serviceNumMap.values()) {
                                num += integer;

                                Log.d(TAG, "num: " + num);
                            }
                            channel_num = num;
                            if (channel_num > 0) {
                                _handle_wifi.sendEmptyMessage(1002);
                            }
                            isSuccess = true;
                        }
                    }

                    // A mux whose scan_state is 2 becomes currentScaningName; with several, the
                    // last one in the list wins.
                    if (scan_state == 2) {
                        currentScaningName = mux_data.getJSONObject(i).getString("name");
                        _handle_wifi.sendEmptyMessage(1000);
                    }

                    // dvbt2 builds count a mux as scanned when its scan_state is 0; all other
                    // builds count it when scan_result is not 0.
                    switch (BuildConfig.dvb_network_name) {
                        case "dvb_network_dvbt2":
                            if (scan_state == 0) // For DVB-T2 platform!!!
                                scaned_result_num++;
                            break;
                        default:
                            if (scan_result != 0) {
                                scaned_result_num++;
                            }
                            break;
                    }
                }
                mLogger.d("muxes_size = " + muxes_size + "  scaned_result_num =" + scaned_result_num);
                double size = muxes_size;
                double scaned_num = scaned_result_num;
                // Progress is ceil(scanned / size * 100): 3 of 7 gives ceil(42.86) = 43, and 7 of
                // 7 gives 100. When size is 0, or more muxes are counted than size, the value
                // stays as it was from the previous pass.
                if ((muxes_size != 0) && (scaned_result_num <= muxes_size)) {
                    currentScaningProcess = Math.ceil((scaned_num / size) * 100);

                    if (currentScaningProcess > 0 && currentScaningProcess <= 100) {
                        _handle_wifi.sendEmptyMessage(1001);
                    }
                }

                scaned_result_num = 0;  //must reset ,or it will add

                // Reaching 100 ends the polling. On success checkServiceState runs at once, and
                // the two dvbt2 saves follow after 500 and 1000 ms.
                if (currentScaningProcess >= 100) {

                    if (isSuccess) {
                        back_handler.post(checkServiceState);
                        back_handler.postDelayed(skipInitialScanInNetwork, 500);
                        back_handler.postDelayed(unInitScanAndUnIdleScanRunnable, 1000);
                    } else {
                        // With muxes listed for saving, up to tryGetServiceTimes rounds delete
                        // them, resubmit the saved Params and check services again after 2 s. Once
                        // the rounds are used up the counter goes back to 2 and nothing else is
                        // scheduled. With none listed, the scan is reported as failed with 301.
                        if (needToSaveMuxesList.size() > 0) {

                            if (tryGetServiceTimes > 0) {
                                tryGetServiceTimes--;
                                deleteMuxes(needToSaveMuxesList);
                                if (!mSavedParamsMap.isEmpty()) {
                                    for (Params params : mSavedParamsMap.values()) {
                                        if (!BuildConfig.useCreateAllMuxes)
                                            break;
                                        createMuxesExecutor.execute(new CreateMuxesRunnable(URL, mux_network_uuid, params));
                                    }
                                }
                                back_handler.postDelayed(checkServiceState, 2000);
                            } else {
                                tryGetServiceTimes = 2;
                            }
                            needToSaveMuxesList.clear();
                        } else {
                            _handle_wifi.sendEmptyMessage(301);
                        }
                    }
                } else {
                    back_handler.postDelayed(this, 2000);
                }

            } catch (Exception e) {
                mLogger.e("processMuxesData: maybe socket timeout !!!  rerun this after 2s .");
                e.printStackTrace();
                back_handler.postDelayed(this, 2000);
            }

        }
    };

    /**
     * Judges the scan by two counts. Services and channels both present: 900 to the listener and
     * 300 (finished). Services without channels: 302, which maps services and checks again. No
     * services: 304, which becomes 301 (failed).
     */
    private Runnable checkServiceState = new Runnable() {
        @Override
        public void run() {
            mLogger.i("checkServiceState");
            if (is_state_fail) {
                mLogger.d("is_state_fail==false    checkServiceState already fail, retuen ,wait another try");
                return;
            }
            if (getServiceListSize() > 0) {
                mLogger.i("checkServiceState   getServiceListSize() > 0");
                int size = getChannelListSize();
                if (size > 0) {
                    onMessage(900);
                    _handle_wifi.sendEmptyMessage(300);
                    mLogger.d("  getChannelListSize() > 0  ");
                } else {
                    mLogger.d("  getChannelListSize() <=0  ");
                    _handle_wifi.sendEmptyMessage(302);
                }
            } else {
                mLogger.i("checkServiceState   getServiceListSize() <= 0");
                _handle_wifi.sendEmptyMessage(304);
            }
        }
    };

    boolean isCreate = true;
    boolean isScaned = false;

    /**
     * Rounds left for processMuxesData's retry branch; init_data sets it back to 2.
     */
    int tryGetServiceTimes = 2 ;
    /**
     * Posted by runCreateMuxesRunnable after both deletions finish. With a non-empty muxes_list it
     * submits one CreateMuxesRunnable per Params when useCreateAllMuxes is set, posts
     * enable_network_runnable if the network has not been enabled, and starts the first
     * ensureMuxesList and processMuxesData passes on the second pool. With no list it only logs,
     * as when createNetwork's own cleanup triggers it.
     */
    Runnable createMuxesRunnable = new Runnable() {
        @Override
        public void run() {

            Log.i(TAG, "createMuxesRunnable: ");
            getValidURL("createMuxesRunnable");
            if ((muxes_list != null) && !muxes_list.isEmpty()) {

                Log.i(TAG, "create_mux: BuildConfig.useCreateAllMuxes= " + BuildConfig.useCreateAllMuxes);

                if (createMuxesExecutor == null) {
                    createMuxesExecutor = Executors.newFixedThreadPool(2);
                }

                if (processMuxesDataExector == null) {
                    processMuxesDataExector = Executors.newFixedThreadPool(2);
                }

                // When useCreateAllMuxes is false the first iteration breaks, so no mux is
                // requested here.
                for (Params params : muxes_list) {
                    if (!BuildConfig.useCreateAllMuxes)
                        break;
                    createMuxesExecutor.execute(new CreateMuxesRunnable(URL, mux_network_uuid, params));
                }

                if (!is_network_enabled) {
                    Log.e(TAG, "checkMuxesState  network still disabel?? should't be ! ");
                    back_handler.postDelayed(enable_network_runnable, 100);
                }

                processMuxesDataExector.execute(ensureMuxesList);

                processMuxesDataExector.execute(processMuxesData);

            } else {
                Log.i(TAG, "createMuxesRunnable: may it's in init ");
            }
        }
    };

    /**
     * Asks the server to map services to channels, then checks the result after 3 s. With code 302
     * this forms a loop of up to MOST_SERVICE_MAP_COUNT rounds, each about 5 s + 3 s apart.
     */
    private Runnable start_service_map = new Runnable() {
        @Override
        public void run() {
            mLogger.v("start_service_map: ");

            if (is_state_fail || (IS_SERVICE_DESTORY == true)) {
                mLogger.d("start_service_map already fail, retuen ,wait another try");
                return;
            }
            getValidURL("start_service_map");

            if (URL.contains("http")) {
                String url = URL + API_SERVICE_MAP;
                FuncUtil.getUrlContent(url);
                back_handler.postDelayed(checkServiceState, 3000);
            } else {
                mLogger.e("start_service_map: URL  error");
            }
        }
    };

    /**
     * Runs both deletions in parallel on the two-thread pool; each one reports its own completion
     * code (501 or 502), and runCreateMuxesRunnable waits for both.
     */
    Runnable deleteChannelAndMuxes = new Runnable() {
        @Override
        public void run() {
            mLogger.v("deleteChannelAndMuxes: ");
            createMuxesExecutor.execute(deleteAllChannels);
            createMuxesExecutor.execute(deleteAllMuxes);
        }
    };

    /**
     * Deletes every channel by its "key", one request each, then reads the list again after 2 s on
     * back_handler; only a pass that finds the list empty sends 501. If a reply will not parse,
     * the loop stops without 501, so mux creation never starts.
     */
    Runnable deleteAllChannels = new Runnable() {
        @Override
        public void run() {
            getValidURL("deleteAllChannels");
            String url = URL + API_CHANNEL_LIST;//"/api/channel/list";

            String result = FuncUtil.getUrlContent(url);
            try {

                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("entries");
                int size = jsonArray.length();
                mLogger.d("deleteAllChannels: size=" + size);
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        String key = jsonArray.getJSONObject(i).getString("key");
                        if (!TextUtils.isEmpty(key)) {
                            // The uuid parameter is a URL-encoded JSON array holding one key.
                            String url2 = URL + API_DELETE + "?uuid=%5B%22" + key + "%22%5D";

                            FuncUtil.getUrlContent(url2);
                        }
                    }

                    back_handler.postDelayed(this, 2000);

                } else {
                    Log.i(TAG, "deleteAllChannels: done  ==>> await");
                    _handle_wifi.sendEmptyMessage(501);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Same loop as deleteAllChannels, but for muxes keyed by "uuid": delete all, check again after
     * 2 s, and send 502 only when the grid comes back empty.
     */
    Runnable deleteAllMuxes = new Runnable() {
        @Override
        public void run() {
            getValidURL("deleteAllMuxes");


            String url = URL + API_MUX_LIST;//"/api/mpegts/mux/grid?start=0&limit=999999999&sort=name&dir=ASC";
            String mux_list = FuncUtil.getUrlContent(url);
            try {
                JSONObject obj = new JSONObject(mux_list);
                JSONArray entries = obj.getJSONArray("entries");

                Log.d(TAG, "deleteAllMuxes: entries.length()= " + entries.length());

                if (entries.length() > 0) {
                    for (int i = 0; i < entries.length(); i++) {
                        String key = entries.getJSONObject(i).getString("uuid");
                        if (!TextUtils.isEmpty(key)) {
                            String url2 = URL + API_DELETE + "?uuid=%5B%22" + key + "%22%5D";
                            FuncUtil.getUrlContent(url2);
                        }
                    }

                    back_handler.postDelayed(this, 2000);

                } else {
                    Log.i(TAG, "deleteAllMuxes: done  ==>> await");
                    _handle_wifi.sendEmptyMessage(502);

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Records whether the server already has channels, and when it does also sends 900 to the
     * listener; enable_network_runnable later reads the flag to choose 800 or 801.
     */
    Runnable getChannelListRunnable = new Runnable() {
        @Override
        public void run() {
            if (!IS_SERVICE_DESTORY) {
                mLogger.i("getChannelListRunnable ");
                if (getChannelListSize() > 0) {
                    mLogger.d("getChannelListRunnable > 0 ");
                    onMessage(900);
                    isChannelSizeExist = true;
                } else {
                    mLogger.d("getChannelListRunnable <= 0 ");
                    isChannelSizeExist = false;
                }
            }
        }
    };

    /**
     * Reads "boxid" from the headend's comet poll endpoint and starts pollRunnable only for a new
     * id, so runs that return the same id do not start a second polling loop.
     */
    Runnable getBoxIdRunnable = new Runnable() {
        @Override
        public void run() {
            if (!IS_SERVICE_DESTORY) {
                mLogger.d("getBoxIdRunnable ");
                if (TextUtils.isEmpty(headend_address) || IS_SERVICE_DESTORY) {
                    return;
                } else {
                    // Uses headend_address directly rather than URL, so it works as soon as
                    // getHeadendAddress has run once.
                    String url = headend_address + PORT + "/comet/poll";
                    String result = FuncUtil.getUrlContent(url);
                    try {
                        String tmp = new JSONObject(result).getString("boxid");
                        if (tmp.equals(old_boxId)) {
                            mLogger.e("tmp.equals(old_boxId)   return");
                        } else {
                            boxId = tmp;
                            old_boxId = boxId;
                            back_handler.post(pollRunnable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!IS_SERVICE_DESTORY) {

                if (TextUtils.isEmpty(boxId) || TextUtils.isEmpty(headend_address) || IS_SERVICE_DESTORY) {
                    mLogger.e("pollRunnable: boxId  isEmpty ");
                    return;
                } else {
                    // The reply is ignored; the request is sent with the current box id and
                    // immediate=1.
                    String url = headend_address + PORT + "/comet/poll?boxid=" + boxId + "&immediate=1";

                    FuncUtil.getUrlContent(url);

                    // Repeats every pollInterval ms (5000) only while the setup is in the failed
                    // state.
                    if (is_state_fail) {
                        back_handler.postDelayed(this, pollInterval);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the Wi-Fi scan and connection info, then tries getWifiIp after 1 s; a WiFiAdmin is
     * created here if wifi_runnable never made one, as in the dtmb build.
     */
    Runnable rescanWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if (!IS_SERVICE_DESTORY) {
                mLogger.v("rescanWifiRunnable");
                if (wiFiAdmin == null) {
                    wiFiAdmin = new WiFiAdmin(WelcomeService.this);
                }
                wiFiAdmin.StartScan();
                wiFiAdmin.getWifiConnectInfo();
                back_handler.postDelayed(getWifiIp, 1000);
            }
        }
    };

    /**
     * Waits for a headend address. An empty result retries every 1 s while GET_WIFI_IP_MOST_COUNT
     * lasts, after which the count goes back to 5 and code 9 reports failure. Once an address is
     * found it sends 8 and checks for existing channels.
     */
    Runnable getWifiIp = new Runnable() {
        @Override
        public void run() {
            if (!IS_SERVICE_DESTORY) {
                mLogger.v("getWifiIp: ");
                if (TextUtils.isEmpty(getHeadendAddress())) {
                    if (GET_WIFI_IP_MOST_COUNT > 0) {
                        --GET_WIFI_IP_MOST_COUNT;
                        back_handler.postDelayed(this, 1000);
                        return;
                    } else {
                        Log.e(TAG, "getWifiIp: can't get WifiIp  more than 5 times !");
                        GET_WIFI_IP_MOST_COUNT = 5;
                        _handle_wifi.sendEmptyMessage(9);
                        return;
                    }
                } else {
                    _handle_wifi.sendEmptyMessage(8);
                    back_handler.post(getChannelListRunnable);
                }
            }
        }
    };

    /**
     * Sets network_Type from the build, then creates both two-thread pools and the background
     * thread; initBackThread also builds _handle_wifi, which therefore belongs to the thread
     * running onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mLogger = XLog.tag(TAG).build();
        network_Type = BuildConfig.dvb_network_name;
        mLogger.d("onCreate: network_Type=" + network_Type);
        createMuxesExecutor = Executors.newFixedThreadPool(2);
        processMuxesDataExector = Executors.newFixedThreadPool(2);
        initBackThread();
    }

    /**
     * back_handler's handleMessage is empty because it is used only to post and delay Runnables on
     * "backThread".
     */
    private void initBackThread() {
        mLogger.i("initBackThread: ");
        _handlerThread = new HandlerThread("backThread");
        _handlerThread.start();
        back_handler = new Handler(_handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        initHandle();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A started service is not a welcome binding, so codes are not forwarded until a later
        // bind sets the flag again; each start also restarts the Wi-Fi flow from wifi_runnable.
        IS_FROM_WELCOME = false;
        StartService();
        mLogger.d("onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        mLogger.d("onStart: ");
        super.onStart(intent, startId);
    }

    public class MyBinder extends Binder {
        public WelcomeService getService() {
            return WelcomeService.this;
        }
    }

    /**
     * Every bind returns a new MyBinder; clients call getService() and then setOnMessageListener
     * to receive codes.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mLogger.d("onBind: " + intent.getType());
        if ("FLAG_FROM_WELCOME".equals(intent.getType())) {

            IS_FROM_WELCOME = true;

        }
        return new MyBinder();
    }

    /**
     * Central state machine for result codes, created once. Cases that retry use up a static
     * budget and post the step again; when the budget reaches zero the flow reports 9, escalates
     * to 301, or simply stops. Some codes, such as 501, 502 and 602, only drive the next step and
     * are not forwarded; codes without a case, such as 600, are ignored.
     */
    @SuppressLint("HandlerLeak") public void initHandle() {
        Log.d(TAG, "initHandle: ");
        if (_handle_wifi == null) {
            _handle_wifi = new Handler() {
                @Override public void handleMessage(Message msg) {
                    mLogger.d("handleMessage: mes.what=" + msg.what);
                    switch (msg.what) {
                        // 0 means Wi-Fi was off: wifi_runnable is retried after 1 s while
                        // OPEN_WIFI_MOST_COUNT lasts, and then a toast is shown and the flow
                        // stops.
                        case 0:
                            onMessage(0);
                            if (OPEN_WIFI_MOST_COUNT > 0) {
                                --OPEN_WIFI_MOST_COUNT;
                                back_handler.postDelayed(wifi_runnable, 1000);
                                return;
                            } else {
                                Toast.makeText(WelcomeService.this,
                                        R.string.cant_open_wifi_tips, Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        case 1://wifi list scanned
                            onMessage(1);

                            back_handler.postDelayed(connectToDevice,
                                    2 * 1000);

                            break;

                        case 8:
                            onMessage(8);

                            break;

                        case 9://check failed
                            onMessage(9);
                            IS_WIFI_RUNNABLE_RUNNING = false;
                            break;

                        // Each missing-network report runs createNetwork again after 500 ms; after
                        // five tries the flow stops without sending a failure code.
                        case 100://no found NetWork
                            onMessage(100);

                            if (CREATE_NETWORK_MOST_COUNT > 0) {
                                --CREATE_NETWORK_MOST_COUNT;
                                back_handler.postDelayed(createNetwork, 500);
                                mLogger.i("CREATE_NETWORK_MOST_COUNT: remaining time= " + CREATE_NETWORK_MOST_COUNT);
                            } else {
                                mLogger.e("try 5 time to create network ,all FAIL, return");
                                return;
                            }

                            break;
                        case 300:
                            //SCAN_FINISHED
                            onMessage(300);
                            IS_SERVER_SETTING = false;
                            break;
                        case 301:
                            //SERVICE_STATE_FAIL
                            is_state_fail = true;
                            onMessage(301);
                            IS_SERVER_SETTING = false;
                            break;
                        case 302:
                            //services found but no channels yet
                            onMessage(302);
                            // Up to MOST_SERVICE_MAP_COUNT rounds of start_service_map, 5 s apart;
                            // once they are used up the scan is failed through 301.
                            if (MOST_SERVICE_MAP_COUNT > 0) {
                                --MOST_SERVICE_MAP_COUNT;
                                mLogger.i("MOST_SERVICE_MAP_COUNT: remaining time= " + MOST_SERVICE_MAP_COUNT);
                                back_handler.postDelayed(start_service_map, 5000);
                            } else {
                                _handle_wifi.sendEmptyMessage(301);
                                mLogger.e("MOST_SERVICE_MAP_COUNT ==0 going to SERVICE_STATE_FAIL");
                            }
                            break;
                        case 304:
                            //no services
                            _handle_wifi.sendEmptyMessage(301);
                            break;
                        case 501:
                            //deleteAllChannels  finish
                            is_channel_deleted = true;
                            runCreateMuxesRunnable();
                            break;
                        case 502:
                            //deleteAllMuxes finish
                            is_muxes_deleted = true;
                            runCreateMuxesRunnable();
                            break;
                        case 601://no found adapter,init_Headend_config ,rerun
                            // Retries init_Headend_config after 1 s from the current UUID; when
                            // the budget is used up the listener gets 9 and the Wi-Fi flow is
                            // marked as not running.
                            if (GET_ROOT_UUID_MOST_COUNT > 0) {
                                --GET_ROOT_UUID_MOST_COUNT;
                                back_handler.postDelayed(init_Headend_config,
                                        1000);
                                mLogger.i("GET_ROOT_UUID_MOST_COUNT: remaining time= " + GET_ROOT_UUID_MOST_COUNT);
                            } else {
                                onMessage(9);
                                IS_WIFI_RUNNABLE_RUNNING = false;
                                return;
                            }
                            break;
                        case 602://TV_adapter_UUID success
                            back_handler.post(CheckNetWorkExistRunnable);
                            break;
                        case 603://get tv_adapter_uuid error ,rerun
                            // Same retry as 601 but after 500 ms, with its own budget,
                            // GET_ADAPTER_UUID_MOST_COUNT.
                            if (GET_ADAPTER_UUID_MOST_COUNT > 0) {
                                --GET_ADAPTER_UUID_MOST_COUNT;
                                mLogger.i("GET_ADAPTER_UUID_MOST_COUNT: remaining time= " + GET_ADAPTER_UUID_MOST_COUNT);
                                back_handler.postDelayed(init_Headend_config,
                                        500);
                            } else {
                                onMessage(9);
                                IS_WIFI_RUNNABLE_RUNNING = false;
                                return;
                            }
                            break;
                        case 800://have channel in dvb
                            // 800 and 801 both end the Wi-Fi flow; the listener tells from the
                            // code whether channels already exist.
                            IS_WIFI_RUNNABLE_RUNNING = false;
                            onMessage(800);
                            break;
                        case 801://have no channel in dvb
                            IS_WIFI_RUNNABLE_RUNNING = false;
                            onMessage(801);
                            break;
                        case 1000://update scan info
                            onMessage(1000);
                            break;
                        case 1001://update scan process info
                            onMessage(1001);
                            break;
                        case 1002:
                            onMessage(1002);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Synchronized join of the two deletions: both flags must be set, and clearing them before
     * posting means one 501/502 pair starts createMuxesRunnable exactly once.
     */
    synchronized void runCreateMuxesRunnable() {
        if (is_muxes_deleted && is_channel_deleted) {
            is_muxes_deleted = false;
            is_channel_deleted = false;
            back_handler.post(createMuxesRunnable);
        }
    }

    @Override public boolean onUnbind(Intent intent) {
        mLogger.d("onUnbind: ");
        // Unbinding also stops the flow, since runnables see the flag and return; the thread and
        // pools stay alive until onDestroy, and init_data clears the flag.
        IS_SERVICE_DESTORY = true;
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        mLogger.d("onDestroy: ");
        IS_SERVICE_DESTORY = true;
        // shutdown() still lets queued pool tasks run; those that check IS_SERVICE_DESTORY return
        // early, and posts to back_handler after quit() are dropped.
        createMuxesExecutor.shutdown();
        processMuxesDataExector.shutdown();
        _handlerThread.quit();
        super.onDestroy();
    }

    public void StartService() {
        mLogger.d("StartService: ");
        // Refills the open and connect budgets for the new attempt; the other budgets are refilled
        // by start_init_Headend_config and init_data.
        back_handler.post(wifi_runnable);
        OPEN_WIFI_MOST_COUNT = 5;
        WIFI_CONNECT_MOST_TRY_COUNT = 3;
    }

    /**
     * Forwards a code only for a welcome binding that has a listener set; otherwise the code is
     * dropped. Calls come from _handle_wifi on the main thread and also directly from runnables
     * such as checkServiceState on background threads, so a listener may run on either.
     */
    private void onMessage(int message) {
        if (IS_FROM_WELCOME) {
            if (onMessageListener != null) {
                onMessageListener.onMessage(message);
            }
        }
    }

    /**
     * Joins the first scan result whose SSID contains SSID_KEYWORD through WiFiAdmin.AddNetwork
     * with a configuration built for that SSID; only that first match is tried. On success it
     * marks the device connected and, for a welcome binding, rescans to get the headend address.
     * No match, or a failed add, restarts wifi_runnable after 2 s while
     * WIFI_CONNECT_MOST_TRY_COUNT lasts, then reports 9 and sets the budget back to 3.
     */
    void connectToDevice() {
        Log.d(TAG, "connectToDevice: ");
        boolean is_found_device = false;
        if ((scanResults == null) || (scanResults.isEmpty())) {
            Log.e(TAG, "connectToDevice: scanResults.isEmpty() shouldn't be empty!  or null !");
        }
        for (ScanResult item : scanResults) {
            Log.d(TAG, "connectToDevice       SSID : " + item.SSID);
            if (item.SSID.contains(SSID_KEYWORD)) {
                if (wiFiAdmin.AddNetwork(
                        wiFiAdmin.CreatConfiguration(item.SSID, "12345678", 3))) {
                    if ((back_handler != null) && IS_FROM_WELCOME)
                        back_handler.post(rescanWifiRunnable);
                    is_found_device = true;
                    IS_Connect_to_Device = true;
                } else {
                    is_found_device = false;
                    IS_Connect_to_Device = false;
                }
                break;
            }
        }
        if (!is_found_device) {
            if (WIFI_CONNECT_MOST_TRY_COUNT > 0) {
                --WIFI_CONNECT_MOST_TRY_COUNT;
                back_handler.postDelayed(wifi_runnable, 2000);
            } else {
                _handle_wifi.sendEmptyMessage(9);
                WIFI_CONNECT_MOST_TRY_COUNT = 3;
            }
        }
    }


    public String getHeadendAddress() {
        String temp = "";
        if (BuildConfig.dvb_network_name.equals("dvb_network_dtmb")) {
            temp = "http://127.0.0.1";
            headend_address = temp;
        } else if (wiFiAdmin != null) {
            wiFiAdmin.getWifiConnectInfo();
            temp = wiFiAdmin.GetIntIp();
            if (TextUtils.isEmpty(temp)) {
                temp = "";
            } else {
                // An IP with no dot gives lastIndexOf -1, so the result is just "1".
                temp = temp.substring(0, temp.lastIndexOf(".") + 1);
                temp += "1";
                mLogger.d("getHeadendAddress:temp= " + temp);
                headend_address = "http://" + temp;
            }
        }
        return temp;
    }

    /**
     * Resets all per-run state for create_mux. It refills every retry budget, clears the failure
     * and destroy flags, sets is_creating_mux so ensureMuxesList keeps polling, and replaces every
     * list and map with a new empty one. Clearing IS_SERVICE_DESTORY here lets steps run again
     * after an earlier unbind.
     */
    public void init_data() {
        is_state_fail = false;
        IS_SERVICE_DESTORY = false;
        OPEN_WIFI_MOST_COUNT = 5;
        GET_ROOT_UUID_MOST_COUNT = 5;
        GET_ADAPTER_UUID_MOST_COUNT = 5;
        CREATE_NETWORK_MOST_COUNT = 5;
        MOST_SERVICE_MAP_COUNT = 5;
        MOST_ENABLE_NETWORK_COUNT = 1;
        RESCAN_COUNT = 0;
        MOST_CHECK_MUXES_STATE_COUNT = 5;
        MOST_CHECK_SERVICE_STATE_COUNT = 3;
        currentScaningProcess = 0;
        currentScaningName = "";
        mCreatedMuxesNum = 0;
        is_creating_mux = true;
        scaned_result_num = 0;
        isScanSuccess = false;
        channel_num = 0;
        tryGetServiceTimes = 2;

        scan_index = 0;

        needToSaveMuxesList = new ArrayList<String>();
        needToDeleteMuxesList = new ArrayList<String>();

        muxes_list = new ArrayList<Params>();
        unCreated_muxes_list = new ArrayList<Params>();
        createdMuxesMap = new ConcurrentHashMap<String, MuxInfo>();
        serviceNumMap = new ConcurrentHashMap<String, Integer>();

        mCreatedParamsList = new ArrayList<>();
        mSavedParamsMap = new ConcurrentHashMap<>();

        Is_serviceNameVoid = true;
        is_channel_deleted = false;
        is_muxes_deleted = false;
        is_muxes_all_created = false;
    }

    public void start_init_Headend_config() {
        Log.d(TAG, "start_init_Headend_config: IS_Connect_to_Device= " + IS_Connect_to_Device + " IS_SERVER_SETTING=" + IS_SERVER_SETTING);

        // Ignored until the device is connected and while a setup is running. The post is delayed
        // 1 s, so the resets below, including UUID back to "root", are done before
        // init_Headend_config reads them.
        if (IS_Connect_to_Device && !IS_SERVER_SETTING) {
            back_handler.postDelayed(init_Headend_config, 1000);
            UUID = "root";
            is_show_spinner = false;
            is_state_fail = false;
            is_creating_mux = false;
            OPEN_WIFI_MOST_COUNT = 5;
            GET_ROOT_UUID_MOST_COUNT = 5;
            GET_ADAPTER_UUID_MOST_COUNT = 5;
            CREATE_NETWORK_MOST_COUNT = 5;
            MOST_SERVICE_MAP_COUNT = 5;
            MOST_ENABLE_NETWORK_COUNT = 1;
            RESCAN_COUNT = 0;
            MOST_CHECK_MUXES_STATE_COUNT = 5;
            MOST_CHECK_SERVICE_STATE_COUNT = 3;
        }

    }

    /**
     * Keeps the base URL cached: only while URL is not a network URL does it rebuild it from
     * headend_address plus PORT, recomputing headend_address first if that is invalid. If no
     * address can be found, URL becomes ":9981", which callers reject with their own
     * contains("http") or isNetworkUrl checks.
     */
    void getValidURL(String tagName) {

        if (URLUtil.isNetworkUrl(URL) == false) {
            mLogger.e(tagName + " : URL error ");
            if (URLUtil.isNetworkUrl(headend_address) == false) {
                mLogger.e(tagName + " : headend_address error ");
                getHeadendAddress();
            }
            URL = headend_address + PORT;
            if (URLUtil.isNetworkUrl(URL) == false) {
                mLogger.e(tagName + " : URL still  error , return");
            }
        }
    }

    /**
     * Saves the adapter node with a URL-encoded JSON body that links it to mux_network_uuid and
     * sets its idlescan value, which is true only in dvbt2 builds. The reply is not checked:
     * is_network_enabled is set once the request has been sent, and the result is reported as 800
     * if getChannelListRunnable found channels, or 801 otherwise. If either uuid is still empty,
     * nothing is sent.
     */
    Runnable enable_network_runnable = new Runnable() {
        @Override
        public void run() {

            mLogger.v("enable_network_runnable");
            if (is_state_fail || (IS_SERVICE_DESTORY == true)) {
                mLogger.d("enable_network_runnable already fail, retuen ,wait another try");
                return;
            }

            getValidURL("enable_network_runnable");

            if (URL.contains("http") == false) {
                mLogger.e("enable_network_runnable: URL error   return");
                return;
            }

            String idlescanValue = "false";
            switch (BuildConfig.dvb_network_name) {

                case "dvb_network_dvbt2":
                    idlescanValue = "true";
                    break;
            }

            if (!TextUtils.isEmpty(UUID) && !TextUtils.isEmpty(tv_adapter_uuid)) {
                mLogger.d("enable_network_runnable  network enabling!!");
                FuncUtil.getUrlContent(
                        URL + "/api/idnode/save?uuid=" + UUID + "&node=%7B%22enabled%22%3Atrue%2C%22displayname%22%3A%22AltoBeam%20atbm78xx%20%3A%20DVB-T%20%230%22%2C%22ota_epg%22%3Atrue%2C%22networks%22%3A%5B%22" + mux_network_uuid + "%22%5D%2C%22powersave%22%3Afalse%2C%22lna%22%3Afalse%2C%22priority%22%3A0%2C%22spriority%22%3A0%2C%22initscan%22%3Atrue%2C%22idlescan%22%3A" + idlescanValue + "%2C%22linked%22%3A%22%22%2C%22pids_max%22%3A32%2C%22tune_repeats%22%3A0%2C%22skip_bytes%22%3A0%2C%22ibuf_size%22%3A188000%2C%22status_period%22%3A1000%2C%22old_status%22%3Afalse%2C%22uuid%22%3A%22" + tv_adapter_uuid + "%22%7D");

                is_network_enabled = true;
                if (!isChannelSizeExist) {
                    _handle_wifi.sendEmptyMessage(801);
                    return;
                } else {
                    _handle_wifi.sendEmptyMessage(800);
                    return;
                }

            } else {
                mLogger.e("enable_network_runnable: UUID OR tv_adapter_uuid IsEMpty  ");
            }
        }
    };

    /**
     * Only in dvbt2 builds, 500 ms after a successful scan: saves network mux_network_uuid again
     * with the same settings as createNetwork, except that skipinitscan is true. The reply is
     * ignored.
     */
    private Runnable skipInitialScanInNetwork = new Runnable() {
        @Override
        public void run() {

            mLogger.v("skipInitialScanInNetwork");
            if (is_state_fail || (IS_SERVICE_DESTORY == true)) {
                mLogger.d("skipInitialScanInNetwork already fail, retuen ,wait another try");
                return;
            }

            getValidURL("skipInitialScanInNetwork");

            if (URL.contains("http") == false) {
                mLogger.e("skipInitialScanInNetwork: URL error   return");
                return;
            }

            switch (BuildConfig.dvb_network_name) {

                case "dvb_network_dvbt2":
                    if (!TextUtils.isEmpty(UUID) && !TextUtils.isEmpty(mux_network_uuid)) {
                        mLogger.d("skipInitialScanInNetwork  disable initialScan!!");
                        FuncUtil.getUrlContent(URL + API_IDNODE_SAVE + "%7b%22networkname%22%3a%22" + network_Name + "%22%2c%22autodiscovery%22%3atrue%2c%22skipinitscan%22%3atrue%2c%22sid_chnum%22%3afalse%2c%22ignore_chnum%22%3afalse%2c%22scanfile%22%3a%22%22%2c%22nid%22%3a" + "0" + "%2c%22idlescan%22%3afalse%2c%22charset%22%3a%22%22%2c%22localtime%22%3afalse%2c%22uuid%22%3a%22" + mux_network_uuid + "%22%7d");
                        return;
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Only in dvbt2 builds, 1 s after a successful scan: repeats enable_network_runnable's adapter
     * save with initscan and idlescan both false. The reply is ignored.
     */
    private Runnable unInitScanAndUnIdleScanRunnable = new Runnable() {
        @Override
        public void run() {

            mLogger.v("unInitScanAndUnIdleScanRunnable");
            if (is_state_fail || (IS_SERVICE_DESTORY == true)) {
                mLogger.d("unInitScanAndUnIdleScanRunnable already fail, retuen ,wait another try");
                return;
            }

            getValidURL("unInitScanAndUnIdleScanRunnable");

            if (URL.contains("http") == false) {
                mLogger.e("unInitScanAndUnIdleScanRunnable: URL error   return");
                return;
            }

            switch (BuildConfig.dvb_network_name) {

                case "dvb_network_dvbt2":

                    if (!TextUtils.isEmpty(UUID) && !TextUtils.isEmpty(tv_adapter_uuid)) {

                        mLogger.d("unInitScanAndUnIdleScanRunnable success!!!");
                        FuncUtil.getUrlContent(
                                URL + "/api/idnode/save?uuid=" + UUID + "&node=%7B%22enabled%22%3Atrue%2C%22displayname%22%3A%22AltoBeam%20atbm78xx%20%3A%20DVB-T%20%230%22%2C%22ota_epg%22%3Atrue%2C%22networks%22%3A%5B%22" + mux_network_uuid + "%22%5D%2C%22powersave%22%3Afalse%2C%22lna%22%3Afalse%2C%22priority%22%3A0%2C%22spriority%22%3A0%2C%22initscan%22%3Afalse%2C%22idlescan%22%3Afalse%2C%22linked%22%3A%22%22%2C%22pids_max%22%3A32%2C%22tune_repeats%22%3A0%2C%22skip_bytes%22%3A0%2C%22ibuf_size%22%3A188000%2C%22status_period%22%3A1000%2C%22old_status%22%3Afalse%2C%22uuid%22%3A%22" + tv_adapter_uuid + "%22%7D");
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Carries one Params to a pool thread. The captured URL and network uuid only decide whether
     * to run; CreateMuxes builds the request from the service's own URL and mux_network_uuid.
     */
    private class CreateMuxesRunnable implements Runnable {
        protected static final String TAG = "CreateMuxesRunnable";
        private Params mParams = new Params();
        private String uuid = "";
        private String URL = "";

        CreateMuxesRunnable(String url, String mux_network_uuid, Params params) {
            uuid = mux_network_uuid;
            mParams = params;
            URL = url;
        }

        @Override
        public void run() {

            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(URL)) {
                int frequency = mParams.getFrequency();
                // Converts Hz to MHz as a float, so 8000000 becomes 8.0 and the bandwidth text
                // becomes "8.0MHz".
                float bandwidth = mParams.getBandwidth() / 1000000f;
                String bw = bandwidth + "MHz";
                CreateMuxes(frequency, bandwidth, bw);
            } else {
                Log.e(TAG, "CreateMuxesRunnable: uuid or URL should't be empty");
            }
        }
    }

    /**
     * Bandwidth text for one mux entry: always "6MHz" in ATSC builds, otherwise the entry's
     * "bandwidth" field, or "" when that field is missing.
     */
    private String getBandwidth(JSONObject jsonObject) {
        String s = "";
        switch (BuildConfig.dvb_network_name) {
            case "dvb_network_atsc":
                s = "6MHz";
                break;
            default:
                try {
                    s = jsonObject.getString("bandwidth");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return s;
    }

    /**
     * Requests each listed mux's stream by uuid and ignores the replies; it uses URL as it stands,
     * without calling getValidURL.
     */
    private void playMuxToGetService(List<String> mux_uuid_list) {

        mLogger.d("playMuxToGetService: mux_uuid_list.size=" + mux_uuid_list.size());
        for (String uuid : mux_uuid_list) {
            String url = URL + PLAY_STREAM_MUX + uuid;
            FuncUtil.getUrlContent(url);
        }
    }

    /**
     * Public start of mux creation. It resets run state with init_data, copies the requested list
     * into muxes_list, and uses its size as the progress denominator. All channels and muxes are
     * deleted first; creation begins only after both deletions report done.
     */
    public void create_mux(List<Params> list) {
        mLogger.i("create_mux: list.size==" + list.size());

        init_data();
        muxes_list.clear();
        muxes_list.addAll(list);
        muxes_size = list.size();
        if (createMuxesExecutor == null) {
            createMuxesExecutor = Executors.newFixedThreadPool(2);
        }
        back_handler.post(deleteChannelAndMuxes);
    }

    /**
     * Sends one mux_create request under mux_network_uuid, with a URL-encoded JSON config chosen
     * by network_Type: the ATSC config carries only the frequency, while the dvbt2 and default
     * configs also carry the bw text. It is skipped once the setup has failed or the service is
     * stopping. The reply is not read, and ensureMuxesList checks afterwards whether the mux
     * appeared.
     */
    public void CreateMuxes(int frequency, float bandwidth, String bw) {
        getValidURL("CreateMuxes");
        if (!is_state_fail && !(IS_SERVICE_DESTORY == true)) {

            String conf = "";
            switch (network_Type) {
                case "dvb_network_atsc":
                    conf = "%7b%22enabled%22%3atrue%2c%22epg%22%3a1%2c%22scan_state%22%3a0%2c%22pmt_06_ac3%22%3a0%2c%22delsys%22%3a%22ATSC%22%2c%22frequency%22%3a" + frequency + "%2c%22modulation%22%3a%22AUTO%22%2c%22charset%22%3a%22%22%7d";

                    break;
                case "dvb_network_dvbt2":
                    conf = "%7B%22enabled%22%3Atrue%2C%22epg%22%3A1%2C%22scan_state%22%3A0%2C%22pmt_06_ac3%22%3A0%2C%22delsys%22%3A%22DVBT2%22%2C%22frequency%22%3A" + frequency + "%2C%22bandwidth%22%3A%22" + bw + "%22%2C%22constellation%22%3A%22AUTO%22%2C%22transmission_mode%22%3A%22AUTO%22%2C%22guard_interval%22%3A%22AUTO%22%2C%22hierarchy%22%3A%22AUTO%22%2C%22fec_hi%22%3A%22AUTO%22%2C%22fec_lo%22%3A%22AUTO%22%2C%22plp_id%22%3A-1%2C%22charset%22%3A%22%22%7D";

                    break;
                default:
                    conf = "%7B%22enabled%22%3Atrue%2C%22epg%22%3A1%2C%22scan_state%22%3A0%2C%22pmt_06_ac3%22%3A0%2C%22delsys%22%3A%22DVBT%22%2C%22frequency%22%3A" + frequency + "%2C%22bandwidth%22%3A%22" + bw + "%22%2C%22constellation%22%3A%22AUTO%22%2C%22transmission_mode%22%3A%22AUTO%22%2C%22guard_interval%22%3A%22AUTO%22%2C%22hierarchy%22%3A%22AUTO%22%2C%22fec_hi%22%3A%22AUTO%22%2C%22fec_lo%22%3A%22AUTO%22%2C%22plp_id%22%3A-1%2C%22charset%22%3A%22%22%7D";
                    break;
            }

            String url = URL + "/api/mpegts/network/mux_create?uuid=" + mux_network_uuid + "&conf=" + conf;
            FuncUtil.getUrlContent(url);
            mLogger.d("Creating mux ====>>> frequency=  " + frequency + "  bandwidth=" + bandwidth);

        } else {
            Log.e(TAG, "CreateMuxes: is_state_fail||IS_SERVICE_DESTORY  is ture");
        }

    }

    /**
     * Tells whether the server already has a mux for params. ATSC builds match on frequency alone.
     * Other builds also compare the number before "MHz" with the params bandwidth in MHz, e.g.
     * "8MHz" gives 8.0 against 8000000 / 1000000 = 8.0. The first entry whose bandwidth lacks
     * "MHz" ends the search with false, and any parse failure also gives false.
     */
    private boolean isMuxCreate(Params params) {
        getValidURL("isMuxCreate");

        String url = URL + API_MUX_LIST;
        String mux_list = FuncUtil.getUrlContent(url);

        int frequency = params.getFrequency();
        float bandwidth = params.getBandwidth() / 1000000f;

        if (!TextUtils.isEmpty(mux_list)) {
            if (network_Type.equals("dvb_network_atsc")) {
                try {
                    JSONObject obj = new JSONObject(mux_list);
                    JSONArray total = obj.getJSONArray("entries");

                    for (int i = 0; i < total.length(); i++) {
                        int fre = total.getJSONObject(i).getInt("frequency");
                        if (frequency == fre) {
                            mLogger.d("network_Type=  " + network_Type + "   isMuxCreate: muxes create return true !!!");

                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject obj = new JSONObject(mux_list);
                    JSONArray total = obj.getJSONArray("entries");

                    for (int i = 0; i < total.length(); i++) {
                        int fre = total.getJSONObject(i).getInt("frequency");
                        String bw = total.getJSONObject(i).getString("bandwidth");
                        if (!bw.contains("MHz")) {
                            mLogger.e("isMuxCreate: bandwidth isn't contain Mhz , return  !!");
                            return false;
                        }
                        float bwidth = Float.parseFloat(bw.substring(0, bw.indexOf("MHz")));
                        if ((bwidth == bandwidth) && (frequency == fre)) {
                            mLogger.d("network_Type=  " + network_Type + "   isMuxCreate: muxes create return true !!!");
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    /**
     * Raw mux grid reply; ensureMuxesList treats an empty string as no data.
     */
    private String getMuxesListString() {
        getValidURL("getMuxesListString");

        String url = URL + API_MUX_LIST;
        return FuncUtil.getUrlContent(url);
    }

    /**
     * Deletes every server mux whose uuid is in the given list, one request per match; uuids the
     * server does not list are skipped, and a parse failure stops further deletions.
     */
    private void deleteMuxes( List<String>  muxes_uuid_List) {
        mLogger.i("deleteMuxes");
        getValidURL("deleteMuxes");

        String url = URL + API_MUX_LIST;
        String mux_list = FuncUtil.getUrlContent(url);

        try {
            JSONObject obj = new JSONObject(mux_list);
            JSONArray entries = obj.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                String key = entries.getJSONObject(i).getString("uuid");
                for(String uuid : muxes_uuid_List){
                    if(uuid.equals(key)){
                        String url2 = URL + API_DELETE + "?uuid=%5B%22" + key + "%22%5D";
                        FuncUtil.getUrlContent(url2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the service list is non-empty and every entry's "val" contains "PMT:". The
     * first entry without it returns false, and an empty list or any parse failure also returns
     * false. processMuxesData treats false as service names being available.
     */
    private boolean isServiceNameIsVoid() {
        boolean is_void = false;
        getValidURL("isServiceNameIsVoid");
        String url = URL + API_SERVICE_LIST;//"/api/service/list?enum=true";
        String service_list = FuncUtil.getUrlContent(url);
        if (!service_list.isEmpty()) {
            try {
                JSONArray array = new JSONObject(service_list).getJSONArray("entries");
                Log.i(TAG, "isServiceNameIsVoid: array.length()= " + array.length());
                if (array.length() != 0) {
                    for (int i = 0; i < array.length(); i++) {
                        String val = array.getJSONObject(i).getString("val");
                        if (!val.contains("PMT:"))
                            return is_void;
                    }
                    is_void = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return is_void;
    }

    /**
     * Number of entries in the service list; 0 for an empty reply or a parse failure.
     */
    private int getServiceListSize() {
        getValidURL("getServiceListSize");
        int size = 0;
        String url = URL + API_SERVICE_LIST;
        String service_list = FuncUtil.getUrlContent(url);
        if (!service_list.isEmpty()) {
            try {
                JSONArray array = new JSONObject(service_list).getJSONArray("entries");
                size = array.length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Channel count from the channel grid; 0 when no headend address can be derived or the reply
     * will not parse. Calling getHeadendAddress also refreshes headend_address, and a successful
     * parse also loads the ChannelCollectDao into mchannelCollectDao.
     */
    private int getChannelListSize() {
        int size = 0;
        if (TextUtils.isEmpty(getHeadendAddress())) {
            mLogger.e("getChannelListSize:   getHeadendAddress= null  return!");
            return 0;

        } else {
            getValidURL("getChannelList");
            String url = URL + API_CHANNEL_GRID;//"/api/channel/grid";
            String result = FuncUtil.getUrlContent(url);
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("entries");

                mchannelCollectDao = TVHClientApplication.getInstances().getDaoSession().getChannelCollectDao();

                size = jsonArray.length();
                mLogger.d("getChannelListSize: size=" + size);
                return size;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Codes reach this listener only for a bind made with "FLAG_FROM_WELCOME"; see onMessage.
     */
    public void setOnMessageListener(OnMessageListener onMessageListener) {
        this.onMessageListener = onMessageListener;
    }

    /**
     * Same result as isInteger for any input.
     */
    public static boolean isNumber(String value) {
        return isInteger(value);
    }

    /**
     * Accepts only base-10 int text: "42" and "-7" give true, while "4.2", "", null and
     * out-of-range values such as "3000000000" give false, because Integer.parseInt throws
     * NumberFormatException for each of them.
     */
    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        }
        catch (NumberFormatException nfe) {
            return false;
        }
    }
}
