/*
 * Stand-in for the Shizuku API (rikka.shizuku.Shizuku), its server and the device shell that the
 * server runs commands in: the real client needs the Shizuku server over binder, which cannot run
 * here. Only the members that the app calls. The server runs unless the system property
 * shizuku.stopped is true; the user allows each permission request; the shell knows only
 * "svc data enable|disable", which it applies to the device's mobile data (none here).
 */
package rikka.shizuku;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Shizuku {
    public interface OnRequestPermissionResultListener {
        void onRequestPermissionResult(int requestCode, int grantResult);
    }

    private static final List<OnRequestPermissionResultListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean granted = false;

    public static void addRequestPermissionResultListener(OnRequestPermissionResultListener listener) {
        listeners.add(listener);
    }

    public static boolean removeRequestPermissionResultListener(OnRequestPermissionResultListener listener) {
        return listeners.remove(listener);
    }

    public static boolean pingBinder() {
        return !Boolean.getBoolean("shizuku.stopped");
    }

    public static int checkSelfPermission() {
        return granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    /** The user allows it; the answer reaches the listeners later, on the main looper. */
    public static void requestPermission(int requestCode) {
        granted = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnRequestPermissionResultListener listener : listeners) {
                listener.onRequestPermissionResult(requestCode, PackageManager.PERMISSION_GRANTED);
            }
        });
    }

    /** Runs cmd in the device's shell, as the shell user. */
    public static Process newProcess(String[] cmd, String[] env, String dir) {
        if (!pingBinder()) throw new IllegalStateException("binder haven't been received");
        String line = String.join(" ", cmd);
        if (line.equals("svc data enable") || line.equals("svc data disable")) {
            return new ShellProcess(0, "");
        }
        return new ShellProcess(1, "/system/bin/sh: " + Arrays.asList(cmd) + ": not found\n");
    }

    private static final class ShellProcess extends Process {
        private final int exitCode;
        private final byte[] errorText;

        ShellProcess(int exitCode, String errorText) {
            this.exitCode = exitCode;
            this.errorText = errorText.getBytes(StandardCharsets.UTF_8);
        }

        @Override public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
        @Override public InputStream getInputStream() { return InputStream.nullInputStream(); }
        @Override public InputStream getErrorStream() { return new ByteArrayInputStream(errorText); }
        @Override public int waitFor() { return exitCode; }
        @Override public int exitValue() { return exitCode; }
        @Override public void destroy() { }
    }
}
