/*
 * Fetches shop items and game categories from the server, caches them as JSON in app.dbProvider,
 * and hands results to listeners through local broadcasts instead of return values. Activities
 * register receivers for one of two actions: UPDATE_PROFILE carries balance changes and shop
 * items, and UPDATE_GAME_CATEGORIES carries categories. The two update methods may answer from the
 * cache first, then start a request unless one is already running, which static loading flags
 * track. A successful reply is parsed, saved to the cache and broadcast. Error replies and
 * failures fall back to broadcasting the cached copy.
 */
package com.alvotra.classlife.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.entities.Category;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonHttpService {

    private static final String TAG = CommonHttpService.class.getSimpleName();

    /**
     * One instance is created when the class loads and is shared by every caller.
     */
    private static final CommonHttpService _instance = new CommonHttpService();

    /**
     * Balance and shop-item updates share this action, so receivers tell them apart by the
     * "updateBalance" or "updateShopItems" extra.
     */
    private static final String UPDATE_PROFILE = "com.alvotra.classlife.UPDATE_PROFILE";
    private static final String UPDATE_GAME_CATEGORIES = "com.alvotra.classlife.UPDATE_GAME_CATEGORIES";

    /**
     * Static and shared. Each flag is set before a request and cleared in every callback, so a
     * second call while a request runs sends nothing.
     */
    private static boolean isLoadingShopItems = false;
    private static boolean isLoadingCategories = false;

    /**
     * Track whether a cache entry is believed to exist. haveACachedCats picks the last argument of
     * doCacheData in saveCategoriesChanges.
     */
    private boolean haveACachedShopItems = false;
    private boolean haveACachedCats = false;

    private CommonHttpService() {
    }

    public static CommonHttpService getInstance() {
        return _instance;
    }

    /**
     * The receiver gets every UPDATE_PROFILE broadcast, balance updates included.
     */
    public void regMeToUpdateShopItems(Activity act, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(act).registerReceiver(receiver, new IntentFilter(UPDATE_PROFILE));
    }

    /**
     * Unregistering removes the receiver from all its filters, whichever action it was registered
     * for.
     */
    public void unRegMeToUpdateShopItems(Activity act, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(act).unregisterReceiver(receiver);
    }

    public void regMeToUpdateGameCategories(Activity act, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(act).registerReceiver(receiver, new IntentFilter(UPDATE_GAME_CATEGORIES));
    }

    public void unRegMeFromUpdateGameCategories(Activity act, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(act).unregisterReceiver(receiver);
    }

    /**
     * Stores the coins, saves the user, then broadcasts a balance update. Any exception is printed
     * and swallowed, so callers get no signal of failure.
     */
    public void updateProfileData(ClassmateApplication app, int coins) {
        try {
            app.getUser_2().setCoins(coins);
            app.savingCurrentUser();
            Intent intent = new Intent(UPDATE_PROFILE);
            intent.putExtra("updateBalance", true);
            LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With immediately true the cache is tried first, and a request goes out only if the cache
     * gives nothing usable. With immediately false a request always goes out when online. When
     * offline with immediately false, needAns makes it broadcast the cache. Offline with
     * immediately true and no cache, nothing is sent.
     */
    public void updateShopItems(final ClassmateApplication app, boolean immediately, boolean needAns) {
        boolean alreadyAnswered = false;

        if (immediately)
            alreadyAnswered = tryReturnShopItemsCache(app);

        if (!immediately || !alreadyAnswered) {
            if (NetworkUtils.isNetworkAvailable(app.getApplicationContext())) {

                if (!isLoadingShopItems) {

                    isLoadingShopItems = true;

                    // the token is left out of the log
                    HLog.d(TAG, "SHop items url:" + "http://api.sample.example/api/shop_items");

                    app.getHttpClient().get(app.getApplicationContext(), "http://api.sample.example/api/shop_items" + "?token=" + app.getUser_2().getUserToken(), new JsonRespHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // The flag is cleared before parsing, so a parse exception can't leave
                            // later calls blocked.
                            isLoadingShopItems = false;

                            HLog.d(TAG, "SHop items Files Successfully, respSize:" + response.length());
                            JSONObject errorsObj = response.optJSONObject("errors");
                            // An errors object in the reply leads to a broadcast of the cached
                            // copy instead.
                            if (errorsObj == null) {
                                JSONArray data = response.optJSONArray("data");
                                try {
                                    ArrayList<MagazinItem> magItems = JsonUtils.parseMagazinJSON(data);
                                    // Saved before broadcasting, so the cache already holds the
                                    // new list when receivers react.
                                    saveShopItemsChanges(app, magItems);
                                    haveACachedShopItems = true;
                                    Intent intent = new Intent(UPDATE_PROFILE);
                                    intent.putExtra("updateShopItems", true);
                                    intent.putExtra("shop_items", magItems);
                                    LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    tryReturnShopItemsCache(app);
                                }

                            } else tryReturnShopItemsCache(app);

                        }

                        @Override
                        public void onCancel() {
                            isLoadingShopItems = false;
                        }

                        @Override
                        public void onFail(int statusCode, String error) {
                            isLoadingShopItems = false;
                            HLog.d(TAG, "SHop items fail, statusCode:" + statusCode + " ErrResp:" + error);
                            tryReturnShopItemsCache(app);
                        }

                    });
                }
            } else if (!immediately && needAns) tryReturnShopItemsCache(app);
        }
    }

    /**
     * Clears only the shop-item cache. The category cache and haveACachedCats are untouched.
     */
    public void removeCaches(ClassmateApplication app) {
        app.dbProvider.removeCacheData("http://api.sample.example/api/shop_items");
        haveACachedShopItems = false;
    }

    /**
     * Returns true only when a non-empty entry exists and both deserialising and broadcasting
     * succeed. An empty or absent entry, or a Gson failure, returns false.
     */
    private boolean tryReturnShopItemsCache(ClassmateApplication app) {
/*
1. Вытавскиваем данные для ответа клиунту если у вас нет ошибок в БД
2. Десириализируем их. Если не получилось, значит там ошибка
3. Кладем в интент, возвращаем значение в BroadcastReceiver
 */

        String cachedData = app.dbProvider.getCachedData("http://api.sample.example/api/shop_items");
        boolean result = true;
        if (cachedData != null && !cachedData.isEmpty()) {
            haveACachedShopItems = true;

            try {
                Intent intent = new Intent(UPDATE_PROFILE);
                intent.putExtra("updateShopItems", true);

                Type listType = new TypeToken<ArrayList<MagazinItem>>() {
                }.getType();
                ArrayList<MagazinItem> magItems = app.gson.fromJson(cachedData, listType);
                intent.putExtra("shop_items", magItems);
                LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

        } else result = false;

        return result;
    }

    /**
     * Reads the store to choose the last argument of doCacheData: false when an entry exists, true
     * when it is absent or empty. This also refreshes haveACachedShopItems from the store.
     */
    public void saveShopItemsChanges(ClassmateApplication app, ArrayList<MagazinItem> dataList) {
        HLog.i("saveShopItemsChanges", "doCache ShopItemsChanges ...");
        String cachedData = app.dbProvider.getCachedData("http://api.sample.example/api/shop_items");
        haveACachedShopItems = cachedData != null && !cachedData.isEmpty();
        if (haveACachedShopItems) app.dbProvider.doCacheData("http://api.sample.example/api/shop_items", app.gson.toJson(dataList), false);
        else app.dbProvider.doCacheData("http://api.sample.example/api/shop_items", app.gson.toJson(dataList), true);
    }

    /**
     * Unlike shop items, a request goes out when the cache did not answer or when needAns is true.
     * So immediately with needAns broadcasts the cache and then fresh data, while immediately
     * without needAns sends no request after a cache hit.
     */
    public void updateCategoryItems(final ClassmateApplication app, boolean immediately, boolean needAns) {
        HLog.i(TAG, "updateCategoryItems, isLoadingCategories:" + isLoadingCategories);
        boolean alreadyAnswered = false;

        if (immediately)
            alreadyAnswered = tryReturnCategoriesCache(app);

        if (!alreadyAnswered || needAns) {
            if (NetworkUtils.isNetworkAvailable(app.getApplicationContext())) {

                if (!isLoadingCategories) {
                    isLoadingCategories = true;

                    // Categories are cached under the fixed key "hm_game_categories", while shop
                    // items use their request address as the key.
                    String URL = String.format("http://api.sample.example/api/HM/categories?token=%s", app.getUser_2().getUserToken());

                    // the token is left out of the log
                    HLog.d(TAG, "Get CATEGORIES Url:" + "http://api.sample.example/api/HM/categories");

                    app.getHttpClient().get(app.getApplicationContext(), URL, new JsonRespHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            isLoadingCategories = false;
                            JSONObject errorsObj = response.optJSONObject("errors");
                            if (errorsObj == null) {
                                JSONObject dataObj = response.optJSONObject("data");
                                // A reply without a data object broadcasts nothing and doesn't
                                // fall back to the cache.
                                if (dataObj != null) {
                                    try {
                                        ArrayList<Category> categoryItems = JsonUtils.parseCategoriesJSON(dataObj);
                                        HLog.i(TAG, "GAME_CATEGORY_ITEMS: " + categoryItems);
                                        saveCategoriesChanges(app, categoryItems);
                                        haveACachedCats = true;
                                        Intent intent = new Intent(UPDATE_GAME_CATEGORIES);
                                        intent.putExtra("categories", categoryItems);
                                        LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        tryReturnCategoriesCache(app);
                                    }
                                }
                            } else HLog.d(TAG, "Get CATEGORIES, fail:" + errorsObj);
                        }

                        @Override
                        public void onCancel() {
                            isLoadingCategories = false;
                        }

                        // A network failure falls back to the cached categories. An errors reply
                        // is only logged.
                        @Override
                        public void onFail(int statusCode, String error) {
                            isLoadingCategories = false;
                            HLog.d(TAG, "Error on getting CATEGORIES:" + error);
                            tryReturnCategoriesCache(app);
                        }

                    });
                }
            } else if (!immediately && needAns) tryReturnCategoriesCache(app);
        }
    }

    /**
     * Returns false only when no non-empty entry exists. A deserialisation error is printed and
     * still returns true, with nothing broadcast.
     */
    private boolean tryReturnCategoriesCache(ClassmateApplication app) {
        String cachedData = app.dbProvider.getCachedData("hm_game_categories");
        boolean result = true;
        if (cachedData != null && !cachedData.isEmpty()) {
            haveACachedCats = true;
            try {
                Intent intent = new Intent(UPDATE_GAME_CATEGORIES);
                Type listType = new TypeToken<ArrayList<Category>>() {
                }.getType();
                ArrayList<Category> categoryItems = app.gson.fromJson(cachedData, listType);
                intent.putExtra("categories", categoryItems);
                LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else result = false;

        return result;
    }

    /**
     * Relies on haveACachedCats rather than reading the store. The flag is set by a cache read or
     * an earlier successful fetch.
     */
    public void saveCategoriesChanges(ClassmateApplication app, ArrayList<Category> dataList) {
        HLog.i("saveCatsChanges", "doCache GAME CATEGORIES ... url_key : " + "hm_game_categories");

        if (haveACachedCats) app.dbProvider.doCacheData("hm_game_categories", app.gson.toJson(dataList), false);
        else app.dbProvider.doCacheData("hm_game_categories", app.gson.toJson(dataList), true);
    }

}
