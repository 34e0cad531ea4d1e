package stubs;

import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the speech server at speech.evrovan.com/index.cgi. It recognises no words: it
 * decodes each uploaded packet with the Speex coder named by its "f" parameter and answers, in the
 * JSON form that ResultParser reads, what it heard: each packet its number, length and level, the
 * last packet (negative sequence_no) the count, length and level of all the packets of that
 * recognition. Near silence gets no match (amount 0). The host's part: setStatus makes
 * it answer that HTTP status instead, setDelay makes it answer late.
 */
public class SpeechServer implements HttpHandler {
    public static final String HOST = "speech.evrovan.com";
    private static final int SILENCE_LEVEL = 100;

    private final Map<String, double[]> sessions = new HashMap<String, double[]>();
    private volatile int status = 200;
    private volatile long delayMs;
    private int cancels;

    public static SpeechServer start() throws IOException {
        SpeechServer server = new SpeechServer();
        HostServer.register(HOST, server);
        return server;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDelay(long delayMs) {
        this.delayMs = delayMs;
    }

    public synchronized int getCancels() {
        return cancels;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        byte[] body = HostServer.readBody(exchange);
        if ("1".equals(query.get("cancel"))) {
            synchronized (this) {
                cancels++;
            }
            HostServer.reply(exchange, 200, new byte[0]);
            return;
        }
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            return;
        }
        if (status != 200) {
            HostServer.reply(exchange, status, new byte[0]);
            return;
        }
        String prefix = "voice_content=";
        byte[] voice = new byte[body.length - prefix.length()];
        System.arraycopy(body, prefix.length(), voice, 0, voice.length);

        boolean narrowband = "0".equals(query.get("f"));
        int rate = narrowband ? 8000 : 16000;
        SpeexIMEInterface speex = new SpeexIMEInterface();
        byte[] state = new byte[64];
        speex.open(SpeexIMEInterface.DEFAULT_SPEECH_REC_QUALITY, SpeexIMEInterface.DEFAULT_SPEECH_REC_MODE,
                SpeexIMEInterface.DEFAULT_MULTIMEDIA_QUALITY, SpeexIMEInterface.DEFAULT_MULTIMEDIA_MODE, state);
        short[] samples = new short[voice.length * 320];
        int count = speex.decodeToRaw(voice, samples, narrowband, state);
        speex.close(state);
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        int level = count == 0 ? 0 : (int) Math.sqrt(sum / count);

        int sequenceNo = Integer.parseInt(query.get("sequence_no"));
        String key = query.get("imei_no") + "/" + query.get("start_time");
        double[] total;
        synchronized (sessions) {
            total = sessions.get(key);
            if (total == null) {
                total = new double[3];
                sessions.put(key, total);
            }
            total[0]++;
            total[1] += count;
            total[2] += sum;
        }
        String text;
        if (sequenceNo > 0) {
            text = String.format(Locale.ROOT, "packet %d: %d ms", sequenceNo, count * 1000 / rate);
        } else {
            text = String.format(Locale.ROOT, "%d packets: %d ms", (int) total[0], (int) total[1] * 1000 / rate);
            level = total[1] == 0 ? 0 : (int) Math.sqrt(total[2] / total[1]);
        }
        String json = level < SILENCE_LEVEL ? "{\"status\":1,\"message\":\"no match\",\"amount\":0}"
                : "{\"status\":2,\"message\":\"ok\",\"amount\":1,\"content\":[{\"num\":2,\"res\":[\"" + text
                + "\",\"level " + level + "\"],\"con\":[0.9,0.1]}]}";
        HostServer.reply(exchange, 200, json.getBytes(Charset.forName("GBK")));
    }
}
