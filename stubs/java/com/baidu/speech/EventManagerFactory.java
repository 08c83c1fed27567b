// Stands in for the Baidu speech SDK's EventManagerFactory. Speech recognition can't be had
// here: the recogniser takes what was heard from the setting "heard" in the shared preferences
// file "baidu_speech". On "asr.start" it answers on the main thread like the SDK: "asr.partial"
// with result_type final_result and best_result, then "asr.finish" with error 0; when nothing was
// heard, only "asr.finish" with the SDK's error 7 ("No recognition result match"). "asr.cancel"
// drops answers not yet delivered; "asr.stop" lets them arrive.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {
    public static final String SETTINGS = "baidu_speech";
    public static final String HEARD = "heard";

    public static EventManager create(Context context, String name) {
        return new Recogniser(context.getApplicationContext());
    }

    private static class Recogniser implements EventManager {
        private final Context context;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

        Recogniser(Context context) {
            this.context = context;
        }

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if ("asr.cancel".equals(name)) {
                main.removeCallbacksAndMessages(null);
            } else if ("asr.start".equals(name)) {
                String heard = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(HEARD, "");
                try {
                    JSONObject origin = new JSONObject().put("err_no", heard.isEmpty() ? 7 : 0)
                            .put("result", new JSONObject().put("word", new JSONArray().put(heard)));
                    if (!heard.isEmpty()) {
                        deliver("asr.partial", new JSONObject().put("results_recognition", new JSONArray().put(heard))
                                .put("result_type", "final_result").put("best_result", heard)
                                .put("origin_result", origin).put("error", 0));
                        deliver("asr.finish", new JSONObject().put("error", 0).put("sub_error", 0)
                                .put("desc", "Speech Recognize success.").put("origin_result", origin));
                    } else {
                        deliver("asr.finish", new JSONObject().put("error", 7).put("sub_error", 7001)
                                .put("desc", "No recognition result match").put("origin_result", origin));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private void deliver(String name, JSONObject params) {
            String json = params.toString();
            main.post(() -> {
                for (EventListener listener : listeners) {
                    listener.onEvent(name, json, null, 0, 0);
                }
            });
        }
    }
}
