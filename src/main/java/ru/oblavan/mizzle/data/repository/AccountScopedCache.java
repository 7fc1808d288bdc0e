/*
 * Keeps JSON strings in files under the app cache directory, one file per account and key, each
 * named by a SHA-256 digest of instance, user id and key. read and write queue their file work on
 * one shared single-thread executor, all file access holds one static lock, and read results are
 * posted to the main thread. Each file starts with its save time, so entries older than seven days
 * read as null. Writes swap files through .new and .bak copies and then trim the directory, and
 * clear bumps a generation counter so that writes queued before it are dropped.
 */
package ru.oblavan.mizzle.data.repository;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stores small JSON snapshots in account-scoped app cache files. */
public final class AccountScopedCache {
    /**
     * Receives the JSON on the main thread, or null when the entry is missing, expired, too large
     * or unreadable.
     */
    public interface ReadCallback {
        void onRead(String json);
    }

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
     */
    private static final long MAX_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * 2 MiB (2,097,152 bytes), header line included; larger files read as absent.
     */
    private static final long MAX_ENTRY_BYTES = 2L * 1024L * 1024L;
    private static final long MAX_CACHE_BYTES = 12L * 1024L * 1024L;
    private static final int MAX_ENTRY_CHARACTERS = 700 * 1024;
    private static final String DIRECTORY = "account-pages-v1";
    private static final Object FILE_LOCK = new Object();
    /**
     * Shared by every instance, so tasks run in submission order: a read queued after a write runs
     * after that write.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static long writeGeneration;

    private final File directory;
    private final String accountScope;

    /**
     * Same directory that the static directory(context) builds, so size and clear see these files;
     * the scope is instance|userId, e.g. instance example with id 42 gives example|42.
     */
    public AccountScopedCache(Context context, String instance, long userId) { directory = new File(context.getApplicationContext().getCacheDir(), DIRECTORY); accountScope = instance + '|' + userId; }

    public void read(final String key, final ReadCallback callback) {
        EXECUTOR.execute(new Runnable() { @Override public void run() { final String json = readNow(fileFor(key)); MAIN.post(new Runnable() { @Override public void run() { callback.onRead(json); } }); } });
    }

    public void write(final String key, final String json) {
        if (json == null || json.length() == 0 || json.length() > MAX_ENTRY_CHARACTERS) return;
        final long generation;
        // Taken at call time, so a clear that runs between this call and the task makes writeNow
        // skip it.
        synchronized (FILE_LOCK) { generation = writeGeneration; }
        EXECUTOR.execute(new Runnable() { @Override public void run() { writeNow(fileFor(key), json, generation); } });
    }

    /** Returns the on-disk cache size. */
    public static long size(Context context) {
        long size = 0L;
        synchronized (FILE_LOCK) {
            File[] files = directory(context).listFiles();
            if (files == null) return 0L;
            for (File file : files) if (file.isFile()) size += file.length();
        }
        return size;
    }

    public static void clear(Context context) {
        synchronized (FILE_LOCK) {
            writeGeneration += 1L;
            File[] files = directory(context).listFiles();
            if (files == null) return;
            for (File file : files) if (file.isFile()) file.delete();
        }
    }

    /**
     * The scope goes into the hash, so the same key under two accounts maps to different names;
     * the SHA-256 digest is 64 hex characters, followed by .json.
     */
    private File fileFor(String key) { return new File(directory, digest(accountScope + '|' + key) + ".json"); }

    private static File directory(Context context) { return new File(context.getApplicationContext().getCacheDir(), DIRECTORY); }

    private static String readNow(File file) {
        synchronized (FILE_LOCK) {
            File backup = new File(file.getPath() + ".bak");
            // Uses the .bak copy when the main file is gone, which is the state writeNow leaves
            // between moving the old entry aside and moving the new one in.
            if (!file.isFile() && backup.isFile()) file = backup;
            if (!file.isFile() || file.length() <= 0L || file.length() > MAX_ENTRY_BYTES) return null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                // The first line is the save time in milliseconds. A missing or non-numeric header
                // throws, the reader is closed and the read yields null.
                long savedAt = Long.parseLong(reader.readLine());
                if (System.currentTimeMillis() - savedAt > MAX_AGE_MILLIS) { reader.close(); return null; }
                StringBuilder json = new StringBuilder((int) file.length());
                String line;
                // readLine drops line ends, so lines are rejoined with \n, and a trailing newline
                // or \r in the stored JSON is not kept.
                while ((line = reader.readLine()) != null) { if (json.length() > 0) json.append('\n'); json.append(line); }
                reader.close();
                return json.toString();
            } catch (Exception ignored) { return null; }
        }
    }

    private void writeNow(File file, String json, long generation) {
        synchronized (FILE_LOCK) {
            if (generation != writeGeneration || (!directory.isDirectory() && !directory.mkdirs())) return;
            File temporary = new File(file.getPath() + ".new");
            File backup = new File(file.getPath() + ".bak");
            // A failed write closes the stream before the catch deletes the temporary file.
            try (FileOutputStream output = new FileOutputStream(temporary);
                 OutputStreamWriter writer = new OutputStreamWriter(output, "UTF-8")) {
                writer.write(String.valueOf(System.currentTimeMillis()));
                writer.write('\n');
                writer.write(json);
                writer.flush();
                // Forces the data to disk before the renames, so a file moved into place is
                // complete.
                output.getFD().sync();
                writer.close();
                if (backup.exists()) backup.delete();
                // If the old entry cannot be moved aside, it stays in place and the new data is
                // discarded.
                if (file.exists() && !file.renameTo(backup)) { temporary.delete(); return; }
                // If the new file cannot take the name, the backup is renamed back so the previous
                // entry remains.
                if (!temporary.renameTo(file)) { if (backup.exists()) backup.renameTo(file); return; }
                if (backup.exists()) backup.delete();
                pruneLocked();
            } catch (Exception ignored) {
                temporary.delete();
                // Restores the backup when the main file is missing after a failure.
                if (!file.exists() && backup.exists()) backup.renameTo(file);
            }
        }
    }

    /**
     * Caller must hold FILE_LOCK. Sums all regular files, including leftover .new and .bak files,
     * and when the total is over 12 MiB deletes the oldest-modified files first until it fits;
     * e.g. 13 MiB with a 1.5 MiB oldest file stops at 11.5 MiB.
     */
    private void pruneLocked() {
        File[] files = directory.listFiles();
        if (files == null) return;
        long total = 0L;
        for (File file : files) if (file.isFile()) total += file.length();
        if (total <= MAX_CACHE_BYTES) return;
        // Explicit comparison avoids the int overflow that subtracting long times could cause.
        Arrays.sort(files, new Comparator<File>() {
            @Override public int compare(File left, File right) { long leftTime = left.lastModified(); long rightTime = right.lastModified(); return leftTime < rightTime ? -1 : (leftTime == rightTime ? 0 : 1); }
        });
        for (File file : files) {
            if (total <= MAX_CACHE_BYTES) break;
            long length = file.length();
            if (file.isFile() && file.delete()) total -= length;
        }
    }

    /**
     * Two lowercase hex digits per byte, 64 in all; if the digest throws, the name falls back to
     * the hex form of value.hashCode().
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte part : bytes) out.append(String.format(Locale.US, "%02x", part));
            return out.toString();
        } catch (Exception ignored) { return Integer.toHexString(value.hashCode()); }
    }
}
