/*
 * Part of the stand-in for the app's backend server (stubs/server): VK's sign-in and API, which
 * can't be had. Its accounts come from seed.json. /stub/vk/login stands for VK's sign-in page and
 * gives a token for an account; the API methods the app calls answer from the same accounts.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

final class VkApi {
    private final Store s;

    VkApi(Store store) {
        this.s = store;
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

    /** /method/NAME of VK's API, for the calls the app makes. */
    JSONObject method(String name, Http.Req r) {
        Long me = s.vkTokens.get(r.p("access_token"));
        if (me == null) {
            return new JSONObject().put("error", new JSONObject().put("error_code", 5).put("error_msg", "User authorization failed"));
        }
        return null;
    }
}
