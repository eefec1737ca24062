/*
 * Part of the stand-in for the app's backend server (stubs/server): VK's sign-in and API, which
 * can't be had. Its accounts, their friends and its photos come from seed.json. /stub/vk/login
 * stands for VK's sign-in page and gives a token for an account; the API methods the app calls
 * answer from the same accounts, and the messages and wall posts sent are kept (/stub/vk/sent).
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class VkApi {
    private final Store s;
    /** The seed's photos as the server's media: "ownerId_photoId" to the media's id. */
    private final Map<String, Long> photos = new HashMap<>();
    final JSONArray sent = new JSONArray();

    VkApi(Store store) {
        this.s = store;
        JSONArray seeded = s.seed.getJSONArray("vkPhotos");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject o = seeded.getJSONObject(i);
            Store.Media m = new Store.Media();
            m.id = s.newId();
            m.contentType = "image/png";
            m.bytes = Base64.getDecoder().decode(o.getString("png"));
            s.media.put(m.id, m);
            photos.put(o.getLong("owner_id") + "_" + o.getLong("id"), m.id);
        }
    }

    static JSONObject account(Store s, long vkId) {
        JSONArray accounts = s.seed.getJSONArray("vkAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("id") == vkId) return accounts.getJSONObject(i);
        }
        return null;
    }

    /** The VK sign-in: a token for the account, as VK hands to the app after the user agrees. */
    JSONObject login(Http.Req r) {
        long vkId = r.l("user_id", 0);
        if (account(s, vkId) == null) {
            return new JSONObject().put("error", "invalid_client");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        s.vkTokens.put(token, vkId);
        return new JSONObject().put("access_token", token).put("user_id", String.valueOf(vkId)).put("expires_in", 0);
    }

    /** /method/NAME of VK's API, for the calls the app makes; only public photos need no token. */
    JSONObject method(String name, Http.Req r) {
        Long me = s.vkTokens.get(r.p("access_token"));
        if (me == null && !name.equals("photos.getById")) {
            return vkError(5, "User authorization failed");
        }
        switch (name) {
            case "friends.get": {
                JSONArray items = new JSONArray();
                JSONArray friends = account(s, me).getJSONArray("friends");
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject f = account(s, friends.getLong(i));
                    items.put(new JSONObject().put("id", f.getLong("id")).put("first_name", f.getString("first_name"))
                            .put("last_name", f.getString("last_name")).put("photo_50", f.getString("photo_200"))
                            .put("can_write_private_message", 1).put("can_post", 1));
                }
                return new JSONObject().put("response", new JSONObject().put("count", items.length()).put("items", items));
            }
            case "messages.send": {
                JSONArray ids = new JSONArray();
                for (String uid : r.p("uids", "").split(",")) {
                    if (account(s, Long.parseLong(uid.trim())) == null) return vkError(113, "Invalid user id");
                }
                for (String uid : r.p("uids", "").split(",")) {
                    sent.put(new JSONObject().put("method", name).put("from", me).put("to", Long.parseLong(uid.trim())).put("message", r.p("message", "")));
                    ids.put(sent.length());
                }
                return new JSONObject().put("response", ids);
            }
            case "wall.post":
                sent.put(new JSONObject().put("method", name).put("from", me).put("owner_id", r.p("owner_id"))
                        .put("message", r.p("message", "")).put("attachments", r.p("attachments", "")));
                return new JSONObject().put("response", new JSONObject().put("post_id", sent.length()));
            case "photos.getById": {
                JSONArray found = new JSONArray();
                for (String id : r.p("photos", "").split(",")) {
                    Long media = photos.get(id.replaceFirst("^photo", ""));
                    if (media != null) {
                        String url = Store.MEDIA_BASE + media;
                        found.put(new JSONObject().put("id", id).put("src", url).put("src_xxbig", url));
                    }
                }
                return new JSONObject().put("response", found);
            }
            default:
                return null;
        }
    }

    private static JSONObject vkError(int code, String message) {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }
}
