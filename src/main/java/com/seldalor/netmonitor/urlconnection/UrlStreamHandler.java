/*
 * Acts as both a URL stream handler factory and a handler, so one instance can be passed to
 * URL.setURLStreamHandlerFactory.
 */
package com.seldalor.netmonitor.urlconnection;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class UrlStreamHandler extends URLStreamHandler implements URLStreamHandlerFactory {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // A null result makes URL fall back to the JDK's built-in handler for this protocol.
        return null;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return null;
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
        // Proxied opens go to the base URLStreamHandler implementation instead of the one-argument
        // overload.
        return super.openConnection(u, proxy);
    }
}
