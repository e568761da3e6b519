package com.safedk.android.internal.partials;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Stand-in for the ad-SDK monitor's network hook, which is not part of this build: it returns the
 * connection's own input stream.
 */
public class FirebaseCloudMessagingNetworkBridge {
    public static InputStream urlConnectionGetInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }
}
