/*
 * Part of the stand-in for the app's backend server (stubs/server): the games' server.
 */
package stub;

final class Games {
    private final Store s;
    private final Realtime rt;

    Games(Store store, Realtime realtime) {
        this.s = store;
        this.rt = realtime;
    }

    void onSignIn(Realtime.Session session, Store.User u) {
    }

    void handle(Realtime.Session session, Store.User me, String event, Object data) {
    }
}
