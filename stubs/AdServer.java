/*
 * Stand-in for the ad server of the ad loader (ContentLoader, MainScreen, ProfileForm,
 * NetworkRequestThread). Not the real service: a small HTTP proxy on this machine that answers
 * the loader's requests for http://portal.example/ (pa, pr, t, ir), keeps the profile it
 * receives in memory and prints what it receives.
 *
 * Start: java stubs/AdServer.java [port] [text|pages|update]
 * The MIDlet's JVM reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
import java.io.*;
import java.net.*;
import java.util.*;

public class AdServer {
    // Request and answer encoding of the loader's protocol (ContentLoader.requestData).
    static final String ALPHABET = "1234567890abcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc\u00dfABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dc .,-!?{}[]&%$\u00a7()/=_:;#*+~'\u20ac@<>|^\u00b0\r\n\t\"";
    static final String KEY = "KEY_PLACEHOLDER";
    static String bytes256;

    static String shift(String text, boolean add) {
        int n = ALPHABET.length();
        StringBuilder out = new StringBuilder();
        int k = 0;
        for (int i = 0; i < text.length(); i++) {
            int idx = ALPHABET.indexOf(text.charAt(i));
            if (idx < 0) continue;
            if (k == KEY.length()) k = 0;
            int key = Math.max(0, ALPHABET.indexOf(KEY.charAt(k++)));
            out.append(ALPHABET.charAt(add ? (idx + key) % n : (idx - key + n) % n));
        }
        return out.toString();
    }

    // Rewrites the digits of input from one alphabet base into another.
    static String convert(String input, String from, String to) {
        int[] digits = new int[input.length()];
        for (int i = 0; i < digits.length; i++) digits[i] = from.indexOf(input.charAt(i));
        int len = digits.length;
        StringBuilder out = new StringBuilder();
        int used;
        do {
            int value = 0;
            used = 0;
            for (int j = 0; j < len; j++) {
                value = value * from.length() + digits[j];
                if (value >= to.length()) {
                    digits[used++] = value / to.length();
                    value %= to.length();
                } else if (used > 0) {
                    digits[used++] = 0;
                }
            }
            len = used;
            out.insert(0, to.charAt(value));
        } while (used != 0);
        return out.toString();
    }

    static String encode(String text) {
        return convert(shift(text, true), ALPHABET, bytes256);
    }

    static String decode(String wire) {
        return shift(convert(wire, bytes256, ALPHABET), false);
    }

    static String tag(String text, String name) {
        int a = text.indexOf("<" + name + ">"), b = text.indexOf("</" + name + ">");
        return a < 0 || b < a ? null : text.substring(a + name.length() + 2, b);
    }

    static final String TEXT_AD_1 = "<g>Island Ferries</g>\n\nDaily boats to all five islands.\n<b>Book now</b>";
    static final String TEXT_AD_2 = "<g>Dike Builders</g>\n\nStrong walls for windy coasts.";
    static final String PAGES_AD = "<ia>1;0;1;Which games do you like?;Puzzle;1;Action;2</ia>"
            + "<ia>0;1;1;Thank you! Puzzles it is.</ia><ia>0;2;1;Thank you! Action it is.</ia>";
    // A type 2 page carries the web info (field 5) and leads to page 1, the update prompt.
    static final String UPDATE_AD = "<ia>2;0;1;News from the islands.;1;W42</ia>"
            + "<ia>3;1;1;A new version is ready.;Update now;1;Later;2</ia>";

    static String mode = "text";
    static int sessions = 0;
    static final Map<String, String> profile = new LinkedHashMap<String, String>();

    static String ads() {
        String marker = "<ww></ww></w>";
        if (mode.equals("pages")) return "<w>" + TEXT_AD_1 + marker + "<w>" + PAGES_AD + "</w>";
        if (mode.equals("update")) return "<w>" + UPDATE_AD + "</w>";
        return "<w>" + TEXT_AD_1 + marker + "<w>" + TEXT_AD_2 + "</w>";
    }

    static String value(String label, String dflt) {
        String v = profile.get(label);
        return v == null ? dflt : v;
    }

    static String profileForm() {
        String[] date = value("Birthday", "1990-1-1").split("-");
        return "<te>Tell us about you.</te>"
                + "<tf>Name;" + value("Name", "") + ";10;ANY;r</tf>"
                + "<tf>Age;" + value("Age", "") + ";3;NUM</tf>"
                + "<ex>Gender;female;male;" + value("Gender", "") + "</ex>"
                + "<ml>Hobbies;Sports;Music;Games;" + value("Hobbies", "").replace(';', ',') + "</ml>"
                + "<da>Birthday;" + date[0] + ";" + date[1] + ";" + date[2] + "</da>";
    }

    // Returns the plain answer for one decoded request, or null when the loader reads none.
    static String answer(String path, String req) {
        String session = tag(req, "i");
        if (path.endsWith("/pa")) {
            if (session == null && tag(req, "di") != null) session = "S" + (++sessions);
            return "<i>" + session + "</i>" + ads();
        }
        if (path.endsWith("/pr")) {
            String[] kinds = {"tf", "ex", "ml", "da"};
            boolean stored = false;
            for (String k : kinds) {
                String rest = req;
                String item;
                while ((item = tag(rest, k)) != null) {
                    int semi = item.indexOf(';');
                    if (semi < 0) profile.put(item, "");
                    else profile.put(item.substring(0, semi), item.substring(semi + 1));
                    rest = rest.substring(rest.indexOf("</" + k + ">") + k.length() + 3);
                    stored = true;
                }
            }
            if (stored) {
                System.out.println("profile stored " + profile);
                return null;
            }
            return profileForm();
        }
        if (path.endsWith("/t")) {
            System.out.println("recommendation to " + tag(req, "nr") + " from " + tag(req, "na"));
            return null;
        }
        if (path.endsWith("/ir")) {
            System.out.println("answers " + tag(req, "ia"));
            return null;
        }
        return null;
    }

    static void serve(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String line = readLine(in);
        if (line == null) return;
        // Every request gets its answer here, whatever its host or method; unlike a forwarding
        // HTTP proxy, it passes nothing on, and only the end of the request target and the decoded
        // body choose the reply.
        String path = line.split(" ")[1];
        int length = 0;
        String h;
        // Only a Content-Length header sets the body size. A body sent with chunked
        // Transfer-Encoding, which HTTP/1.1 allows, is read here as an empty body, unlike a full
        // HTTP server, which would read the chunks.
        while ((h = readLine(in)) != null && h.length() > 0) {
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        String req = decode(new String(body, "ISO-8859-1"));
        synchronized (AdServer.class) {
            System.out.println("received " + path + " " + req);
            String plain = answer(path, req);
            byte[] out = (plain == null ? "ok" : encode(plain)).getBytes("ISO-8859-1");
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            os.write(out);
            os.flush();
        }
        System.out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    public static void main(String[] args) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 256; i++) b.append((char) i);
        bytes256 = b.toString();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        if (args.length > 1) mode = args[1];
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("ad server stand-in on 127.0.0.1:" + port + " (" + mode + ")");
        System.out.flush();
        while (true) {
            final Socket s = server.accept();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        serve(s);
                    } catch (Exception e) {
                        System.out.println("error " + e);
                    } finally {
                        try { s.close(); } catch (IOException e) { }
                    }
                }
            }).start();
        }
    }
}
