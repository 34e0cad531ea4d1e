package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update server at update.u3u2.example (string rrgdev_check_url): /rrgdev/version
 * answers the version it was given as JSON latestVersionInfo (none when the version is null), and
 * /update.apk serves the package with Content-Length and byte ranges. The host's part:
 * setFailRanges(true) makes each ranged request fail, as a connection lost mid-download,
 * setIgnoreRanges(true) answers every request with the whole package, setChunked(true) sends the
 * package (not its HEAD) with no Content-Length, and setBytesPerSecond slows the package down to a
 * mobile network's speed.
 */
public class UpdateServer implements HttpHandler {
    public static final String HOST = "update.u3u2.example";
    public static final String PACKAGE_URL = "http://" + HOST + "/update.apk";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final String versionCode;
    private final byte[] apk;
    private volatile boolean failRanges;
    private volatile boolean ignoreRanges;
    private volatile boolean chunked;
    private volatile int bytesPerSecond;
    private int packageRequests;

    public UpdateServer(String versionCode, byte[] apk) {
        this.versionCode = versionCode;
        this.apk = apk;
    }

    public static UpdateServer start(String versionCode, byte[] apk) throws IOException {
        UpdateServer server = new UpdateServer(versionCode, apk);
        HostServer.register(HOST, server);
        return server;
    }

    public void setFailRanges(boolean failRanges) {
        this.failRanges = failRanges;
    }

    public void setIgnoreRanges(boolean ignoreRanges) {
        this.ignoreRanges = ignoreRanges;
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    public void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /** How many GET requests the package got. */
    public synchronized int getPackageRequests() {
        return packageRequests;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/rrgdev/version")) {
            String json = versionCode == null ? "{}"
                    : "{\"latestVersionInfo\":{\"versionName\":\"" + versionCode + ".0\",\"versionCode\":\""
                    + versionCode + "\",\"downloadUrl\":\"" + PACKAGE_URL + "\"}}";
            HostServer.reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/update.apk") && apk != null) {
            int from = 0;
            int to = apk.length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null || ignoreRanges ? null : RANGE.matcher(range);
            if (exchange.getRequestMethod().equals("GET")) {
                synchronized (this) {
                    packageRequests++;
                }
            }
            if (m != null && failRanges) {
                HostServer.reply(exchange, 500, new byte[0]);
                return;
            }
            if (m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                if (m.group(2).length() > 0) {
                    to = Math.min(to, Integer.parseInt(m.group(2)));
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (head || !chunked) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            }
            exchange.sendResponseHeaders(status, head ? -1 : chunked ? 0 : to - from + 1);
            if (!head) {
                int slice = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 20) : apk.length;
                for (int at = from; at <= to; at += slice) {
                    exchange.getResponseBody().write(apk, at, Math.min(slice, to - at + 1));
                    if (bytesPerSecond > 0) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        } else {
            HostServer.reply(exchange, 404, new byte[0]);
        }
    }
}
