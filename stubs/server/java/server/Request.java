// Stand-in for the app's backend: one parsed request (GET query, form body or the app's multipart body).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads one HTTP exchange into a map from names to values plus uploaded files. read keeps the host
 * without its port, in lower case, and parses the query string. It then parses the body as
 * multipart/form-data, putting file parts in files and fileNames and other parts in params, or
 * else as a URL-encoded form. Repeated names keep every value in order: str returns the first, and
 * integer, bool, list and object reread params with fallbacks. Invalid percent escapes stay as raw
 * text, and a multipart part without headers throws IllegalArgumentException.
 */
final class Request {
    final String method;
    final String host;
    /** Decoded path, e.g. "/users/5f0a...". */
    final String path;
    final String rawQuery;
    final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    final Map<String, String> fileNames = new LinkedHashMap<String, String>();

    private Request(String method, String host, String path, String rawQuery) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.rawQuery = rawQuery;
    }

    static Request read(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        if (host == null) {
            host = "";
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
        Request request = new Request(exchange.getRequestMethod().toUpperCase(Locale.ROOT), host.toLowerCase(Locale.ROOT), path, uri.getRawQuery());
        if (uri.getRawQuery() != null) {
            request.parseForm(uri.getRawQuery());
        }
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length != 0) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                request.parseMultipart(body, boundaryOf(type));
            } else {
                request.parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }
        return request;
    }

    // Reading ======================================================================================

    String str(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    String str(String name, String fallback) {
        String value = str(name);
        return value == null || value.length() == 0 ? fallback : value;
    }

    int integer(String name, int fallback) {
        String value = str(name);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean bool(String name, boolean fallback) {
        String value = str(name);
        if (value == null || value.length() == 0) {
            return fallback;
        }
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
    }

    /** Values sent as name[]=v. */
    List<String> list(String name) {
        List<String> values = params.get(name + "[]");
        return values == null ? new ArrayList<String>() : values;
    }

    /** Entries sent as name[key]=v, by key. */
    Map<String, String> object(String name) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String prefix = name + "[";
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix) && key.endsWith("]") && key.length() > prefix.length() + 1 && !entry.getValue().isEmpty()) {
                map.put(key.substring(prefix.length(), key.length() - 1), entry.getValue().get(0));
            }
        }
        return map;
    }

    byte[] file(String name) {
        return files.get(name);
    }

    // Parsing ======================================================================================

    private void add(String name, String value) {
        List<String> values = params.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            params.put(name, values);
        }
        values.add(value);
    }

    /** "&a=1&b=2": the app's strings start with '&'; empty pieces are skipped. */
    private void parseForm(String text) {
        for (String piece : text.split("&")) {
            if (piece.length() == 0) {
                continue;
            }
            int eq = piece.indexOf('=');
            String name = eq < 0 ? piece : piece.substring(0, eq);
            String value = eq < 0 ? "" : piece.substring(eq + 1);
            add(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String boundary = piece.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                return boundary;
            }
        }
        return "";
    }

    /**
     * Splits the body at every "--boundary". Each part opens with its own delimiter line, so what
     * comes before the first one is skipped and every later piece must be a part with headers; a
     * piece without them (two delimiter lines in a row) makes the body malformed. A piece starting
     * with "--" is the end.
     */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<int[]> pieces = new ArrayList<int[]>();
        int start = 0;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            pieces.add(new int[] {start, at});
            start = at + delimiter.length;
            at = indexOf(body, delimiter, start);
        }
        pieces.add(new int[] {start, body.length});
        for (int[] piece : pieces.subList(1, pieces.size())) {
            int from = piece[0];
            int to = piece[1];
            if (to - from >= 2 && body[from] == '-' && body[from + 1] == '-') {
                break;
            }
            while (from < to && (body[from] == '\r' || body[from] == '\n')) {
                from++;
            }
            int headerEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, from);
            if (from >= to || headerEnd < 0 || headerEnd >= to) {
                throw new IllegalArgumentException("Malformed multipart body: a part without headers");
            }
            String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = to;
            if (contentEnd - 2 >= contentStart && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            }
            String name = headerValue(headers, "name");
            if (name == null) {
                continue;
            }
            String fileName = headerValue(headers, "filename");
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            if (fileName != null) {
                files.put(name, content);
                fileNames.put(name, fileName);
            } else {
                add(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerValue(String headers, String attribute) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                continue;
            }
            for (String piece : line.substring(line.indexOf(':') + 1).split(";")) {
                piece = piece.trim();
                if (piece.startsWith(attribute + "=")) {
                    String value = piece.substring(attribute.length() + 1);
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
