/*
 * Part of the stand-in for the app's backend server (stubs/server): the coin shop. The catalogue
 * comes from seed.json. Items are bought with coins, physical products are ordered with a phone
 * and an email, and store purchases are credited only against a receipt that Google Play's
 * stand-in recorded (/stub/play/purchase) for a payload this server handed to the buyer.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ShopApi {
    private final Store s;
    /** Developer payloads handed out by /api/purchase_token, and to whom. */
    private final Map<String, Long> payloads = new HashMap<>();
    /** Google Play's record of each purchase not yet credited: token to {sku, payload}. */
    private final Map<String, String[]> playPurchases = new HashMap<>();
    private final Map<Long, Set<Integer>> bought = new HashMap<>();
    private final Map<Long, Map<String, Integer>> inventory = new HashMap<>();
    final JSONArray orders = new JSONArray();

    ShopApi(Store store) {
        this.s = store;
    }

    JSONObject handle(Http.Req r, String[] p, Store.User me) {
        switch (p[0]) {
            case "purchase_token": {
                String payload = UUID.randomUUID().toString();
                payloads.put(payload, me.id);
                return new JSONObject().put("token", payload);
            }
            case "inventory": {
                JSONArray items = new JSONArray();
                for (Map.Entry<String, Integer> e : inventory.getOrDefault(me.id, Map.of()).entrySet()) {
                    items.put(new JSONObject().put("itemKey", e.getKey()).put("itemValue", e.getValue()));
                }
                return Http.data(items);
            }
            default:
                return r.method.equals("POST") ? buy(r, me) : catalogue(me);
        }
    }

    private JSONObject catalogue(Store.User me) {
        JSONArray shops = new JSONArray(s.seed.getJSONArray("shop").toString());
        Set<Integer> mine = bought.getOrDefault(me.id, Set.of());
        for (int i = 0; i < shops.length(); i++) {
            JSONArray items = shops.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                boolean owned = mine.contains(item.getInt("id")) && !item.getString("itemKey").equals("coins");
                item.put("purchased", owned ? 1 : 0);
            }
        }
        return Http.data(shops);
    }

    private JSONObject buy(Http.Req r, Store.User me) {
        int itemId = r.i("itemId", -1);
        JSONObject shop = null;
        JSONObject item = null;
        JSONArray shops = s.seed.getJSONArray("shop");
        for (int i = 0; i < shops.length() && item == null; i++) {
            JSONArray items = shops.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getInt("id") == itemId) {
                    shop = shops.getJSONObject(i);
                    item = items.getJSONObject(j);
                    break;
                }
            }
        }
        if (item == null) {
            return Http.error("itemId", "Товар не найден");
        }
        boolean deliverable = shop.optInt("deliverable") == 1;
        if (shop.optInt("premium") == 1) {
            String[] play = playPurchases.get(r.p("receipt", ""));
            if (play == null || !play[0].equals(item.getString("product_id_android")) || !Long.valueOf(me.id).equals(payloads.get(play[1]))) {
                return Http.error("receipt", "Покупка не подтверждена");
            }
            playPurchases.remove(r.p("receipt"));
            payloads.remove(play[1]);
        } else {
            if (deliverable && (r.p("phone", "").isBlank() || r.p("email", "").isBlank())) {
                return Http.error("phone", "Укажите телефон и email");
            }
            if (me.coins < item.getInt("price")) {
                return new JSONObject().put("errors", new JSONObject().put("notEnoughMoney", true));
            }
            me.coins -= item.getInt("price");
        }
        String key = item.getString("itemKey");
        if (key.equals("coins")) {
            me.coins += item.getInt("itemValue");
        } else {
            inventory.computeIfAbsent(me.id, k -> new LinkedHashMap<>()).merge(key, item.getInt("itemValue"), Integer::sum);
        }
        bought.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(itemId);
        if (deliverable) {
            orders.put(new JSONObject().put("userId", me.id).put("itemId", itemId).put("phone", r.p("phone"))
                    .put("email", r.p("email")).put("comment", r.p("comment", "")));
        }
        return Http.data(new JSONObject().put("success", 1).put("coins", me.coins));
    }

    /** Google Play's stand-in: records a paid purchase of the sku with the developer payload and gives its token. */
    JSONObject playPurchase(Http.Req r) {
        // Unlike Google Play, which gives a purchase token only after the buyer has paid through
        // its billing flow and signs the purchase data, this stub charges nothing, signs nothing
        // and takes whatever sku and payload the request carries, so any request gets a token that
        // buy() will later accept as a paid receipt.
        String token = UUID.randomUUID().toString();
        playPurchases.put(token, new String[] {r.p("sku", ""), r.p("payload", "")});
        return new JSONObject().put("purchaseToken", token);
    }
}
