package com.pelvitix.mcbruninhooffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page /7.html of a live stream's server into a TrackMetadata.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * onLoadError comes first, on the worker thread, when the lookup fails; onMetadataLoaded always
     * ends it, on the main thread, with null when nothing came back.
     */
    public interface AudioLoadListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onLoadError(String url, int errorCode);
    }

    /** The server gives no status page. The activities skip such a URL from then on. */
    public static final int ERROR_NO_INFO_PAGE = -1;
    /** The server could not be reached or stopped answering; worth trying again later. */
    public static final int ERROR_IO = -2;
    /** The page has no status line. The activities skip such a URL from then on. */
    public static final int ERROR_BAD_FORMAT = -3;

    private static final int TIMEOUT_MS = 10000;

    private final AudioLoadListener listener;

    public StreamInfoTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                listener.onLoadError(url, ERROR_NO_INFO_PAGE);
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            // The song title is the rest of the line and may hold commas.
            String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length == 7) {
                try {
                    return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
                } catch (NumberFormatException e) {
                    // not a status line
                }
            }
            listener.onLoadError(url, ERROR_BAD_FORMAT);
            return null;
        } catch (IOException e) {
            listener.onLoadError(url, ERROR_IO);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
