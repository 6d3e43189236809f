package com.pelvitix.mcbruninhooffline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: URL -> CacheItem. It holds at most capacity entries in access order, so the
 * entry used longest ago goes first, and its downloaded file is deleted with it. The main thread
 * changes the map while the saver and updater threads write it out, hence synchronized.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Told of every change made through the setters
    public CacheListener.StatusListener statusListener;
    // Told of the files the map deletes itself, when it drops an entry
    public FileDeleteListener fileDeleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        fileDeleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                final CacheItem item = eldest.getValue();
                if (item.downloaded && (item.fileName.length() > 0)) {
                    final boolean deleted = new File(item.fileName).delete();
                    if (fileDeleteListener != null) fileDeleteListener.onFileDeleted(eldest.getKey(), item.fileName, deleted);
                }
                return true;
            }
        };
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem result = CacheItem.empty();
        result.fileName = item.fileName;
        result.downloaded = item.downloaded;
        result.state = item.state;
        result.progress = item.progress;
        return result;
    }

    // The entry for key, created if missing
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    // Where FileDownloader writes the file until it is complete
    public synchronized String getTempPath(String key) {
        final String filePath = getFilePath(key);
        return (filePath.length() > 0) ? filePath + ".tmp" : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelvitix.mcbruninhooffline/files/audio").getPath();
    }

    // A path in getDirectory() named after the URL's last segment, for example
    // ".../audio/468223.wav", with "-1", "-2"... before the extension while the name is taken by a
    // file or by another entry.
    public synchronized String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if ((name.length() == 0) || name.startsWith(".")) name = Integer.toHexString(key.hashCode());
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isUsed(file.getPath(), key); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isUsed(String filePath, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && filePath.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    public synchronized void setFilePath(String key, String filePath) {
        final CacheItem item = entry(key);
        item.fileName = filePath;
        changed(key, item);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        final CacheItem item = entry(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        final CacheItem item = entry(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        final CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        final CacheItem item = entry(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    // Copies every entry of other into this map; other's entry wins on the same key. Listeners are
    // not told.
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) entries.put(entry.getKey(), copy(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    // The cache file: int version 1, int count, then per entry in iteration order the URL,
    // fileName, downloaded, state name and progress.
    public synchronized void writeTo(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(1);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    // Reads what writeTo wrote. An unknown state reads as NONE; another version or a short file
    // is an IOException.
    public static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        final DataInputStream data = new DataInputStream(in);
        if (data.readInt() != 1) throw new IOException("Unknown cache file version");
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int count = data.readInt(); count > 0; count--) {
            final String key = data.readUTF();
            final CacheItem item = CacheItem.empty();
            item.fileName = data.readUTF();
            item.downloaded = data.readBoolean();
            final String state = data.readUTF();
            for (CacheItem.CacheState value : CacheItem.CacheState.values()) {
                if (value.name().equals(state)) item.state = value;
            }
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
