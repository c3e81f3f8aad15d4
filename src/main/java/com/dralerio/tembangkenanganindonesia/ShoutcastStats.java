/*
 * Holds the numbers of one statistics page as public final fields and the song title behind a
 * getter. Instances come only from parse or the shared empty instance, since the constructor is
 * private.
 */
package com.dralerio.tembangkenanganindonesia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Statistics of a Shoutcast v1 stream, as its /7.html page gives them. */
public class ShoutcastStats {

    /**
     * All counts are zero and the title is empty; parse returns this very object on every failure,
     * so callers can test with ==.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");
    /**
     * CASE_INSENSITIVE also accepts <BODY>, and DOTALL lets the body span line breaks. The greedy
     * .* runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String description;

    private ShoutcastStats(int online, int currentListeners, int uniqueListeners, int peakListeners,
                           int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /** The shared "no statistics" instance; callers compare with it by reference. */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    /** The current song title; never null. */
    public String getDescription() {
        return description;
    }

    /**
     * Parses a 7.html page, whose body reads "current,status,peak,max,unique,bitrate,song title"
     * (the title may hold commas); empty() when it does not.
     */
    static ShoutcastStats parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) return EMPTY;
        // The limit of 7 stops splitting after the sixth comma, so commas in the title stay in the
        // last field.
        String[] fields = body.group(1).split(",", 7);
        // A body with fewer than six commas has too few fields and gives EMPTY.
        if (fields.length < 7) return EMPTY;
        try {
            // The page's order differs from the constructor's. The body "12,1,40,100,9,128,Song,
            // Part 2" gives online 1, currentListeners 12, uniqueListeners 9, peakListeners 40,
            // maxListeners 100, bitrate 128 and the title "Song, Part 2".
            return new ShoutcastStats(number(fields[1]), number(fields[0]), number(fields[4]),
                    number(fields[2]), number(fields[3]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    private static int number(String field) {
        // Trimming lets numbers padded with spaces or line breaks still parse.
        return Integer.parseInt(field.trim());
    }
}
