/*
 * The constructor reads the content folder's .mp3 files in name order, strips their tag blocks and
 * lays the frames end to end as one loop, each Track holding its byte offset in it. A daemon
 * accept thread then hands each connection to its own daemon thread. The live stream and the
 * statistics share one clock counted from startedAt, and listener counts change under the object's
 * lock.
 */
package com.dralerio.tembangkenanganindonesia.stubs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the podcast host and the Shoutcast radio server that the tracks' remote entries
 * name, so that they work on this machine. Listens on 127.0.0.1 only and serves:
 * <ul>
 * <li>{@code /NAME}: a file of the content folder (audio, the feed's cover image);</li>
 * <li>{@code /podcast.xml}: the feed template of that folder, its {base} replaced by this server's
 * address and each {length:NAME} by that file's size;</li>
 * <li>{@code /stream}: a live MP3 stream looping over the folder's .mp3 files at the bitrate, by one
 * station clock for every listener;</li>
 * <li>{@code /7.html}: the stream's Shoutcast v1 statistics, "current,1,peak,max,unique,bitrate,title".</li>
 * </ul>
 * Settings (system properties): standin.port (or the first argument; default 8765, the port the
 * shipped track data use), standin.content (default stubs/content), standin.bitrate in kbit/s
 * (default 32, as the shipped files), standin.maxListeners (default 32).
 */
public final class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    private static final Pattern LENGTH = Pattern.compile("\\{length:([^}]+)\\}");

    private final ServerSocket socket;
    private final File folder = new File(System.getProperty("standin.content", "stubs/content"));
    private final int bitrate = Integer.getInteger("standin.bitrate", 32);
    private final int maxListeners = Integer.getInteger("standin.maxListeners", 32);
    private final List<Track> tracks = new ArrayList<>();
    private final long streamLength;
    private final long startedAt = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private final Thread acceptThread;
    private int currentListeners;
    private int peakListeners;
    private volatile boolean stopped;

    private static final class Track {
        final String title;
        final byte[] frames;
        final long start;

        Track(String title, byte[] frames, long start) {
            this.title = title;
            this.frames = frames;
            this.start = start;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        StandInServer server = start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort() + "/ serving " + server.folder);
        server.acceptThread.join();
    }

    /** Starts serving on the given port (0 = any free port); returns once the port is bound. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        String[] names = folder.list();
        Arrays.sort(names);
        long length = 0;
        for (String name : names) {
            if (name.endsWith(".mp3")) {
                byte[] frames = audioFrames(readAll(new File(folder, name)));
                tracks.add(new Track(name.substring(0, name.length() - 4), frames, length));
                length += frames.length;
            }
        }
        streamLength = length;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "StandInServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Closes the port, once the accept thread has let go of it; open streams end within a chunk. */
    public void stop() throws IOException {
        stopped = true;
        socket.close();
        try {
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                final Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "StandInServer client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!stopped)
                    e.printStackTrace();
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null)
                return;
            String host = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Host:", 0, 5))
                    host = line.substring(5).trim();
            }
            String[] parts = requestLine.split(" ");
            boolean head = "HEAD".equals(parts[0]);
            String path = parts.length > 1 ? parts[1] : "/";
            if (path.indexOf('?') >= 0)
                path = path.substring(0, path.indexOf('?'));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());

            String name = path.substring(1);
            File file = new File(folder, name);
            if ("/stream".equals(path)) {
                stream(s, out, head);
            } else if ("/7.html".equals(path)) {
                send(out, "200 OK", "text/html", statistics().getBytes(StandardCharsets.UTF_8), head);
            } else if ("/podcast.xml".equals(path)) {
                String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
                send(out, "200 OK", "application/rss+xml", feed(base).getBytes(StandardCharsets.UTF_8), head);
            } else if (!name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && file.isFile()) {
                send(out, "200 OK", contentType(name), readAll(file), head);
            } else {
                send(out, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8), head);
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body, boolean head) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!head)
            out.write(body);
        out.flush();
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        if (name.endsWith(".ogg"))
            return "audio/ogg";
        if (name.endsWith(".wav"))
            return "audio/wav";
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".xml"))
            return "application/xml";
        return "application/octet-stream";
    }

    private String feed(String base) throws IOException {
        String template = new String(readAll(new File(folder, "podcast.xml")), StandardCharsets.UTF_8).replace("{base}", base);
        Matcher m = LENGTH.matcher(template);
        StringBuffer feed = new StringBuffer();
        while (m.find())
            m.appendReplacement(feed, String.valueOf(new File(folder, m.group(1)).length()));
        m.appendTail(feed);
        return feed.toString();
    }

    /** Sends the station's audio from the start of the track its clock is in, at the bitrate, until the client goes. */
    private void stream(Socket s, OutputStream out, boolean head) throws IOException {
        // Answers with an HTTP/1.0 status line and never interleaves icy metadata, since request
        // headers other than Host are ignored; a Shoutcast v1 server replies ICY 200 OK and sends
        // metadata blocks when the client asks with Icy-MetaData: 1.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in radio\r\nicy-br: " + bitrate
                + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head)
            return;
        listenerJoined(s.getInetAddress().getHostAddress());
        try {
            int chunk = bitrate * 1000 / 8 / 4;
            long position = trackAt(clockPosition()).start;
            while (!stopped) {
                Track track = trackAt(position);
                int offset = (int) (position - track.start);
                int n = Math.min(chunk, track.frames.length - offset);
                out.write(track.frames, offset, n);
                out.flush();
                position = (position + n) % streamLength;
                Thread.sleep(n * 8L / bitrate);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listenerLeft();
        }
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerLeft() {
        currentListeners--;
    }

    private synchronized String statistics() {
        // The stream status field is always 1; a Shoutcast v1 server reports 0 there while no
        // source is connected.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + trackAt(clockPosition()).title + "</body></html>";
    }

    /** Byte position of the station in its loop: bitrate kbit/s is bitrate / 8 bytes a millisecond. */
    private long clockPosition() {
        return (System.currentTimeMillis() - startedAt) * bitrate / 8 % streamLength;
    }

    private Track trackAt(long position) {
        Track found = tracks.get(0);
        for (Track track : tracks) {
            if (track.start <= position)
                found = track;
        }
        return found;
    }

    /** The MP3 frames of a file, without its ID3v2 header and ID3v1 trailer, so files join into one stream. */
    private static byte[] audioFrames(byte[] file) {
        int start = 0;
        int end = file.length;
        if (end > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3')
            start = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
        if (end - start > 128 && file[end - 128] == 'T' && file[end - 127] == 'A' && file[end - 126] == 'G')
            end -= 128;
        return Arrays.copyOfRange(file, start, end);
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }
}
