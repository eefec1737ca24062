/*
 * Part of the stand-in for the app's backend server (stubs/server), which can't be had: the HTTP
 * side. A request's query, form, multipart and JSON bodies are read into one Req; every answer
 * is HTTP 200 with a JSON object, as the app expects.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Http {

    /** An uploaded file. */
    static final class Upload {
        final String name;
        final String contentType;
        final byte[] bytes;

        Upload(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** One request: method (with _method applied), path, parameters, files, JSON body. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        JSONObject json;

        String p(String name) {
            return params.get(name);
        }

        String p(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        long l(String name, long def) {
            try {
                return Long.parseLong(params.get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        /** The path's parts after /api/, e.g. /api/klass/5/mates gives [klass, 5, mates]. */
        String[] parts() {
            String p = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            return p.isEmpty() ? new String[0] : p.split("/");
        }
    }

    private Http() {
    }

    static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath();
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            type = "";
        }
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type, r);
        } else if (type.startsWith("application/json")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                r.json = new JSONObject(text);
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        String override = r.params.get("_method");
        if (override != null) {
            r.method = override.toUpperCase();
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String type, Req r) {
        String boundary = null;
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headersEnd + 4);
            if (next < 0) {
                break;
            }
            int dataEnd = next - 2;
            byte[] data = new byte[Math.max(0, dataEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            String name = null, filename = null, ctype = "application/octet-stream";
            for (String h : headers.split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition")) {
                    name = attr(h, "name");
                    filename = attr(h, "filename");
                } else if (lower.startsWith("content-type")) {
                    ctype = h.substring(h.indexOf(':') + 1).trim();
                }
            }
            if (name != null) {
                if (filename != null) {
                    r.files.put(name, new Upload(filename, ctype, data));
                } else {
                    r.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String header, String name) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(name + "=")) {
                return piece.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void json(HttpExchange ex, JSONObject obj) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", obj.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ answers

    static JSONObject data(Object data) {
        return new JSONObject().put("data", data == null ? JSONObject.NULL : data);
    }

    static JSONObject ok() {
        return new JSONObject().put("result", true);
    }

    /** {"errors":{field:[message]}}, the failure the app reads. */
    static JSONObject error(String field, String message) {
        return new JSONObject().put("errors", new JSONObject().put(field, new JSONArray().put(message)));
    }
}
