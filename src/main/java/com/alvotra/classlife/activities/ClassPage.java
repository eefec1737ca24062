package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.BesedkaItem;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.MessageEvent;
import com.alvotra.classlife.entities.MessageSeeStatus;
import com.alvotra.classlife.entities.MessageStatus;
import com.alvotra.classlife.entities.MessageType;
import com.alvotra.classlife.entities.NotifTypes;
import com.alvotra.classlife.fragments.AnsToCommentsFragment;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.fragments.BesedkaFragment;
import com.alvotra.classlife.fragments.ChatsFragment;
import com.alvotra.classlife.fragments.ClassFragment;
import com.alvotra.classlife.fragments.GameFragment;
import com.alvotra.classlife.fragments.MagazineFragment;
import com.alvotra.classlife.fragments.SettingsFragment;
import com.alvotra.classlife.fragments.dairywins.NewDiariesFragment;
import com.alvotra.classlife.fragments.gdz.GDZBooksPage;
import com.alvotra.classlife.fragments.gdz.GDZMainPageNew;
import com.alvotra.classlife.fragments.gdz.GDZSectionsAndExsPage;
import com.alvotra.classlife.fragments.reytings.ReytingFragment;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.alvotra.classlife.helpers.GDZManager;
import com.alvotra.classlife.helpers.NavMenuAdapter;
import com.alvotra.classlife.helpers.NotificationService;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassPage extends BaseActivity implements AdapterView.OnItemClickListener {

    public static ArrayList<Chat> chats = null;

    public static ClassmateApplication app;


    public static ArrayMap<String, Integer> counters = new ArrayMap<String, Integer>();

    public static ArrayMap<String, BesedkaItem> besedkaCounter = new ArrayMap<String, BesedkaItem>();

    private static final String TAG = ClassPage.class.getSimpleName();

    public DrawerLayout mDrawerLayout;

    private ListView mDrawerList;

    public ActionBarDrawerToggle mDrawerToggle;

    public BaseFragment currFrag = null;

    private BroadcastReceiver updateNavMenu,
            updateCommandDataReceiver;
    public int currSelectedPos = 0;
    public int currMagSubsNum = 0;
    public ConcurrentHashMap<String, Boolean> onlineUsers;

    private RequestHandle reqHandle;

    public Menu mMenu;

    private NavMenuAdapter menuAdapter;

    public boolean notNeedCloseSocket;

    @Override
    protected void onStart() {
        super.onStart();

        updateNavMenu = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (menuAdapter != null) {
                    updateNavMenu();
                }
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateNavMenu, new IntentFilter("com.alvotra.classlife.update_nav_menu"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        app = (ClassmateApplication) getApplication();
        closeAllActivities();
        registerBaseActivityReceiver();
        if (app.getUserByPref() == null || app.getUser_2() == null || app.getUser_2().getUserToken() == null) {
            Intent i = new Intent(ClassPage.this, MainActivity.class);
            startActivity(i);
            finish();
            return;
        }
        if (app.getCurrClass() == null) {
            Intent i = new Intent(ClassPage.this, MainClassHandlerPage.class);
            i.putExtra("comingFrom", ComingFrom.CLASS_PAGE.ordinal());
            startActivity(i);
            finish();
            return;
        }
        onlineUsers = new ConcurrentHashMap<String, Boolean>();
        contentResId = R.id.content_frame;
        sendToChatService(Events.set_user_id.ordinal(), app.getUser_2().getUserToken());

        final boolean openDiary = getIntent().getBooleanExtra("openDiary", false);

        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawerList);
        mDrawerList.setSelector(R.drawable.simple_button_selector);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        int[] icons = {R.drawable.tab_class_icon,
                R.drawable.tab_chat_message,
                R.drawable.tab_diary_icon,
                R.drawable.tab_game_icon,
                R.drawable.tab_gdz_icon,
                R.drawable.tab_besedka_icon,
                R.drawable.tab_answers_comments,
                R.drawable.tab_battle_icon,
                R.drawable.tab_magazine_icon,
                R.drawable.tab_settings_icon};

        String[] mMenuTitles = getResources().getStringArray(R.array.nav_menu_items);
        ImageItem item;
        ArrayList<ImageItem> navMenuItems = new ArrayList<ImageItem>();
        item = new ImageItem("-1", app.getUser_2().getAvatarUrl());
        item.isPersonal = 0;
        navMenuItems.add(item);
        for (int i = 0; i < mMenuTitles.length; i++) {
            item = new ImageItem(Integer.toString(icons[i]), mMenuTitles[i], 0);
            item.isPersonal = 1;
            navMenuItems.add(item);
        }
        mDrawerList.setOnItemClickListener(ClassPage.this);
        menuAdapter = new NavMenuAdapter(ClassPage.this, navMenuItems);
        menuAdapter.setSelectedPos(1);
        mDrawerList.setAdapter(menuAdapter);

        mDrawerToggle = new ActionBarDrawerToggle(ClassPage.this,
                mDrawerLayout,
                R.drawable.ic_action_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        if (savedInstanceState == null) {
            currSelectedPos = 1;
        } else {
            currSelectedPos = savedInstanceState.getInt("currSelectedPos", 1);
        }
        boolean needOpenGameFrag = getIntent().getBooleanExtra("openGameFrag",
                false);
        HLog.d(TAG, "openGameFrag ==================>" + needOpenGameFrag);

        if (needOpenGameFrag) {
            currSelectedPos = 4;
        } else if (openDiary) {
            currSelectedPos = 3;
        } else if (getIntent().getBooleanExtra("needOpenAnswers", false)) {
            currSelectedPos = 7;
        }

        selectItem(currSelectedPos);

        getIntent().removeExtra("openGameFrag");

        updateCommandDataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                HLog.i(TAG, "updateCommandDataReceiver,  updateShopItems : " + intent.getBooleanExtra("updateShopItems", false));
                if (intent == null) {
                    return;
                }
                if (intent.getBooleanExtra("updateBalance", false)) {
                    updateNavMenu();
                } else if (intent.getBooleanExtra("updateShopItems", false) && currFrag instanceof MagazineFragment) {

                    ArrayList<MagazinItem> list = intent.getParcelableArrayListExtra("shop_items");
                    HLog.i(TAG, "updateCommandDataReceiver,  shop_items : " + list);

                    MagazineFragment magFrag = (MagazineFragment) currFrag;
                    magFrag.updateShopItems(list);
                } else {
                    HLog.i(TAG, "NOT HANDLED SHOP _ ITEMS : currFrag : " + currFrag);
                }
            }
        };
        CommonHttpService.getInstance().regMeToUpdateShopItems(ClassPage.this, updateCommandDataReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HLog.d(TAG, "On closing ClassPage ....");
        unRegisterBaseActivityReceiver();
        CommonHttpService.getInstance().unRegMeToUpdateShopItems(ClassPage.this, updateCommandDataReceiver);
        if (reqHandle != null) {
            reqHandle.cancel(true);
            reqHandle = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ClassmateApplication.visibleClassPage = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        HLog.d(TAG, "On Stop ClassPage ...., notNeedCloseSocket:" + notNeedCloseSocket);
        destroyExistingPopup();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateNavMenu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HLog.i(TAG, "onResume ClassPage ...., checking socket");
        notNeedCloseSocket = false;
        if (currFrag != null && currFrag instanceof ClassFragment) {
            ClassmateApplication.visibleClassPage = true;
        } else {
            ClassmateApplication.visibleClassPage = false;
        }
        boolean needOpenGameFrag = getIntent().getBooleanExtra("openGameFrag",
                false);
        HLog.d(TAG, "onResume openGameFrag ==================>" + needOpenGameFrag + " currPos:" + currSelectedPos);

        if (needOpenGameFrag && currSelectedPos != 4) {
            getIntent().removeExtra("openGameFrag");
            selectItem(4);
        } else {
            boolean needOpenAnswers = getIntent().getBooleanExtra("needOpenAnswers", false);
            if (needOpenAnswers) {
                getIntent().removeExtra("needOpenAnswers");
                selectItem(7);
            }
        }
        setAccessToGame(false);
        updateNavMenu();
    }

    @Override
    public void onBackPressed() {
        HLog.i(TAG, "OnbackPress, currGDZSubClassNum:" + currGDZSubClassNum + " frag:" + currFrag);
        destroyExistingPopup();
        if (currFrag != null
                && ((currGDZSubClassNum > 0 && (currFrag instanceof GDZMainPageNew || currFrag instanceof GDZBooksPage)) || (currMagSubsNum > 0 && currFrag instanceof MagazineFragment))) {
            GeneralUtils.hideSoftKeyboard(null, this);
            if (currFrag instanceof MagazineFragment) {
                currMagSubsNum--;
                HLog.i(TAG, "currMagSubsNum ..........:" + currMagSubsNum);
                getSupportFragmentManager().popBackStack();
            } else {
                FragmentManager.BackStackEntry bse = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
                final BaseFragment bf = (BaseFragment) getSupportFragmentManager().findFragmentByTag(bse.getName());
                if (bf != null && bf.onBackPressed()) {
                    final GDZSectionsAndExsPage gdzSecExFrag = (GDZSectionsAndExsPage) bf;
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setMessage(R.string.need_add_gdz_book_fav);
                    b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            attachBookAndBack(gdzSecExFrag);
                        }
                    });
                    b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Amplitude.getInstance().logEvent("AddVIzbrannoeNazadNET321");
                            getSupportFragmentManager().popBackStack();
                        }
                    });
                    b.setCancelable(false);
                    b.show();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            }
        } else if (currFrag != null && !(currFrag instanceof ClassFragment)) {
            mDrawerList.performItemClick(
                    mDrawerList.getAdapter().getView(1, null, null),
                    1, mDrawerList.getAdapter().getItemId(1));
        } else {
            closeAppHandler();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);
        mMenu = menu;
        MenuItem item;

        item = mMenu.add(ViewUtils.generateViewId(), R.id.ac_home, 100, "back");
        item.setIcon(R.drawable.quit_arrow);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setVisible(false);

        item = mMenu.add(ViewUtils.generateViewId(), R.id.ac_new, 200, "new");
        item.setIcon(R.drawable.ic_action_plus_white);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setVisible(false);

        item = mMenu
                .add(ViewUtils.generateViewId(), R.id.ac_delete, 300, "delete");
        item.setIcon(R.drawable.trash_icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setVisible(false);

        item = mMenu.add(ViewUtils.generateViewId(), R.id.ac_pen, 400, "edit");
        item.setIcon(R.drawable.write_icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setVisible(false);

        item = mMenu.add(ViewUtils.generateViewId(), R.id.ac_done, 500, "done");
        item.setIcon(R.drawable.ok);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setVisible(false);

        item = mMenu.add(ViewUtils.generateViewId(), R.id.ac_hangmang, 600,
                R.string.main_game_action_bar);
        item.setIcon(R.drawable.ic_action_hangmang_ac_icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setVisible(false);

        item = mMenu.add(ViewUtils.generateViewId(), R.id.ac_search_gdz, 700,
                R.string.gdz_text);
        item.setIcon(R.drawable.ic_menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setVisible(false);
        item.setVisible(false);

        return res;

    }

    private void closeAppHandler() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ClassPage.this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.dou_you_want_close));
        dialog.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SocketManager.getInstance().closeSocket();
                        closeAllActivities();
                        app.imageLoader.stop();
                        finish();
                    }
                });
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (currFrag != null && currFrag.needMessages) {
            currFrag.handleMessage(message);
        } else {
            Events mEvent = Events.values()[message.what];
            HLog.d(TAG,
                    new StringBuilder().append("Received event:").append(
                            mEvent).append(" msg:").append(message.getData())
                            .toString());
            String msgString;
            switch (mEvent) {
                case auth:
                    JSONObject dataJS;
                    try {
                        dataJS = new JSONObject();
                        dataJS.put("value_id", "board");
                        sendToChatService(Events.resetCounter.ordinal(), dataJS.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case mark:
                    msgString = message.getData().getString("args");
                    HLog.d(TAG, new StringBuilder().append("mark args: ")
                            .append(msgString).toString());
                    try {
                        JSONObject firstElem = new JSONObject(msgString);
                        JSONObject dataObj = firstElem.optJSONObject("data");
                        if (firstElem.isNull("success")) {
                            String id = dataObj.optString("ids", "-1");
                            if (id == null || id.equals("-1") || id.isEmpty()) {
                                HLog.e(TAG,
                                        new StringBuilder().append(
                                                "INVALID MARKING MESSAGE: --------> id:").append(
                                                id).toString());
                                break;
                            }
                            if (currFrag != null) {
                                currFrag.markMessage(Long.parseLong(id));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case message:
                    msgString = message.getData().getString("args");
                    HLog.e(TAG, new StringBuilder().append("messages args: ")
                            .append(msgString).toString());
                    try {
                        JSONObject tmpObj = new JSONObject(msgString);
                        MessageEvent msg = JsonUtils.parseMessageJson(tmpObj,
                                Long.parseLong(app.getUser_2().getId()));

                        // Game messages replace the stored copy instead of being added again
                        if (msg.gameDirection.ordinal() != 0) {
                            MessageEvent gameMsg = appClassLife.dbProvider.getMessage(msg.msgId);
                            if (gameMsg != null) {
                                HLog.i(TAG, "FINDED GAME MESSAGE, REPLACING... msgOld.body: " + gameMsg.body + " newMsg.body : " + msg.body);
                                if (msg.directionType == MessageType.OUTGOING) {
                                    msg.seeStatus = MessageSeeStatus.READ;
                                }
                                appClassLife.dbProvider.updateMessage(msg);
                                ChatsFragment.lastMsgsMap.put(msg.chatId
                                        .hashCode(), msg);
                                if (msg.directionType == MessageType.OUTGOING) {
                                    Integer counter = counters.get(msg.chatId);
                                    if (counter == null) {
                                        counter = 0;
                                    } else if (counter > 0) {
                                        counter--;
                                    }
                                    counters.put(msg.chatId, counter);
                                }
                                break;
                            }

                        }


                        if (msg.directionType == MessageType.INCOMING) {
                            Integer preCount = counters.get(msg.chatId);
                            if (preCount == null) {
                                preCount = 0;
                            }
                            counters.put(msg.chatId, ++preCount);
                            updateNavMenu();
                            if (msg.type != ChatType.PREDEFINED
                                    && msg.type != ChatType.CUSTOM) {
                                if (ChatsFragment.getChat(msg.chatId, app) == null) {
                                    Chat chat = new Chat();
                                    chat.id = msg.chatId;
                                    chat.parseIds(app.getUser_2().getId());
                                    chat.type = msg.type;
                                    if (chat.type == ChatType.OPPONENT) {
                                        chat.title = msg.senderDispName;
                                        chat.photo = msg.senderImage;
                                        chat.lastMsg = msg;
                                    }
                                    ChatsFragment.saveChatInf(chat, app);
                                    if (currFrag != null) {
                                        currFrag.reInitChats(app);
                                    }
                                } else {
                                    ChatsFragment.lastMsgsMap.put(msg.chatId
                                            .hashCode(), msg);
                                }
                            }
                            Master tmpSender = app.getClassMateById(Long
                                    .toString(msg.senderId));
                            if (tmpSender == null) {
                                tmpSender = new Master(true);
                            }
                            if (msg.type == ChatType.PREDEFINED) {
                                NotificationService.showNewMessageNotification(
                                        ClassPage.this, tmpSender, msg,
                                        NotifTypes.GENERAL_MESSAGE);
                            }
                            if (currFrag != null) {
                                currFrag.updateMessage(msg);
                            }

                            boolean isClass = msg.type == ChatType.CLASS
                                    || ((msg.type == ChatType.SCHOOL) || msg.type == ChatType.CUSTOM) ||
                                    msg.type == ChatType.PREDEFINED;

                            if (isClass) {
                                msg.seeStatus = MessageSeeStatus.UN_READ;
                            }

                            app.dbProvider.addMessage(msg);
                        }

                        switch (msg.directionType) {
                            case OUTGOING:
                                msg.delStatus = MessageStatus.SENT;

                                app.dbProvider.updateMessage(msg);
                                ChatsFragment.lastMsgsMap.put(msg.chatId
                                        .hashCode(), msg);

                                break;
                            default:
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case currentUsers:
                    msgString = message.getData().getString("args");
                    HLog.e(TAG,
                            new StringBuilder()
                                    .append("ClassPageAct_CurrentUsers args: ")
                                    .append(msgString).toString());
                    try {
                        onlineUsers.clear();
                        JSONArray dataJSArr = new JSONArray(msgString);
                        for (int i = 0; i < dataJSArr.length(); i++) {
                            onlineUsers.put(dataJSArr.getString(i), true);
                        }
                        app.updateStatusClassmates(onlineUsers);
                        updateUserProfile();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (currFrag != null && currFrag instanceof ChatsFragment) {
                        currFrag.updateUI(-1);
                    }
                    break;
                case daily_bonus:
                    super.handleMessage(message);
                    updateUserProfile();
                    break;
                case service:
                    msgString = message.getData().getString("args");
                    try {
                        LifeServiceEntity lfe = JsonUtils
                                .parseLifeServiceJson(new JSONObject(msgString));
                        if (lfe.isAnotherLogin()) {
                            appClassLife.logOutUser(this, true);
                        } else if (lfe.isKickUser()
                                && appClassLife.getUser_2().getId().equals(
                                lfe.getUserIdData())) {
                            leaveClassAction(appClassLife, true);
                        } else {
                            currFrag.incomingServiceEvent(lfe);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case info:
                    super.handleMessage(message);
                    if (currFrag != null) {
                        currFrag.reInitChats(app);
                    }
                    break;
                case counters:
                    super.handleMessage(message);
                    updateNavMenu();
                    if (currFrag != null) {
                        currFrag.updateUI(0);
                    }
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }

        }
        return true;
    }

    public void sendToSuper(Message msg) {
        super.handleMessage(msg);
    }

    public void updateUserProfile() {
        app.getUser_2().isOnline = (onlineUsers.get(app.getUser_2().getId()) != null);
        HLog.i(TAG, "isOnline:" + onlineUsers.get(app.getUser_2().getId()));
        updateNavMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HLog.d(TAG,
                "OptionItemSelected id:" + item.getItemId()
                        + " currGDZSubClassNum:" + currGDZSubClassNum
                        + " frag:" + currFrag);
        destroynativePopup();
        if (currFrag != null
                && ((currGDZSubClassNum > 0 && (currFrag instanceof GDZMainPageNew || currFrag instanceof GDZBooksPage)) || (currMagSubsNum > 0 && currFrag instanceof MagazineFragment))) {

            GeneralUtils.hideSoftKeyboard(null, this);
            if (currFrag instanceof MagazineFragment) {
                currMagSubsNum--;
                getSupportFragmentManager().popBackStack();
            } else {
                FragmentManager.BackStackEntry bse = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
                final BaseFragment bf = (BaseFragment) getSupportFragmentManager().findFragmentByTag(bse.getName());
                if (bf != null && bf.onBackPressed()) {
                    final GDZSectionsAndExsPage gdzSecExFrag = (GDZSectionsAndExsPage) bf;
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setMessage(R.string.need_add_gdz_book_fav);
                    b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            attachBookAndBack(gdzSecExFrag);
                        }
                    });
                    b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Amplitude.getInstance().logEvent("AddVIzbrannoeNazadNET321");
                            getSupportFragmentManager().popBackStack();
                        }
                    });
                    b.setCancelable(false);
                    b.show();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            }
        } else if (mDrawerToggle.onOptionsItemSelected(item)) {
            GeneralUtils.hideSoftKeyboard(null, this);
            updateNavMenu();
            return true;
        } else {
            switch (item.getItemId()) {
                case R.id.action_bar:
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    void attachBookAndBack(final GDZSectionsAndExsPage gdzSecExFrag) {
        Amplitude.getInstance().logEvent("AddVIzbrannoeNazadDA320");
        final Book book = gdzSecExFrag.getSelectedBook();
        String url = String.format(Locale.US,
                "%s/favorites/%d?token=%s", "http://backend.example/api/library",
                Integer.valueOf(book.getId()),
                app.getUser_2().getUserToken());
        HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES bookId:" + book.getId());
        app.showProgressBar(ClassPage.this, gdzSecExFrag.globalProgressBar, true);
        app.getHttpClient().put(ClassPage.this, url, null, new JsonRespHandler() {
            @Override
            public void onFail(int statusCode, String feedback) {
                HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES fail, statusCode:" + statusCode + " ErrResp:" + feedback);
                app.showProgressBar(ClassPage.this, gdzSecExFrag.globalProgressBar, false);
                showGeneralErrorTxt();
                getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
                HLog.d("GDZAdapter", "PUT_SUBJ_TO_FAVORITES:" + resp.toString());
                app.showProgressBar(ClassPage.this, gdzSecExFrag.globalProgressBar, false);
                JSONObject errorsObj = resp.optJSONObject("errors");
                if (errorsObj != null) {
                    showGeneralErrorTxt();
                } else {
                    boolean attached = resp.optBoolean("attached", false);
                    if (attached) {
                        GDZManager.getInstance().getFavBooks().add(book);
                    }
                    getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("currSelectedPos", currSelectedPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (position == 0) {
            HLog.i(TAG, "Clicked profile item from NavMenu:");
            Intent i = new Intent(ClassPage.this, ProfileViewPage.class);
            i.putExtra("master", app.getUser_2());
            i.putExtra("comingFrom", ComingFrom.CLASS_PAGE.ordinal());
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            switch (position) {
                case 1:
                    Amplitude.getInstance().logEvent("classBokMenu61");
                    break;
                case 2:
                    Amplitude.getInstance().logEvent("dialogiBokMenu62");
                    break;
                case 3:
                    Amplitude.getInstance().logEvent("clickBokDnevnik139");
                    break;
                case 4:
                    Amplitude.getInstance().logEvent("clickVkladkaIgri66");
                    break;
                case 5:
                    Amplitude.getInstance().logEvent("clickGdzBokMenu91");
                    break;
                case 6:
                    Amplitude.getInstance().logEvent("clickBokBesedka111");
                    break;
                case 7:
                    Amplitude.getInstance().logEvent("clickBokAnswers118");
                    break;
                case 8:
                    Amplitude.getInstance().logEvent("clickBokBitva120");
                    break;
                case 9:
                    Amplitude.getInstance().logEvent("clickBokMagazin124");
                    break;
                case 10:
                    Amplitude.getInstance().logEvent("clickBokSettings125");
                    break;
            }

            currSelectedPos = position;
            selectItem(position);
        }
    }

    public void selectItem(int position) {
        HLog.d(TAG, "selectItem pos=" + position);
        menuAdapter.setSelectedPos(position);
        try {
            switch (position) {
                case 1:
                    ClassmateApplication.visibleClassPage = true;
                    JSONObject dataJS;
                    try {
                        dataJS = new JSONObject();
                        dataJS.put("value_id", "board");
                        sendToChatService(Events.resetCounter.ordinal(), dataJS.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    NetworkUtils.sendStaticsRequest(app,
                            NetworkUtils.STAT_TYPE.CLICKKLASS.ordinal());
                    currFrag = new ClassFragment();
                    break;
                case 2:
                    currFrag = new ChatsFragment();
                    break;
                case 3:
                    currFrag = new NewDiariesFragment();
                    NetworkUtils.sendStaticsRequest(app, NetworkUtils.STAT_TYPE.CLICKDIARY.ordinal());
                    break;
                case 4:
                    currFrag = new GameFragment();
                    NetworkUtils.sendStaticsRequest(app,
                            NetworkUtils.STAT_TYPE.CLICKGAMES.ordinal());
                    break;
                case 5:
                    NetworkUtils.sendStaticsRequest(app, NetworkUtils.STAT_TYPE.CLICKGDZ.ordinal());
                    currFrag = GDZMainPageNew.newInstance(ComingFrom.CLASS_PAGE, true);
                    break;
                case 6:
                    currFrag = BesedkaFragment.newInstance(ComingFrom.CLASS_PAGE);
                    break;
                case 7:
                    currFrag = AnsToCommentsFragment.newInstance(ComingFrom.CLASS_PAGE);
                    break;
                case 8:
                    currFrag = ReytingFragment.newInstance(true);
                    break;
                case 9:
                    NetworkUtils.sendStaticsRequest(app, NetworkUtils.STAT_TYPE.CLICKSHOP.ordinal());
                    currMagSubsNum = 0;
                    currFrag = MagazineFragment.newInstance(getString(R.string.magazine_title), null);
                    break;
                case 10:
                    currFrag = SettingsFragment.newInstance(false, false);
                    break;
                default:
                    currFrag = null;
                    break;
            }
            if (currFrag != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, currFrag);
                ft.commit();
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                HLog.d(TAG, "Fragment is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void openNextMagazine(String title, MagazinItem parentItem) {
        MagazineFragment magFrag = MagazineFragment.newInstance(title, parentItem);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, magFrag, MagazineFragment.getFragName());
        ft.addToBackStack(MagazineFragment.getFragName());
        ft.commit();
    }

    public void updateNavMenu() {
        if (menuAdapter == null) {
            return;
        }
        int newsDialogs = 0,
                newsAnswers = 0,
                newsBoard = 0,
                newsBesedka = 0;
        // Group unread counters by chat key prefix for the menu badges
        for (int i = 0, size = counters.size(); i < size; i++) {
            String key = counters.keyAt(i);
            Integer count = counters.get(counters.keyAt(i));
            if (count == null || count <= 0) {
                continue;
            }

            if (key.equals("answers")) {
                newsAnswers++;
            } else if (key.equals("board")) {
                newsBoard++;
            } else if (key.startsWith("public") || key.startsWith("custom")) {
                newsBesedka++;
            } else if (key.startsWith("private") || key.startsWith("class") || key.startsWith("school")) {
                newsDialogs++;
            }
        }

        if (ClassmateApplication.newsAnswers.get() > 0) {
            newsAnswers = 1;
        }
        HLog.e(TAG, "Counters : " + counters);
        menuAdapter.setNews(newsDialogs, newsAnswers, newsBoard, newsBesedka);
    }

}
