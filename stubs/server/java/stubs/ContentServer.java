/*
 * Replacement for the gallery content server that the app reads through TateService, which can't
 * be had here: a small HTTP server on a loopback port answering every path under
 * production-v3/ from the data files in stubs/server/data/content, and serving the images and
 * audio of stubs/server/data/files. Dates in the data are written relative to the day they are
 * served: {{day:N}} is the date N days from today, {{at:N:HH:mm}} that day at that time, and
 * {{later:P}} a time today, P percent of the way from now to midnight.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer extends StubServer {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(day|at|later):(-?\\d+)(?::(\\d\\d):(\\d\\d))?\\}\\}");

    private final File data = new File(ROOT, "content");

    public String contentUrl() {
        return baseUrl() + "/production-v3/";
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        if (path.startsWith("production-v3/")) {
            sendFile(exchange, new File(data, path.substring("production-v3/".length())));
        } else if (path.startsWith("files/")) {
            sendFile(exchange, new File(ROOT, path));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    @Override
    protected String read(File file) throws IOException {
        Matcher matcher = PLACEHOLDER.matcher(super.read(file));
        StringBuffer result = new StringBuffer();
        Calendar now = Calendar.getInstance();
        while (matcher.find()) {
            Calendar time = Calendar.getInstance();
            int n = Integer.parseInt(matcher.group(2));
            String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
            if (matcher.group(1).equals("later")) {
                Calendar midnight = Calendar.getInstance();
                midnight.set(Calendar.HOUR_OF_DAY, 23);
                midnight.set(Calendar.MINUTE, 59);
                time.setTimeInMillis(now.getTimeInMillis() + (midnight.getTimeInMillis() - now.getTimeInMillis()) * n / 100);
            } else {
                time.add(Calendar.DAY_OF_MONTH, n);
                if (matcher.group(1).equals("day")) {
                    pattern = "yyyy-MM-dd";
                } else {
                    time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(3)));
                    time.set(Calendar.MINUTE, Integer.parseInt(matcher.group(4)));
                    time.set(Calendar.SECOND, 0);
                }
            }
            matcher.appendReplacement(result, new SimpleDateFormat(pattern, Locale.ENGLISH).format(time.getTime()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
