package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for the error-log receiver at voice-upload.example/index.cgi?cmd=na_err: it keeps what
 * it is sent and answers 200.
 */
public class ErrorLogReceiver implements HttpHandler {
    public static final String HOST = "voice-upload.example";

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static ErrorLogReceiver start() throws IOException {
        ErrorLogReceiver receiver = new ErrorLogReceiver();
        HostServer.register(HOST, receiver);
        return receiver;
    }

    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        boolean errorLog = "cmd=na_err".equals(exchange.getRequestURI().getRawQuery());
        byte[] body = HostServer.readBody(exchange);
        if (errorLog) {
            synchronized (this) {
                received.write(body);
            }
        }
        HostServer.reply(exchange, errorLog ? 200 : 404, new byte[0]);
    }
}
