package com.solderel.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The channel's live stream: where its address comes from, and how the player screen opens. */
final class Live {

    /** The channel's live page, which links the current stream address. */
    static final String PAGE = "https://channel.example/";
    /** Built-in stream address, used until a fresher one has been resolved. */
    static final String STREAM = "https://channel.example/hls/live/index.m3u8";

    private static final Pattern M3U8 = Pattern.compile("https?://[^\"'\\s<>]+?\\.m3u8[^\"'\\s<>]*");

    private Live() {}

    static void open(Activity a) { a.startActivity(new Intent(a, LiveActivity.class)); }

    /** The stored stream address, else the built-in one. No network. */
    static String url(Context c) {
        String u = Store.get(c).str("live_url");
        return u == null || u.isEmpty() ? STREAM : u;
    }

    /** Reads the live page for a fresh stream address and stores it; null when none is found. Worker thread. */
    static String resolve(Context c) {
        try {
            Matcher m = M3U8.matcher(Net.fetch(PAGE));
            if (!m.find()) return null;
            String u = m.group().replace("&amp;", "&").replace("\\/", "/");
            Store.get(c).putStr("live_url", u);
            return u;
        } catch (Exception e) {
            return null;
        }
    }
}
