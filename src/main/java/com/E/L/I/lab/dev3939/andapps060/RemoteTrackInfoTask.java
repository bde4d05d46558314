package com.E.L.I.lab.dev3939.andapps060;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's listener statistics from the 7.html page of its Shoutcast server, whose
 * body is "current listeners,status,peak,max,unique listeners,bitrate,song title". When no usable
 * page comes back the listener first hears the stream's URL and why (onPathResult), then
 * StreamMetadata.empty(); a cancelled task reports only CANCELLED.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** The server has no 7.html page. */
    static final int NOT_FOUND = -1;
    /** The task was cancelled before it finished. */
    static final int CANCELLED = -2;
    /** The page could not be fetched, or it is not a 7.html page. */
    static final int LOAD_PROBLEM = -3;

    interface ResultListener {
        void onMetadataResult(StreamMetadata metadata);

        void onPathResult(String path, int errCode);
    }

    private final ResultListener listener;
    private String path;
    /**
     * 0 means no problem. It is written in doInBackground and read afterwards in the callbacks.
     */
    private int errCode;

    RemoteTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        path = params[0];
        try {
            // The page sits at the root of the server, whatever mount point the stream has
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(path), "/7.html").openConnection();
            // Shoutcast answers 7.html only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // A 404 is kept apart from other failures so the listener can get NOT_FOUND.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    errCode = NOT_FOUND;
                    return StreamMetadata.empty();
                }
                // For other error codes this throws IOException, which ends as LOAD_PROBLEM.
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                StreamMetadata metadata = parse(page.toString("UTF-8"));
                // An identity check works because parse returns the shared empty instance on every
                // failure.
                if (metadata == StreamMetadata.empty()) {
                    errCode = LOAD_PROBLEM;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errCode = LOAD_PROBLEM;
            return StreamMetadata.empty();
        }
    }

    /**
     * Example: a body "12,1,30,100,9,128,Artist - Song, Live" gives 12 current listeners, status 1,
     * peak 30, max 100, 9 unique listeners, 128 kbps and the song "Artist - Song, Live".
     */
    private static StreamMetadata parse(String page) {
        // The tags are matched without regard to case, so <BODY> is found too.
        int bodyStart = page.toLowerCase(Locale.US).indexOf("<body>");
        int bodyEnd = page.toLowerCase(Locale.US).indexOf("</body>");
        if (bodyStart < 0 || bodyEnd < bodyStart) {
            return StreamMetadata.empty();
        }
        // The limit of 7 keeps any commas in the song title inside the last field.
        String[] values = page.substring(bodyStart + "<body>".length(), bodyEnd).split(",", 7);
        // Fewer than seven fields means this is not a 7.html body.
        if (values.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // On a problem the listener gets the path and code first, then still gets the metadata.
        if (errCode != 0) {
            listener.onPathResult(path, errCode);
        }
        listener.onMetadataResult(metadata);
    }

    @Override
    protected void onCancelled(StreamMetadata metadata) {
        // onPostExecute does not run after a cancel, so onMetadataResult is never called.
        listener.onPathResult(path, CANCELLED);
    }
}
