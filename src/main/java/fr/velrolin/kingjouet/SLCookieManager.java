package fr.velrolin.kingjouet;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The cookie jar of the signed-in API calls: keeps the cookies the API sets (the session) and sends
 * them back on later requests that they match.
 */
public class SLCookieManager implements CookieJar {
    private List<Cookie> mCookies = new ArrayList<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // A new cookie replaces the kept one with the same name, domain and path.
        for (Cookie cookie : cookies) {
            for (int i = mCookies.size() - 1; i >= 0; i--) {
                Cookie kept = mCookies.get(i);
                if (kept.name().equals(cookie.name()) && kept.domain().equals(cookie.domain()) && kept.path().equals(cookie.path())) {
                    mCookies.remove(i);
                }
            }
            mCookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        for (Cookie cookie : mCookies) {
            if (cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
                cookies.add(cookie);
            }
        }

        return cookies;
    }
}
