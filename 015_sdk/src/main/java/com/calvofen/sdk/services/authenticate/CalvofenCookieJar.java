package com.calvofen.sdk.services.authenticate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * In-memory cookie jar of the clients built for one server URL. A cookie received again under the
 * same name, domain and path replaces the previous one; expired cookies are dropped.
 */
public class CalvofenCookieJar implements CookieJar {

    @NonNull
    private final String serverUrl;

    private final List<Cookie> cookies = new ArrayList<>();

    public CalvofenCookieJar(@NonNull String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public synchronized void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> received) {
        for (Cookie cookie : received) {
            Iterator<Cookie> iterator = cookies.iterator();
            while (iterator.hasNext()) {
                Cookie stored = iterator.next();
                if (stored.name().equals(cookie.name()) && stored.domain().equals(cookie.domain())
                        && stored.path().equals(cookie.path())) {
                    iterator.remove();
                }
            }
            cookies.add(cookie);
        }
    }

    @NonNull
    @Override
    public synchronized List<Cookie> loadForRequest(@NonNull HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        Iterator<Cookie> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            Cookie cookie = iterator.next();
            if (cookie.expiresAt() < now) {
                iterator.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    /**
     * The cookies that a request to the given URL (the server URL when null) would carry; empty
     * when the URL can't be parsed.
     */
    @NonNull
    public List<Cookie> getCookies(@Nullable String url) {
        HttpUrl parsed = HttpUrl.parse(null != url ? url : serverUrl);
        if (null == parsed) return new ArrayList<>();
        return loadForRequest(parsed);
    }
}
