/*
 * Parses a Shoutcast status page into six counters and a song title, held in an immutable object.
 * fromStatusPage returns null for anything that doesn't fit the format, and empty() gives one
 * shared instance for when no data could be fetched.
 */
package com.miritix.arielsheney;

import java.util.Locale;

/**
 * A live stream's status, as its Shoutcast host's status page /7.html gives it:
 * {@code <body>current,status,peak,max,unique,bitrate,title</body>}.
 */
public class ShoutcastInfo {
    /**
     * Six zeros and an empty title, so callers can read empty() like any other result.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] numbers, String songTitle) {
        this.currentListeners = numbers[0];
        this.streamStatus = numbers[1];
        this.peakListeners = numbers[2];
        this.maxListeners = numbers[3];
        this.uniqueListeners = numbers[4];
        this.bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no stream data". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song the stream plays now; never null. */
    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Reads a status page; null when the page is no status page. The title is the last field and
     * may hold commas.
     */
    static ShoutcastInfo fromStatusPage(String html) {
        final String lower = html.toLowerCase(Locale.ROOT);
        final int start = lower.indexOf("<body>");
        // Tags are found in the lowercased copy so their case doesn't matter. Searching from start
        // finds the closing tag after the opening one; when <body> is missing, start is -1, which
        // indexOf treats as 0, and the check below rejects it.
        final int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 leaves any further commas in the title: "3,1,10,50,7,128,Song, Live"
        // gives the title "Song, Live".
        final String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Spaces around each number are trimmed; the title is kept exactly as sent.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException ex) {
            return null;
        }
        return new ShoutcastInfo(numbers, fields[6]);
    }
}
