// Stand-in for Chaquopy's Python, whose runtime needs Android's own Python and cannot run here.
// It runs the app's modules in one child process of python3 (bridge.py beside this file) with
// src/main/python on its path, so module state lasts from call to call. Calls from different
// threads run at the same time, each waiting for its own answer.
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {
    /** What Chaquopy starts on; AndroidPlatform is the one the app uses. */
    public static class Platform {}

    private static Python instance;

    private final Writer out;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();

    private Python() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/com/chaquo/python/bridge.py")
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("PYTHONPATH", "src/main/python");
        Process process = pb.start();
        out = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject answer = new JSONObject(line);
                    pending.remove(answer.getInt("id")).complete(answer);
                }
            } catch (Exception ignored) {
            }
            pending.values().forEach(f -> f.completeExceptionally(new IllegalStateException("python3 exited")));
        }, "python-bridge");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        try {
            instance = new Python();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run python3", e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** Imports the module; an import error throws here. */
    public PyObject getModule(String name) {
        return call("module", name, null);
    }

    /** Asks the child for the module named by target, or calls attr of the object that it holds. */
    PyObject call(String key, Object target, String attr, Object... args) {
        int id = ids.incrementAndGet();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        pending.put(id, answer);
        try {
            String request = new JSONObject().put("id", id).put(key, target).put("attr", attr)
                    .put("args", new JSONArray(Arrays.asList(args))).toString();
            synchronized (out) {
                out.write(request + "\n");
                out.flush();
            }
            JSONObject a = answer.get();
            if (a.has("error")) throw new PyException(a.getString("error"));
            return a.has("obj") ? new PyObject(a.getInt("obj"), a.getBoolean("bool"), a.getString("str")) : null;
        } catch (IOException | InterruptedException | ExecutionException | JSONException e) {
            pending.remove(id);
            throw new IllegalStateException("python3 bridge failed", e);
        }
    }
}
