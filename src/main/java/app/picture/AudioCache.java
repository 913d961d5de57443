/*
 * Builds the HttpProxyCacheServer on first request and hands out that same one afterwards;
 * getInstance is synchronized so two threads can't each build one.
 */
package app.picture;

import com.danikula.videocache.HttpProxyCacheServer;
import com.evvania.app.TsApplication;

/**
 * The one cache proxy for music tracks.
 */
public class AudioCache {
    public static HttpProxyCacheServer instance;

    public static synchronized HttpProxyCacheServer getInstance() {
        if (instance == null) {
            instance = new HttpProxyCacheServer(TsApplication.getInstance());
        }
        return instance;
    }
}
