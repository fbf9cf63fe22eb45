/*
 * Keeps an in-memory map of cookies, keyed by domain, path and name, mirrored in a
 * SharedPreferences file that uses the same keys and stores JSON values. The constructor loads
 * every entry and skips any that fail to decode. Each add or remove updates the map and the file
 * together, and each read purges expired entries first. All public methods are synchronized on the
 * store.
 */
package com.pelririx.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * CookieStore kept in its own preferences file, one JSON entry per cookie, so cookies survive a
 * restart. Expired cookies are dropped when read.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "cookie_store";

    private final SharedPreferences prefs;
    /**
     * Maps keyOf results to cookies; these keys match the pref keys, which lets remove and
     * removeExpired delete the right pref entry.
     */
    private final Map<String, StoredCookie> cookies = new HashMap<>();

    private static class StoredCookie {
        String host;
        HttpCookie cookie;
        // Absolute expiry in ms, -1 for a session cookie.
        long expiresAt;
    }

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Values are read as strings; one that is not cookie JSON makes decode return null and
            // is skipped, though it stays in the file.
            StoredCookie stored = decode(String.valueOf(entry.getValue()));
            if (stored != null) {
                cookies.put(entry.getKey(), stored);
            }
        }
        removeExpired();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // The host is lowercased so keys and matching ignore case; a null uri or host gives the
        // empty string.
        String host = uri != null && uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
        String key = keyOf(host, cookie);
        // A max-age of 0 deletes the cookie.
        if (cookie.getMaxAge() == 0) {
            // Only touches the file when the cookie was held, so deleting an unknown cookie writes
            // nothing.
            if (cookies.remove(key) != null) {
                prefs.edit().remove(key).apply();
            }
            return;
        }
        StoredCookie stored = new StoredCookie();
        stored.host = host;
        stored.cookie = cookie;
        // Example: max-age 3600 stored at time t ms expires at t + 3,600,000. A negative max-age
        // gives -1, a session cookie that removeExpired never drops, even across restarts.
        stored.expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
        cookies.put(key, stored);
        prefs.edit().putString(key, encode(stored)).apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        removeExpired();
        List<HttpCookie> result = new ArrayList<>();
        String host = uri != null && uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
        for (StoredCookie stored : cookies.values()) {
            // A cookie matches when it was set from this exact host or when its domain covers the
            // host; path, secure flag and port are not checked.
            if (host.equals(stored.host) || domainMatches(stored.cookie.getDomain(), host)) {
                result.add(stored.cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        List<HttpCookie> result = new ArrayList<>();
        for (StoredCookie stored : cookies.values()) {
            result.add(stored.cookie);
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        removeExpired();
        Set<URI> uris = new LinkedHashSet<>();
        for (StoredCookie stored : cookies.values()) {
            try {
                uris.add(new URI("http", stored.host, null, null));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>(uris);
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String host = uri != null && uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
        String key = keyOf(host, cookie);
        if (cookies.remove(key) != null) {
            prefs.edit().remove(key).apply();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean removeAll() {
        // Also counts expired cookies still in the map, since no purge runs first.
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        prefs.edit().clear().apply();
        return hadCookies;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = null;
        Iterator<Map.Entry<String, StoredCookie>> iterator = cookies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, StoredCookie> entry = iterator.next();
            long expiresAt = entry.getValue().expiresAt;
            // A negative expiresAt marks a session cookie and never expires here; an expiry equal
            // to now counts as expired.
            if (expiresAt >= 0 && expiresAt <= now) {
                iterator.remove();
                // One editor batches all removals into a single apply, and none is created when
                // nothing expired.
                if (editor == null) {
                    editor = prefs.edit();
                }
                editor.remove(entry.getKey());
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    /**
     * A domain cookie is one entry for all hosts of its domain; a host-only cookie belongs to its
     * host.
     */
    private static String keyOf(String host, HttpCookie cookie) {
        // With no Domain attribute, the key uses the request host. Example: cookie sid with path /
        // from api.example.com gets the key api.example.com|/|sid.
        String domain = cookie.getDomain() != null ? cookie.getDomain().toLowerCase(Locale.US) : host;
        return domain + "|" + cookie.getPath() + "|" + cookie.getName();
    }

    /**
     * True when host is the domain or one of its subdomains. A dotless host also matches
     * "host.local", the domain java.net.CookieManager gives it.
     */
    private static boolean domainMatches(String domain, String host) {
        if (domain == null || host.isEmpty()) {
            return false;
        }
        domain = domain.toLowerCase(Locale.US);
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        // Example: domain .example.com matches example.com and api.example.com but not
        // badexample.com, because the suffix test includes the dot.
        return host.equals(domain) || host.endsWith("." + domain) || (host + ".local").equals(domain);
    }

    private static String encode(StoredCookie stored) {
        JSONObject json = new JSONObject();
        try {
            json.put("host", stored.host);
            json.put("name", stored.cookie.getName());
            json.put("value", stored.cookie.getValue());
            json.put("domain", stored.cookie.getDomain());
            json.put("path", stored.cookie.getPath());
            json.put("secure", stored.cookie.getSecure());
            json.put("version", stored.cookie.getVersion());
            // The absolute expiry is stored instead of the max-age, so time spent with the app
            // closed still counts against the cookie's life.
            json.put("expiresAt", stored.expiresAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static StoredCookie decode(String value) {
        try {
            JSONObject json = new JSONObject(value);
            StoredCookie stored = new StoredCookie();
            // Missing fields fall back to an empty host, a session expiry and an empty value; a
            // missing name throws, and the entry is dropped.
            stored.host = json.optString("host", "");
            stored.expiresAt = json.optLong("expiresAt", -1);
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value", ""));
            if (json.has("domain")) {
                cookie.setDomain(json.getString("domain"));
            }
            if (json.has("path")) {
                cookie.setPath(json.getString("path"));
            }
            cookie.setSecure(json.optBoolean("secure", false));
            cookie.setVersion(json.optInt("version", 0));
            // The cookie counts its max-age from now, so give it only the time left.
            cookie.setMaxAge(stored.expiresAt < 0 ? -1 : Math.max(0, (stored.expiresAt - System.currentTimeMillis()) / 1000));
            stored.cookie = cookie;
            return stored;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
