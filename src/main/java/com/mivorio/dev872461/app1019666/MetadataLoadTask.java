package com.mivorio.dev872461.app1019666;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a Shoutcast-style live stream from the 7.html page of its server; delivers
 * TrackInfo2.empty() when the page cannot be fetched or parsed.
 */
public class MetadataLoadTask extends BackgroundLoader<String, TrackInfo2>
{
    public MetadataLoadTask(Listener<? super TrackInfo2> listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params)
    {
        try
        {
            // A malformed stream URL is a MalformedURLException, which is an IOException, so it
            // also yields TrackInfo2.empty().
            return parse(fetch(statusPageUrl(params[0])));
        }
        catch (IOException e)
        {
            return TrackInfo2.empty();
        }
    }

    /**
     * http://host:port/7.html of the stream's server.
     */
    static URL statusPageUrl(String streamUrl) throws IOException
    {
        URL stream = new URL(streamUrl);
        int port = stream.getPort() != -1 ? stream.getPort() : 80;
        return new URL("http://" + stream.getHost() + ":" + port + "/7.html");
    }

    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Shoutcast servers answer a browser User-Agent with the html page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try
        {
            // Lines are rejoined with '\n' so that parse can cut the song title at the first line
            // end.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                body.append(line).append('\n');
            reader.close();
            return body.toString();
        }
        finally
        {
            // This runs even when reading throws, so the connection is released on every path.
            connection.disconnect();
        }
    }

    /**
     * Parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
     * once the html tags are stripped; the song title is the rest of the line.
     */
    static TrackInfo2 parse(String html)
    {
        // The limit of 7 keeps commas inside the song title. For example,
        // "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives the numbers 12,1,40,100,9,128
        // and the title "Artist - Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return TrackInfo2.empty();

        int[] numbers = new int[6];
        try
        {
            // A non-integer in any of the first six fields makes the whole page
            // TrackInfo2.empty().
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        }
        catch (NumberFormatException e)
        {
            return TrackInfo2.empty();
        }

        String songTitle = fields[6];
        int lineEnd = songTitle.indexOf('\n');
        if (lineEnd != -1)
            songTitle = songTitle.substring(0, lineEnd);

        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle.trim());
    }
}
