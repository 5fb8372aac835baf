package com.norromex.tongtu;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Shared helpers for the tests: the app's settings and the stand-in backend. */
public class TestEnv {
    static final String API = "https://backend.example/tongtu";

    /**
     * Waits for the stand-in, and resets what a test leaves in the app's static singletons:
     * InfoSync's observers, AppManager's lesson pages, the Player and the microphone.
     */
    static class Reset extends ExternalResource {
        @Override
        protected void before() throws Throwable {
            awaitBackend();
            InfoSync.getInstance().deleteObservers();
        }

        @Override
        protected void after() {
            InfoSync.getInstance().deleteObservers();
            AppManager.getAppManager().finishAllActivity();
            Player.getInstance().stop();
            ShadowAudioRecord.clearSource();
        }
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
    }

    /** Waits for the stand-in that the build starts to take connections. */
    static void awaitBackend() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main Looper until the condition holds, for 20 s at the most. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(condition, 20_000);
    }

    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** A microphone that hears a steady tone in real time. */
    static void hearTone(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (amplitude * Math.sin(i * 2 * Math.PI * 440 / 16000));
                }
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** A microphone whose every read fails, so nothing is recorded. */
    static void hearNothing() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return -3;
            }
        });
    }

    /** Reads a private field, for waits on state that the screen does not show yet. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static JSONObject post(String type, JSONObject data) throws Exception {
        return new JSONObject(UrlHttps.post(API, new JSONObject().put("type", type).put("data", data)));
    }

    /** Registers the phone with the stand-in and stores the login as LogIn does; returns user_id. */
    static String login(String phone) throws Exception {
        JSONObject reply = post("phone_register", new JSONObject().put("phone_number", phone).put("about", "test"));
        String userId = reply.getString("user_id");
        settings().edit().putString("user_id", userId).putString("phone_number", phone)
                .putString("user_prefer", "1_").commit();
        return userId;
    }
}
