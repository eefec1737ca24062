/*
 * Part of the stand-in for the app's backend server (stubs/server): the answer-book library.
 */
package stub;

import org.json.JSONObject;

final class LibraryApi {
    private LibraryApi() {
    }

    /** A stored file with its place in the library when it is a solution. */
    static JSONObject mediaWithPath(Store s, Store.Media m, Store.User viewer) {
        return s.mediaJson(m, viewer);
    }
}
