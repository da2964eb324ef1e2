/*
 * Runs the live-TV screen: a 16:9 video box driven by PlayerView, a channel list fed from the
 * application's channel cache, and a greenDAO table that records which channels are collected. A
 * channel can be chosen by a list tap, by the player's pager through OnPlay, or by the automatic
 * pick on the first load. Each choice sends a GET_TICKET intent to HTSService. The reply comes
 * back to onMessage as TICKET_ADD, and initPlayback turns the ticket and the selected connection's
 * profile into a stream address for the player. Connection messages and an Rx network stream
 * trigger reconnects and list rebuilds through populateList. The app listener, the once-a-minute
 * refresh and the wake lock are attached in onResume and detached in onPause.
 */
package com.garveren.dvb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dou361.ijkplayer.adapter.ChannelViewpagerAdapter;
import com.dou361.ijkplayer.listener.OnShowThumbnailListener;
import com.dou361.ijkplayer.widget.PlayerView;
import com.garveren.dvb.adapter.MyChannelListAdapter;
import com.garveren.dvb.greendao.gen.ChannelCollectDao;
import com.garveren.dvb.htsp.HTSService;
import com.garveren.dvb.interfaces.HTSListener;
import com.garveren.dvb.interfaces.SetCollectedChannelCallBack;
import com.garveren.dvb.receiver.RxNetworkReceiver;
import com.garveren.dvb.utils.DatabaseHelper;
import com.garveren.dvb.utils.MediaUtils;
import com.garveren.dvb.utils.TVHClientApplication;
import com.garveren.modellibrary.model.Channel;
import com.garveren.modellibrary.model.ChannelTag;
import com.garveren.modellibrary.model.Connection;
import com.garveren.modellibrary.model.HttpTicket;
import com.garveren.modellibrary.model.Profile;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends ActionBarActivity implements HTSListener, PlayActivity.OnPlayMessageListener, ChannelViewpagerAdapter.OnPlayListener,
        SetCollectedChannelCallBack {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Mirrors the drawer state set by the toggle callbacks so onBackPressed can close the drawer
     * before leaving; being static, it is shared by every instance of this activity in the
     * process.
     */
    private static boolean is_Drawer_Opened = false;
    /**
     * Set only when the user picks the neutral button on the disconnect dialog; being static, it
     * keeps that dialog hidden for later instances of this activity until the process ends.
     */
    private static boolean dont_show_dialog = false;
    private TextView actionBarTitle;
    private TVHClientApplication app;
    private ActionBar actionBar = null;
    private MyChannelListAdapter adapter;
    private DatabaseHelper dbh;
    private long showProgramsFromTime;
    private PowerManager.WakeLock wakeLock;
    /**
     * Last connection state taken from onMessage or onResume; error messages are reported only
     * while it holds the ok or unknown state.
     */
    private String connectionStatus = "action_connection_state_unknown";
    /**
     * Created with the activity on the main thread, so the minute refresh posted to it runs there.
     */
    private final Handler channelUpdateHandler = new Handler();
    private Runnable channelUpdateTask;
    private Runnable channelLoadingTask;
    /**
     * Channels still awaited; its emptiness picks the debounce delay for CHANNEL_UPDATE rebuilds,
     * and it is cleared whenever a new connect is started.
     */
    private final List<Channel> channelLoadingList = new ArrayList<Channel>();
    private final Handler channelLoadingHandler = new Handler();
    private String baseUrl;
    private int channelTimeSelection;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private PlayerView player;
    private boolean is_Auto_Play_FirstTime = false;
    /**
     * Adapter position of the last tapped channel; populateList uses it to pick the channel that
     * is played automatically on the first load.
     */
    private int itemIndex = 0;
    private ArrayList<ChannelTag> tagList = new ArrayList<ChannelTag>();
    private int adapterLayout = R.layout.channel_list_item_widget_layout;
    private String title = "";
    private Subscription subs = null;
    private static boolean isConnected = false;
    private ChannelCollectDao mchannelCollectDao;
    /**
     * Private and static: set once populateList has requested the first ticket so later rebuilds
     * do not restart playback, and reset only by the rescan button.
     */
    private static boolean is_Played = false;
    @BindView(R.id.rescan_channel)
    Button btn_rescan;
    @BindView(R.id.update_button)
    Button btn_update;
    @BindView(R.id.app_video_box)
    RelativeLayout rl_video;

    MaterialDialog dialog;
    MaterialDialog process_dialog;
    @BindView(R.id.lv_left)
    ListView listview;
    private boolean isDialogShowing = false;
    /**
     * Display size in pixels read in onCreate; onConfigurationChanged reuses these values instead
     * of measuring again, swapping them for landscape.
     */
    int width;
    int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
         width = metric.widthPixels;  // 屏幕宽度（像素）
         height = metric.heightPixels;  // 屏幕高度（像素）
        float density = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）
        int densityDpi = metric.densityDpi;  // 屏幕密度DPI（120 / 160 / 240）
        Log.d(TAG, "onCreate: width=" + width + " height=" + height + " density=" + density + " densityDpi=" + densityDpi);

        PowerManager pmr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright while held; it is acquired in onResume and released in onPause,
        // and ON_AFTER_RELEASE resets the user-activity timer on release so the screen does not
        // switch off at once.
        wakeLock = pmr.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "MainTAG");
        //初始化rx网络状态监听
        initRXNetworkReceiver();

        // The collect DAO must be ready before populateList runs from onResume or onMessage,
        // because it queries and inserts rows there.
        mchannelCollectDao = TVHClientApplication.getInstances().getDaoSession().getChannelCollectDao();
        // Registers this instance in static listener slots of PlayActivity and
        // ChannelViewpagerAdapter; onDestroy sets both back to null.
        PlayActivity.setOnPlayMessageListener(this);
        ChannelViewpagerAdapter.setOnPlayListener(this);
        setContentView(R.layout.activity_main);
        // Binding must follow setContentView, since the @BindView fields are looked up in the
        // inflated layout and everything below uses them.
        ButterKnife.bind(this);

        int m_width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int m_height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The unspecified measure only feeds the two log lines below; the size actually applied is
        // computed from the screen width.
        rl_video.measure(m_width, m_height);
        int correctwidth = rl_video.getMeasuredWidth();
        int correctheight = rl_video.getMeasuredHeight();

        // The cast requires the video box to sit inside a LinearLayout; any other parent type
        // makes this line throw ClassCastException.
        LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) rl_video.getLayoutParams();
        Log.d(TAG, "onCreate: "+correctwidth);
        Log.d(TAG, "onCreate: "+correctheight);
        // Integer division happens before the multiply: a 1080-pixel width gives 1080/16 = 67,
        // times 9 = 603, a few pixels short of the exact 16:9 height of 607.
        linearParams.height =width/16*9;
        linearParams.width = width;
        rl_video.setLayoutParams(linearParams);


        //滑動菜單
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle callbacks keep is_Drawer_Opened in step with the drawer and invalidate the
        // options menu on each change.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
                is_Drawer_Opened = false;
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
                is_Drawer_Opened = true;
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Show menu icon
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_title);
            // Show menu icon
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // The title TextView lives in the custom action bar view set just above; setActionBarTitle
        // writes into it.
        actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);

        dbh = DatabaseHelper.getInstance(getApplicationContext());
        app = (TVHClientApplication) getApplication();

        //初始化adapter
        adapter = new MyChannelListAdapter(this, new ArrayList<Channel>(), adapterLayout);
        // Registers this activity as the adapter's SetCollectedChannelCallBack, whose
        // implementation below pushes the collected channels to the player.
        adapter.setSetCollectedChannelCallBack(this);
        btn_rescan.setOnClickListener(buttonListener);
        btn_update.setOnClickListener(buttonListener);

        listview.setAdapter(adapter);
        //视频播放界面
        player = new PlayerView(this)
                .setScaleType(0)
                .hideMenu(true)
                .hideBack(true)
                .hideCenterPlayer(true)
                .hideRotation(true)
                .hideSteam(true)
                .hideBottomBarExceptFullScreenButton(true)
                .forbidTouch(false)
                .setForbidHideControlPanl(false);


        // A tap updates the selection in three places, the player's pager, the highlighted row and
        // itemIndex, then asks HTSService for a ticket; playback starts later, when the TICKET_ADD
        // reply reaches onMessage.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Channel ch = adapter.getItem(position);
                if (ch != null) {
                    Log.d(TAG, "onItemClick: ch.name=" + ch.name + "  ch.id=" + ch.id);
                    if (player != null) {
                        player.setChannelSelectedItem(position);
                    }

                    //更新listview
                    itemIndex = position;
                    adapter.setPosition(position);
                    adapter.notifyDataSetChanged();

                    //向tvh请求媒体地址流
                    Intent intent = new Intent(MainActivity.this, HTSService.class);
                    intent.setAction("GET_TICKET");
                    intent.putExtra("channelId", ch.id);
                    startService(intent);

                }
            }
        });

        //自动更新频道列表
        channelUpdateTask = new Runnable() {
            @Override
            public void run() {
                // With channelTimeSelection at 0, the adapter's reference time moves to the
                // current time before the redraw; reposting from inside run makes this a repeating
                // 60-second timer that onPause breaks and onResume restarts.
                if (channelTimeSelection == 0) {
                    adapter.setTime(new Date().getTime());
                }
                adapter.notifyDataSetChanged();
                channelUpdateHandler.postDelayed(channelUpdateTask, 60000);
            }
        };
        // Runs populateList; CHANNEL_UPDATE posts it with a delay and cancels any earlier post, so
        // a burst of updates gives a single rebuild.
        channelLoadingTask = new Runnable() {
            @Override
            public void run() {
                populateList();
            }
        };

    }


    Button.OnClickListener buttonListener = new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Rescan removes every stored connection, the cached channels, the list rows and
                // all collect rows, and clears is_Played so the next load plays automatically
                // again. It then sets the first-launch flag, starts WelcomeActivity and finishes
                // this one.
                case R.id.rescan_channel://初始化tvh信息   重新搜索电视盒子
                    if (!dbh.getConnections().isEmpty()) {
                        Log.d(TAG, "rescan_channel: dbh.getConnections().size=" + dbh.getConnections().size());
                        for (Connection c : dbh.getConnections()) {
                            dbh.removeConnection(c.id);
                        }
                    }
                    is_Played = false;
                    app.removeChannels();
                    adapter.clear();
                    //全部清楚  重新设置
                    if (mchannelCollectDao != null) {
                        mchannelCollectDao.deleteAll();
                    }
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isFirstLauncher", true);
                    editor.putString("connected-ssid", "");
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background, so WelcomeActivity, started next, already sees the new
                    // values.
                    editor.apply();
                    Intent rescan_intent = new Intent();
                    rescan_intent.setClass(MainActivity.this.getApplicationContext(), WelcomeActivity.class);
                    startActivity(rescan_intent);
                    finish();
                    break;

                case R.id.update_button://檢查更新頻道
                    // Clearing the awaited list first means the CHANNEL_UPDATE messages that
                    // follow schedule their rebuild after 10 ms.
                    channelLoadingList.clear();
                    Utils.connect(getApplicationContext(), true);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Subscribes to connectivity changes, with the receiver work on the io scheduler and the
     * callbacks on the main thread; the Subscription is kept in subs and ended in onDestroy, and
     * onCompleted and onError do nothing.
     */
    private void initRXNetworkReceiver() {
        //监听网络状态消息
        subs = RxNetworkReceiver.stream(getApplicationContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // Every network change first closes the reconnecting progress dialog,
                        // whether the new state is up or down.
                        if (process_dialog != null && process_dialog.isShowing()) {
                            process_dialog.dismiss();
                        }
                        if (aBoolean) {
                            Log.d(TAG, "onNext: Device connected");
                            // Connected: the server connection is started again with an empty
                            // awaited list.
                            channelLoadingList.clear();
                            Utils.connect(getApplicationContext(), true);
                        } else {
                            Log.d(TAG, "onNext: Device disconnected");
                            // Disconnected: the dialog is built once and then reused, it is not
                            // shown again while already visible, and once the neutral choice is
                            // made it stays hidden for the rest of the process.
                            if (!dont_show_dialog) {
                                if (dialog != null) {
                                    if (!dialog.isShowing())
                                        dialog.show();
                                } else {
                                    dialog = new MaterialDialog.Builder(MainActivity.this)
                                            .title(R.string.disconnected_from_device_title)
                                            .content(R.string.disconnected_from_device_msg)
                                            .positiveText(R.string.disconnected_from_device_positivetext)
                                            .negativeText(R.string.disconnected_from_device_negativetext)
                                            .neutralText(R.string.disconnected_from_device_neutralText)
                                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // Positive starts WelcomeService and shows a
                                                    // progress dialog that the next network change
                                                    // dismisses; neutral sets dont_show_dialog; negative
                                                    // matches no case and takes no action here.
                                                    switch (which) {
                                                        case POSITIVE:
                                                            //重新连接网络
                                                            Intent intent = new Intent(MainActivity.this, WelcomeService.class);
                                                            startService(intent);
                                                            if (process_dialog != null && !process_dialog.isShowing()) {
                                                                process_dialog.show();
                                                            } else {
                                                                process_dialog = new MaterialDialog.Builder(MainActivity.this)
                                                                        .title(R.string.reconnect_to_device_title)
                                                                        .content(R.string.reconnect_to_device_msg)
                                                                        .progress(true, 0)
                                                                        .build();
                                                                process_dialog.show();
                                                            }
                                                            break;
                                                        case NEUTRAL:
                                                            dont_show_dialog = true;
                                                            break;
                                                    }
                                                }
                                            }).build();
                                    dialog.show();
                                }
                            } else {
                                Log.d(TAG, "onNext: user decide no show this tips");
                            }
                        }
                    }
                });
    }

    /**
     * 当activity第一次创建时调用  初始化toolbar
     *
     * @param savedInstanceState
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * 屏幕旋转
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: ");
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) rl_video.getLayoutParams();

        int orientation = newConfig.orientation;//获取屏幕的方向
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape swaps the stored size, so an activity created at 1080 by 1920 gets a 1920
            // by 1080 box; portrait goes back to the width-based 16:9 height, 603 for that width.
            linearParams.width = height;
            linearParams.height = width;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            linearParams.height = width/16*9;
            linearParams.width = width;
        }
        rl_video.setLayoutParams(linearParams);
        mDrawerToggle.onConfigurationChanged(newConfig);//为原来的drawable重新设定bounds
        if (player != null) {
            // The player is told of the new configuration only after the box has been given its
            // new layout params.
            player.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 同步drawer开关切换状态
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // Returning true when the toggle handled the home tap keeps the superclass from
            // processing that item as well.
            return true;
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * Receives HTSListener events while registered, between onResume and onPause. The type of obj
     * depends on the action: Boolean for LOADING, Channel for CHANNEL_UPDATE, String for
     * SHOW_MESSAGE and HttpTicket for TICKET_ADD. UI changes go through runOnUiThread, so they run
     * on the main thread whichever thread delivers the message. Unknown actions are ignored.
     */
    @Override
    public void onMessage(String action, final Object obj) {

        Log.d(TAG, "onMessage: action=" + action + "connectionStatus=" + connectionStatus);
        switch (action) {
            case "LOADING"://客戶端正在加載中
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A false value leaves the title unchanged; only true writes the loading
                        // text, which the ok state later replaces with an empty title.
                        boolean loading = (boolean) obj;
                        if (loading) {
                            setActionBarTitle(getString(R.string.loading));
                        }
                    }
                });
                break;

            case "CHANNEL_UPDATE":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Channel ch = (Channel) obj;
                        // Each update drops the channel from the awaited list and reschedules one
                        // rebuild: 10 ms once the list is empty, 2 s otherwise. With an empty
                        // list, three updates 5 ms apart lead to one populateList call 10 ms after
                        // the third.
                        channelLoadingList.remove(ch);
                        channelLoadingHandler.removeCallbacks(channelLoadingTask);
                        channelLoadingHandler.postDelayed(channelLoadingTask, channelLoadingList.isEmpty() ? 10 : 2000);
                    }
                });

                break;
            //成功連接到tvh
            case "action_connection_state_ok":
                // The status is stored before the post, so errors that arrive afterwards are
                // reported; the list is rebuilt here only when the application is not still
                // loading.
                connectionStatus = action;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setActionBarTitle("");
                        if (!app.isLoading()) {
                            Log.d(TAG, "onMessage: populateList");

                            populateList();
                        }
                    }
                });
                break;

            case "action_connection_state_server_down":
            case "action_connection_state_lost":
            case "action_connection_state_timeout":
            case "action_connection_state_refused":
            case "action_connection_state_auth":
            case "action_connection_state_no_network":
            case "action_connection_state_no_connection":
                // The status is not changed in this branch, so after an ok state each later error
                // is reported, while after onResume has stored the no-network state none are.
                if (connectionStatus.equals("action_connection_state_ok") || connectionStatus.equals
                        ("action_connection_state_unknown")) {
                    // Action strings map to codes 0 to 6, then codes map to messages; refused (3)
                    // and auth (4) share the authentication message.
                    int errorid = -1;
                    switch (action) {
                        case "action_connection_state_server_down":
                            errorid = 0;
                            break;
                        case "action_connection_state_lost":
                            errorid = 1;
                            break;
                        case "action_connection_state_timeout":
                            errorid = 2;
                            break;
                        case "action_connection_state_refused":
                            errorid = 3;
                            break;
                        case "action_connection_state_auth":
                            errorid = 4;
                            break;
                        case "action_connection_state_no_network":
                            errorid = 5;
                            break;
                        case "action_connection_state_no_connection":
                            errorid = 6;
                            break;
                    }

                    switch (errorid) {
                        case 0:
                            showMessage(getString(R.string.err_connect));
                            break;
                        case 1:
                            showMessage(getString(R.string.err_con_lost));
                            break;
                        case 2:
                            showMessage(getString(R.string.err_con_timeout));
                            break;
                        case 3:
                        case 4:
                            showMessage(getString(R.string.err_auth));
                            break;
                        case 5:
                            showMessage(getString(R.string.err_no_network));
                            break;
                        case 6:
                            showMessage(getString(R.string.no_connection_available));
                            break;
                    }
                }
                break;

            case "SHOW_MESSAGE"://显示与tvh服务器连接的信息

                // The text arrives ready-made and goes to showMessage, which only writes it to the
                // Logger log.
                String msg = (String) obj;
                showMessage(msg);
                break;
            // 获取到ticket
            case "TICKET_ADD":
                // The ticket is passed straight to initPlayback on the delivering thread; only the
                // player calls inside it are moved to the main thread.
                HttpTicket t = (HttpTicket) obj;
                initPlayback(t.path, t.ticket);
                break;
        }
    }

    /**
     * Does nothing until onCreate has set both the action bar and its custom title view; each call
     * also resets the text alignment to start and vertically centred.
     */
    public void setActionBarTitle(String title) {
        if (actionBar != null && actionBarTitle != null) {
            actionBarTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);//设置text的位置
            actionBarTitle.setText(title);
        }
    }

    /**
     * Only logs through Logger; nothing is shown on screen for any message passed in.
     */
    private void showMessage(String msg) {
        Logger.d("showMessage: msg=" + msg);
    }

    //按标签筛选频道并同步到收藏数据库
    private void populateList() {
        // Rebuilds the adapter from the application's channel cache, keeping only channels with
        // the current tag, or all of them when no tag is chosen. For each kept channel, a collect
        // row matched on both id and name is inserted with the collected flag false if none
        // exists. The table thus holds a row for every channel seen, and a renamed channel gets a
        // second row because the name is part of the match.
        Log.d(TAG, "populateList: ");
        adapter.clear();
        ChannelTag currentTag = Utils.getChannelTag(MainActivity.this);
        Log.d(TAG, "populateList: channel.size()=" + app.getChannels().size());
        for (Channel ch : app.getChannels()) {
            if (currentTag == null || ch.hasTag(currentTag.id)) {
                QueryBuilder<ChannelCollect> queryBuilder = mchannelCollectDao.queryBuilder();//收藏数据库
                queryBuilder.where(queryBuilder.and(ChannelCollectDao.Properties.ChannelId.eq(ch.id), ChannelCollectDao.Properties.Val.eq(ch.name)));
                List<ChannelCollect> mlist = queryBuilder.list();
                if (mlist.isEmpty()) {
                    ChannelCollect collect = new ChannelCollect(null, "none", ch.name, ch.id, false);
                    mchannelCollectDao.insert(collect);
                }
                adapter.add(ch);
            }
        }
        List<ChannelCollect> mlist = mchannelCollectDao.loadAll();
        if (!mlist.isEmpty()) {
            Log.d(TAG, "populateList: Database has " + mlist.size() + "data");
        }
        adapter.sort(1);

        adapter.setTime(showProgramsFromTime);
        adapter.notifyDataSetChanged();

        // The tag list is refilled from the application's tags on every rebuild.
        tagList.clear();
        for (ChannelTag t : app.getChannelTags()) {
            tagList.add(t);
        }
        if (adapter.getCount() > 0) {

            if (player != null) {
                // The player gets the full channel cache, not the tag-filtered list, so its
                // positions can differ from adapter positions; OnPlay copes by moving the list
                // highlight only when both counts match.
                player.setChannelData(app.getChannels());
                SetCollectedChannel();
            }
            // Automatic play happens at most once per process: the channel at itemIndex is
            // highlighted and its ticket requested, then is_Played blocks repeats. Any exception
            // here is caught and printed before is_Played is set, so the next rebuild tries again.
            if (!is_Played) {
                try {
                    Channel ch = adapter.getItem(itemIndex);

                    if (ch == null) {
                        Log.e(TAG, "populateList: ch==null   please check");
                    } else {
                        adapter.setPosition(itemIndex);

                        Intent intent = new Intent(MainActivity.this, HTSService.class);
                        intent.setAction("GET_TICKET");
                        intent.putExtra("channelId", ch.id);
                        startService(intent);
                        is_Played = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("onResume: ");
        // The lock is held from here until the release in onPause.
        wakeLock.acquire();
        if (player != null) {
            player.onResume();
        }
        MediaUtils.muteAudioFocus(getApplicationContext(), false);
        // Listener registration and the minute timer are undone in onPause, so messages and
        // refreshes stop while the activity is in the background.
        app.addListener(this);
        channelUpdateHandler.postDelayed(channelUpdateTask, 60000);

        // When the cache has finished loading, the list is rebuilt at once without waiting for a
        // server message.
        if (!app.isLoading()) {
            Log.d(TAG, "onResume: populateList");
            populateList();
        }

        // With no stored or selected connection nothing is started. Otherwise a missing network
        // only records the no-network state, which also silences later error messages, and in the
        // remaining case Utils.connect is called.
        if (dbh.getConnections().isEmpty() || dbh.getSelectedConnection() == null) {
            Log.e(TAG, "onResume: getConnections().isEmpty()   please check !!!");
        } else {
            if (!app.isConnected()) {

                connectionStatus = "action_connection_state_no_network";
                Log.e(TAG, "onResume: ACTION_CONNECTION_STATE_NO_NETWORK");

            } else if (dbh.getConnections().isEmpty() || dbh.getSelectedConnection() == null) {
                connectionStatus = "action_connection_state_no_connection";
            } else {
                isConnected = true;
                Utils.connect(this, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the network subscription and clears both static listener slots set in onCreate, so
        // they no longer point at this finished activity.
        subs.unsubscribe();
        PlayActivity.setOnPlayMessageListener(null);
        ChannelViewpagerAdapter.setOnPlayListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            // Releases the lock taken in onResume, letting the screen turn off normally again.
            wakeLock.release();
        }
        Log.d(TAG, "onPause: ");

        // With the listener removed, onMessage is not called while paused, so a ticket that
        // arrives then is not played here.
        app.removeListener(this);
        channelUpdateHandler.removeCallbacks(channelUpdateTask);
        if (player != null) {
            player.onPause();
        }
    }


    /**
     * 直播播放
     */
    @Override
    public void onPlayMessage(final String url, final String type) {
        // Called through the static listener set on PlayActivity with a ready stream URL; an empty
        // URL or a missing player is ignored. Radio content gets the music thumbnail, other types
        // leave the thumbnail untouched, and any exception from the player chain is caught and
        // printed.
        Log.d(TAG, "onPlayMessage: url=" + url);
        if (!TextUtils.isEmpty(url) && player != null) {
            try {
                player.setPlaySource(url)
                        .showThumbnail(new OnShowThumbnailListener() {
                            @Override
                            public void onShowThumbnail(ImageView ivThumbnail) {
                                if (!TextUtils.isEmpty(type)) {
                                    if (type.equalsIgnoreCase("Radio")) {
                                        ivThumbnail.setBackgroundResource(R.drawable.music_thumbnail);
                                    }
                                }
                            }
                        })
                        .startPlay();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 得到url
     *
     * @param path
     * @param ticket
     */
    private void initPlayback(String path, String ticket) {//通过ticket和session

        // Builds the stream address from the selected connection and the ticket, then plays it on
        // the main thread. The username and password are URL-encoded, so an '@' inside them
        // becomes %40 and the first '@' in the address always ends the user part. UTF-8 is a
        // standard charset, so the catch is not expected to run.
        Logger.d(TAG, "initPlayback: ");
        Connection conn = dbh.getSelectedConnection();

        String encodedUsername = null;
        String encodedPassword = null;
        try {
            encodedUsername = URLEncoder.encode(conn.username, "UTF-8");
            encodedPassword = URLEncoder.encode(conn.password, "UTF-8");
            Logger.d(TAG, "initPlayback: encodedUsername=" + encodedUsername);
        } catch (UnsupportedEncodingException ex) {
        }
        // Shape of the base: scheme, encoded user, colon, encoded password, '@', address, colon,
        // streaming port; the path and query are appended below.
        baseUrl = "http://" + encodedUsername + ":" + encodedPassword + "@" + conn.address + ":" + conn.streaming_port;

        // A missing profile is replaced by a new Profile, so the fields read below come from its
        // default values.
        Profile profile = dbh.getProfile(conn.playback_profile_id);
        if (profile == null) {
            profile = new Profile();
        }
        // Every case label falls through to default, so each container takes the same branch.
        switch (profile.container) {
            case "mpegps":
            case "mpegts":
            case "matroska":
            case "pass":
            case "webm":
            default:
                String playUrl = baseUrl + path + "?ticket=" + ticket;
                // At protocol 16 or above with an enabled profile, only the profile name is sent.
                // Otherwise the mux is sent, plus resolution and the three codecs when
                // transcoding. For example, a disabled profile with container mpegts and no
                // transcoding gives path?ticket=T&mux=mpegts.
                if (profile.enabled && (app.getProtocolVersion() >= 16)) {
                    playUrl += "&profile=" + profile.name;
                } else {
                    playUrl += "&mux=" + profile.container;
                    if (profile.transcode) {
                        playUrl += "&transcode=1";
                        playUrl += "&resolution=" + profile.resolution;
                        playUrl += "&acodec=" + profile.audio_codec;
                        playUrl += "&vcodec=" + profile.video_codec;
                        playUrl += "&scodec=" + profile.subtitle_codec;
                    }
                }

                //播放地址
                String logUrl = "";
                // baseUrl always holds an '@', so logUrl is the address from that sign on behind
                // an empty user part and is never empty here; this credential-free form, not
                // playUrl, is the source handed to the player below.
                if (playUrl.indexOf('@') != -1) {
                    logUrl = "http://:" + playUrl.substring(playUrl.indexOf('@'));
                }
                Logger.d("initPlayback: logurl=" + logUrl);

                Channel channel = new Channel();
                //获取选中的频道
                if (adapter != null) {
                   // The adapter's selected item replaces the placeholder Channel; its type sets
                   // the video type and the thumbnail.
                   channel = adapter.getSelectedItem();
                }
                String title = channel.name;
                final String finalLogUrl = logUrl;
                Log.d(TAG, "initPlayback: number => " + channel.number);
                Log.d(TAG, "initPlayback: numberMinor => " + channel.numberMinor);
                Log.d(TAG, "initPlayback: id => " + channel.id);
                Log.d(TAG, "initPlayback: channel.type =>" + channel.type);
                final Channel finalChannel = channel;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is played when no '@' was found and logUrl stayed empty.
                        if (player != null && !finalLogUrl.equals("")) {

                            Logger.d("initPlayback: 44444444444  title==  " + title);
                            player.setPlaySource(finalLogUrl).setVideoType(
                                    !TextUtils.isEmpty(finalChannel.type) ? finalChannel.type : ""
                            )
                                    .showThumbnail(new OnShowThumbnailListener() {
                                        @Override
                                        public void onShowThumbnail(ImageView ivThumbnail) {
                                            // Radio shows the music thumbnail, any other non-empty
                                            // type hides it, and an empty type leaves it as it
                                            // was.
                                            if (!TextUtils.isEmpty(finalChannel.type)) {
                                                ivThumbnail.requestLayout();
                                                if (finalChannel.type.equalsIgnoreCase("Radio")) {
                                                    Log.d(TAG, "initPlayback: type =" + finalChannel.type);
                                                    ivThumbnail.setVisibility(View.VISIBLE);
                                                    ivThumbnail.setBackgroundResource(R.drawable.music_thumbnail);
                                                } else {
                                                    ivThumbnail.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        }
                                    })
                                    .startPlay();
                        }
                    }
                });
                break;

        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer and leaves the activity only when the drawer is closed;
        // the flag is cleared here as well as in the toggle callback.
        if (mDrawerLayout != null && is_Drawer_Opened) {
            is_Drawer_Opened = false;

            mDrawerLayout.closeDrawer(Gravity.START, true);//关闭
        } else {
            super.onBackPressed();
        }


    }

    /**
     * 频道视频播放
     *
     * @param channelId
     * @param position
     */
    @Override
    public void OnPlay(long channelId, int position) {
        // Called from the channel pager with a channel id. The list highlight moves only when the
        // adapter holds as many items as the channel cache, as when no tag filter removed
        // channels, so an index means the same in both. The ticket request is sent in every case,
        // and exceptions are printed.
        try {
            if (app.getChannels().size() == adapter.getCount()) {
                for (int i = 0; i < app.getChannels().size(); i++) {
                    if (adapter.getItem(i) != null) {
                        if (adapter.getItem(i).id == channelId) {
                            adapter.setPosition(i);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }

            //频道id 请求服务器 获取ticket
            Intent intent = new Intent(MainActivity.this, HTSService.class);
            intent.setAction("GET_TICKET");
            intent.putExtra("channelId", channelId);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 用来设置哪些channel 是收藏过的
     */
    @Override
    public void SetCollectedChannel() {
        // Loads every collect row flagged as collected and keeps the cached channels whose id and
        // name both match one of them, checking every pair; the result, possibly empty, replaces
        // the player's collected list. A channel renamed after being collected therefore drops
        // out.
        Log.d(TAG, "SetCollectedChannel: ");
        QueryBuilder<ChannelCollect> builder = mchannelCollectDao.queryBuilder();
        builder.where(ChannelCollectDao.Properties.IsCollected.eq(true));
        List<ChannelCollect> list = builder.list();

        Log.d(TAG, "SetCollectedChannel: list.size=" + list.size());

        List<Channel> collectchannel = new ArrayList<Channel>();
        if (list.size() > 0) {
            for (Channel channel : app.getChannels()) {
                for (ChannelCollect collect : list) {
                    if (channel.name.equals(collect.getVal()) && channel.id == collect.getChannelId()) {
                        collectchannel.add(channel);
                    }
                }
            }
        }
        player.setCollectChannelData(collectchannel);
    }


}
