// The example host: it does the UP host's part and no more, in Robolectric (the Android host).
// Start the game server stand-in first; the README gives both commands.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.callback_interface;
import com.eq4096.up.core.service;
import com.eq4096.up.q360.Q360Plugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The callback hands each reply to this queue, so the request loop below can wait for one
        // reply at a time.
        final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        callback_interface print = new callback_interface() {
            @Override
            public void callback_fun(Object result, int success) {
                System.out.println("reply:   " + result);
                replies.add(result);
            }
        };
        // The host fields are set before the plug-in is built, as the test's host() also does;
        // with UP.client set to print, replies no caller waits for land in the same queue.
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
        UP.client = print;
        // Both paths come from system properties and otherwise default to the example folder,
        // relative to the working directory.
        String config = System.getProperty("example.config", "example/config.json");
        JSONObject entries = new JSONObject(new String(Files.readAllBytes(Paths.get(config)), "UTF-8"));
        // Every top-level key of the config file goes into service.config with its JSON type kept,
        // replacing an entry of the same name.
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            service.config.put(key, entries.get(key));
        }
        Q360Plugin plugin = new Q360Plugin();
        shadowOf(Looper.getMainLooper()).idle();
        plugin.onResume("", null);
        String requests = System.getProperty("example.requests", "example/requests.txt");
        for (String line : Files.readAllLines(Paths.get(requests))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("request: " + line);
            plugin.exec(line, print);
            Object reply = null;
            // 100 rounds of idle plus a 50 ms poll make the 5 s limit; a reply that comes later
            // stays queued and is taken for the next request.
            for (int i = 0; i < 100 && reply == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                reply = replies.poll(50, TimeUnit.MILLISECONDS);
            }
            if (reply == null) {
                System.out.println("no reply in 5 s");
            }
        }
        plugin.onDestroy("", null);
    }
}
