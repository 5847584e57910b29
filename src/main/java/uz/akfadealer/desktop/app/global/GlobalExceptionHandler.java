/*
 * Reports uncaught exceptions to an HTTP endpoint. uncaughtException prints the message, then
 * reads the dealer name and terminal code from AppManager on the JavaFX thread and passes them to
 * sendErrorToApi. That method builds a JSON map on a pool thread and POSTs it with Basic auth,
 * taking the URL and credentials from Launch.properties. Each failure along the way is printed to
 * stderr and never rethrown.
 */
package uz.akfadealer.desktop.app.global;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

import uz.akfadealer.common.util.constants.Project;
import uz.akfadealer.desktop.app.AppManager;
import uz.akfadealer.desktop.app.Launch;
import uz.akfadealer.desktop.common.util.Note;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler{

    /**
     * Both methods share this static cached pool; it starts threads on demand and reuses idle
     * ones.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        System.err.println("Global Exception Caught: " + e.getMessage());
        // The AppManager lookups run on the FX application thread. If the dealer or terminal is
        // null, the resulting exception is caught below and no report is sent.
        Platform.runLater(()-> {
            try {
                String dealerName = AppManager.getInstance().getDealer().getName();
                String terminalCode = AppManager.getInstance().getTerminal().getCode();

                // sendErrorToApi submits its own task, so each report passes through the pool
                // twice, and the outer task returns almost at once.
                executorService.submit(() -> sendErrorToApi(e, dealerName, terminalCode));
            } catch (Exception ex) {
                System.err.println("Failed to fetch dealer or terminal info: " + ex.getMessage());
            }
        });
    }

    /**
     * Public and static, so other code can report a caught exception directly. A null dealerName
     * or terminalCode is placed in the map as a null value.
     */
    public static void sendErrorToApi(Throwable e, String dealerName, String terminalCode) {
        executorService.submit(()-> {
            try {
                Map<String, Object> errorLog = new HashMap<>();
                // The path comes from getErrorPath: the first frame in a uz.akfadealer class, not
                // necessarily the top frame.
                errorLog.put("path", getErrorPath(e));
                errorLog.put( "dealer", dealerName);
                errorLog.put( "terminal", terminalCode);
                errorLog.put( "project", Project.AKFADEALER_DESKTOP);
                errorLog.put( "app", "DESKTOP");
                errorLog.put( "exception", e.getClass().getSimpleName());
                errorLog.put( "errorMessage", e.getMessage());
                errorLog.put("stackTrace", getStackTraceAsString(e));

                URL url = new URL(Launch.properties.getStr("test-exception-bot-url"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Two-second connect and read timeouts stop an unreachable server from tying up a
                // pool thread for long.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                String username = Launch.properties.getStr("bot-username");
                String password = Launch.properties.getStr("bot-password");
                String auth = username + ":" + password;
                // Basic auth encodes "username:password" in UTF-8 and then Base64, so the
                // credentials u and p give the header value "Basic dTpw".
                String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
                conn.setRequestProperty("Authorization", "Basic " + encodedAuth);
                conn.setDoOutput(true);

                ObjectMapper objectMapper = new ObjectMapper();
                String jsonPayload = objectMapper.writeValueAsString(errorLog);
                // A failed body write shows a notice to the user and execution continues. Any
                // exception from getResponseCode then lands in the outer catch.
                try {
                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }
                } catch (IOException ex) {
                    Note.info("Нет соединения с сервером.");
                }

                // Reading the response code makes the connection complete the exchange and return
                // the HTTP status.
                int responseCode = conn.getResponseCode();
                System.out.println("Error sent to API, response: " + responseCode);

            } catch (Exception ex) {
                System.err.println("Failed to send error log: " + ex.getMessage());
            }
        });
    }

    /**
     * Returns the top frame, or "Unknown location" when the stack trace is empty.
     */
    private static String getErrorLocation(Throwable e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace.length > 0) {
            return stackTrace[0].toString();
        }
        return "Unknown location";
    }

    private static String getErrorPath(Throwable e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().contains("uz.akfadealer")) {
                return element.getClassName() + ":" + element.getLineNumber();
            }
        }
        return "Unknown location";
    }

    /**
     * Covers only this throwable's own frames, each followed by a newline, not its cause chain; an
     * empty trace gives "".
     */
    private static String getStackTraceAsString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element.toString()).append("\n");
        }
        return sb.toString();
    }

}
