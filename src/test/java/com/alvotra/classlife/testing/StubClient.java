/*
 * Calls the test server at app.example over HttpURLConnection: get and post go through call, which
 * sends an optional url-encoded form and parses the whole response body as one JSON object, while
 * multipart posts a tiny fixed JPEG as a file field. The account and class helpers build on these,
 * passing the token that newUser gets back into the query string of each later request. An answer
 * with an error status makes getInputStream throw, so a failing server call surfaces in the test
 * as an IOException.
 */
package com.alvotra.classlife.testing;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Calls the stand-in server directly, to prepare what a test starts from and to read its state. */
public final class StubClient {
    private StubClient() {
    }

    public static JSONObject get(String pathAndQuery) throws Exception {
        return call("GET", pathAndQuery, null);
    }

    /** params: name, value, name, value... sent as a form. */
    public static JSONObject post(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs are read two at a time and an odd trailing name is dropped, so post(path, "a",
        // "1", "b") sends only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return call("POST", path, body.toString());
    }

    private static JSONObject call(String method, String pathAndQuery, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://app.example" + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        // Only post passes a form; get passes null, so its request has no body and no content
        // type.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is read before parsing, since JSONObject needs the complete text.
            in.transferTo(out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8));
        }
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** A new account with a name; returns its token. */
    public static String newUser(String email, String password, String name) throws Exception {
        // Registration returns only the token, so the id for the rename comes from a separate me
        // call, and the update goes out as a POST carrying _method=put.
        String token = post("/api/user", "email", email, "password", password).getString("token");
        post("/api/user/" + me(token).getString("id") + "?token=" + token, "_method", "put", "displayName", name);
        return token;
    }

    public static JSONObject me(String token) throws Exception {
        return get("/api/user/me?token=" + token).getJSONObject("data");
    }

    /** A new class with the user as its elder; returns the class. */
    public static JSONObject newKlass(String token, String name, String password, int schoolId) throws Exception {
        return post("/api/klass?token=" + token, "klassName", name, "password", password, "school_id", String.valueOf(schoolId)).getJSONObject("klass");
    }

    /** Joins the user of the token to the class. */
    public static void join(String token, String klassId, String password) throws Exception {
        get("/api/klass/join/" + klassId + "?password=" + password + "&token=" + token);
    }

    /** Uploads a small picture as the user's photo (multipart, as the app sends files); returns the media. */
    public static JSONObject upload(String token) throws Exception {
        // The server answers with a data array; only its first media object is returned.
        return multipart("/api/media?token=" + token, "file").getJSONArray("data").getJSONObject(0);
    }

    /** Adds the user's own solution photo to an exercise of the answer books. */
    public static JSONObject uploadSolution(String token, int exerciseId) throws Exception {
        return multipart("/api/library/media?token=" + token + "&exercise_id=" + exerciseId + "&isPersonal=1", "media").getJSONArray("data").getJSONObject(0);
    }

    public static JSONObject multipart(String pathAndQuery, String field) throws Exception {
        // A random boundary keeps the separator from appearing inside the body.
        String boundary = "b" + UUID.randomUUID();
        HttpURLConnection c = (HttpURLConnection) new URL("http://app.example" + pathAndQuery).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"photo.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // These four bytes are only a JPEG start marker and end marker, enough to be sent as
            // an image file.
            os.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            // The closing boundary carries two extra trailing dashes, as multipart requires.
            os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8));
        }
    }
}
