// Stand-in for the company's web service, which is not available: the acceptance upload
// (multipart/form-data, POST /android/2.0/AddYs.ashx), parsed by a small binary-safe splitter.
package clglserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

    /** Text parts are URL-decoded into fields; file parts file0, file1 go to the record as photos. */
    static String addYs(Api api, String contentType, byte[] b) throws Exception {
        if (contentType == null || !contentType.contains("boundary=")) return "0";
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] hdrEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        int s = indexOf(b, first, 0);
        if (s >= 0) s += first.length;
        while (s >= 0) {
            if (s + 1 < b.length && b[s] == '-' && b[s + 1] == '-') break;
            int h = indexOf(b, hdrEnd, s);
            if (h < 0) break;
            int e = indexOf(b, next, h + 4);
            if (e < 0) break;
            String head = new String(b, s, h - s, StandardCharsets.UTF_8);
            Matcher n = NAME.matcher(head), f = FILE.matcher(head);
            if (n.find()) {
                byte[] data = Arrays.copyOfRange(b, h + 4, e);
                if (f.find()) {
                    files.put(n.group(1), data);
                    fileNames.put(n.group(1), f.group(1));
                } else {
                    fields.put(n.group(1), URLDecoder.decode(new String(data, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                }
            }
            s = e + next.length;
        }
        List<byte[]> photos = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int k = 0; files.containsKey("file" + k); k++) {
            photos.add(files.get("file" + k));
            names.add(fileNames.get("file" + k));
        }
        return api.addYs(fields, photos, names);
    }

    static boolean startsWith(byte[] b, int at, byte[] p) {
        if (at + p.length > b.length) return false;
        for (int k = 0; k < p.length; k++) if (b[at + k] != p[k]) return false;
        return true;
    }

    static int indexOf(byte[] b, byte[] p, int from) {
        for (int i = Math.max(0, from); i + p.length <= b.length; i++) if (startsWith(b, i, p)) return i;
        return -1;
    }
}
