/*
 * Part of the stand-in for the app's backend server (stubs/server): conversations.
 */
package stub;

import java.util.ArrayList;
import java.util.List;

final class Chats {
    private final Store s;
    private final Realtime rt;

    Chats(Store store, Realtime realtime) {
        this.s = store;
        this.rt = realtime;
    }

    /** True when the event is a chat event and was handled. */
    boolean handle(Realtime.Session session, Store.User me, String event, Object data) {
        return false;
    }

    /** The ids of the people in a conversation. */
    List<Long> membersOf(Store.User me, String chatId) {
        List<Long> ids = new ArrayList<>();
        if (chatId.equals("class")) {
            for (Store.User u : s.members(me.klassId)) ids.add(u.id);
        }
        return ids;
    }
}
