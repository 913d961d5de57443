// Replacement for the audio cache proxy library's HttpProxyCacheServer (not served): a small HTTP
// proxy on 127.0.0.1. A proxied request downloads the original into the cache folder once and
// serves the cached file; getProxyUrl gives the cached file itself once it is there.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpProxyCacheServer {
    public final File cacheDir;
    public final ServerSocket serverSocket;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "audio-cache");
        cacheDir.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("the cache proxy can't listen", e);
        }
        Thread thread = new Thread(this::acceptLoop, "audio-cache-proxy");
        thread.setDaemon(true);
        thread.start();
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The name is only the MD5 hex of the URL, with no extension, unlike the library's default
     * name generator, which appends the URL's extension.
     */
    public File cacheFile(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(cacheDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "audio-cache-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers "GET /<encoded url>" with the cached file, downloading it first when missing.
     */
    public void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                line.append((char) c);
            }
            String[] parts = line.toString().trim().split(" ");
            if (parts.length < 2 || parts[1].length() < 2) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            // The whole file is downloaded before any byte is sent, and no Range header is read,
            // unlike the library, which streams to the player while it caches and answers partial
            // requests.
            File file = download(url);
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + file.length()
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            try (InputStream fileIn = new FileInputStream(file)) {
                fileIn.transferTo(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized File download(String url) throws IOException {
        File file = cacheFile(url);
        if (!file.exists()) {
            File part = new File(cacheDir, file.getName() + ".download");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                connection.disconnect();
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        return file;
    }
}
