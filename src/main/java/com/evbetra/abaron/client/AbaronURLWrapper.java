/*
 * Parses a URL once and opens connections to it either directly or through an HTTP proxy. An I/O
 * failure while opening is printed and yields null rather than an exception.
 */
package com.evbetra.abaron.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class AbaronURLWrapper {
    private URL url = null;

    public AbaronURLWrapper(String urlString) {
        // A malformed URL is reported to the caller with its message.
        try {
            this.url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * openConnection only creates the connection object; nothing is sent until the caller connects
     * or reads. Returns null on IOException.
     */
    public URLConnection openConnectionNoProxy() {
        URLConnection conn = null;
        try {
            conn = this.url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }

    public URLConnection openConnectionWithProxy(String host, int port) {
        URLConnection conn = null;
        try {
            // A port outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException,
            // which is not caught here.
            InetSocketAddress addr = new InetSocketAddress(host, port);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
            conn = this.url.openConnection(proxy);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }
}
