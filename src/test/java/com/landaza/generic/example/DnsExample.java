package com.landaza.generic.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host app's part: looks up each key of -Dkeys twice, before and after the DNS refresh, and prints what it got. */
@RunWith(RobolectricTestRunner.class)
public class DnsExample {

    /** What the callback got for the key, with "(refresh)" where the call returned and the background refresh began. */
    public static List<String> find(String key) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        ExecutorService background = Executors.newSingleThreadExecutor();
        // The background refresh runs on an executor this method owns, so it can wait for the
        // refresh to end.
        ShadowPausedAsyncTask.overrideExecutor(background);
        DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add("error " + code + ": " + message);
            }
        });
        // Answers before this mark came during the call; those after it came from the refresh.
        answers.add("(refresh)");
        background.shutdown();
        // Shutdown first lets the queued refresh finish; this then waits for it, up to 60 seconds.
        background.awaitTermination(60, TimeUnit.SECONDS);
        // Runs what is queued on the paused main looper before the answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void run() throws InterruptedException {
        for (String pass : new String[] {"first", "second"}) {
            // Without -Dkeys, only DnsManager.SERVER_URL is looked up.
            for (String key : System.getProperty("keys", DnsManager.SERVER_URL).split(",")) {
                System.out.println(pass + " call, " + key + ": " + find(key));
            }
        }
    }
}
