package com.solderel.library;

import android.content.Context;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Translates Arabic text into Urdu or English with two engines, tried in order:
 *
 * 1. Gemini (official API, streamed), used when a Gemini API key is saved.
 *    Its failures are passed on as a warning code (bad key / quota / failed).
 * 2. Google Translate fallback (no key), tried through three endpoints in
 *    rotation: translate-pa.googleapis.com, clients5 dict-chrome-ex, then
 *    translate_a/single.
 *
 * Results are cached by content hash in memory and in the cache directory.
 */
final class UrduTranslator {

    /** Target language for new work ("ur" default, "en"). Worker threads pin
     *  their own copy in {@link #threadTarget}, so changing the global affects
     *  only new work. */
    private static volatile String currentTarget = "ur";
    private static final ThreadLocal<String> threadTarget = new ThreadLocal<>();

    static void setTarget(String lang) {
        // Any value other than "en", including null, becomes "ur".
        currentTarget = "en".equals(lang) ? "en" : "ur";
    }

    static String target() {
        String t = threadTarget.get();
        // Threads with no pinned target, such as the UI thread, use the global value.
        return t != null ? t : currentTarget;
    }

    /** Localised display name of a target language. */
    static String langName(String lang) {
        return L.t("en".equals(lang) ? "tr_lang_en" : "tr_lang_ur");
    }

    static boolean english() { return "en".equals(target()); }

    /** The system prompt for the current {@link #target()}. {@code withFamily}
     *  says whether the Salawat is required with "and his family". */
    static String prompt(boolean withFamily) {
        if (english())
            return PROMPT_EN.replace("%SALAWAT%", withFamily
                ? "(peace be upon him and his family)"
                : "(peace and blessings of Allah be upon him) \u2014 add \"and his family\" if the source has \u0648\u0622\u0644\u0647");
        return PROMPT.replace("%SALAWAT%",
            withFamily
                ? "\u0635\u0644\u06cc \u0627\u0644\u0644\u06c1 \u0639\u0644\u06cc\u06c1 \u0648\u0622\u0644\u06c1 \u0648\u0633\u0644\u0645"
                : "\u0635\u0644\u06cc \u0627\u0644\u0644\u06c1 \u0639\u0644\u06cc\u06c1 \u0648\u0633\u0644\u0645 (or \u0648\u0622\u0644\u06c1 \u0648\u0633\u0644\u0645 if the source has \u0648\u0622\u0644\u0647)");
    }

    /** When {@code withFamily} is set, rewrites Salawat forms in the output so
     *  they include "and his family". */
    static String fixSalawat(String s, boolean withFamily) {
        // Without withFamily the text is returned unchanged in both languages.
        if (!withFamily) return s;
        if (english())
            return s.replaceAll("((?:Messenger of (?:Allah|God)|Prophet|Muhammad|Mustafa)\\s*)\\((?:PBUH|pbuh|SAW|saw|SAWW|S\\.A\\.W\\.?)\\)",
                    "$1(peace be upon him and his family)")
                .replaceAll("\\((?:peace and blessings(?: of Allah)? be upon him|may Allah bless him and grant him peace|peace be upon him and his progeny)\\)(?! and)",
                    "(peace be upon him and his family)")
                .replace("\ufdfa", "(peace be upon him and his family)");
        return s.replaceAll("\u0635\u0644\u06cc \u0627\u0644\u0644\u06c1 \u0639\u0644\u06cc\u06c1\\s*\u0648\\s*\u0633\u0644\u0645",
                "\u0635\u0644\u06cc \u0627\u0644\u0644\u06c1 \u0639\u0644\u06cc\u06c1 \u0648\u0622\u0644\u06c1 \u0648\u0633\u0644\u0645")
            .replaceAll("\u0635\u0644\u06cc \u0627\u0644\u0644\u06c1 \u0639\u0644\u06cc\u06c1\\s*\u0648\u0622\u0644\u06c1\\s*\u0648\u0622\u0644\u06c1",
                "\u0635\u0644\u06cc \u0627\u0644\u0644\u06c1 \u0639\u0644\u06cc\u06c1 \u0648\u0622\u0644\u06c1")
            .replace("\ufdfa",
                "\u0635\u0644\u06cc \u0627\u0644\u0644\u06c1 \u0639\u0644\u06cc\u06c1 \u0648\u0622\u0644\u06c1 \u0648\u0633\u0644\u0645");
    }

    private static String ckey(String text) {
        // English entries hash the text with an "en\n" prefix, so Urdu and English translations of
        // the same Arabic never share a slot. Urdu keys stay the plain hash of the text. Because
        // target() is read here, this must run on the pinned worker thread.
        return english() ? md5("en\n" + text) : md5(text);
    }

    /**
     * These codes are also written as the first line of each disk cache file, and cached()
     * compares hit[0] with String.valueOf(GOOGLE). Renumbering them would make existing entries
     * report the wrong engine.
     */
    static final int GEMINI = 1, GOOGLE = 2;

    private static final String PA_KEY = "YOUR_PA_API_KEY";

    static final String PROMPT =
        "You are a master translator of classical Islamic Arabic (Quranic exegesis, hadith, fiqh, usul, kalam, history, biography and supplications) into Urdu, writing the way respected Pakistani and Indian ulama and literary translators write.\n"
        + "Rules:\n"
        + "1. Translate the user's text COMPLETELY and faithfully into fluent, idiomatic, dignified Urdu \u2014 natural Urdu sentence order and vocabulary, not word-for-word calque. Never summarise or skip anything.\n"
        + "2. Keep the paragraph structure: one translated paragraph for every source paragraph, separated by a blank line.\n"
        + "3. Quranic verses (usually between \ufd3f \ufd3e or marked as ayat): keep the Arabic verse text exactly as written, then give its Urdu meaning right after it in parentheses.\n"
        + "4. Honorific abbreviations must be written out in full Urdu form following the source: (\u0635)/\u0635\u0644\u0649 \u0627\u0644\u0644\u0647 \u0639\u0644\u064a\u0647 \u0648\u0622\u0644\u0647 \u2192 %SALAWAT%, (\u0639)/\u0639\u0644\u064a\u0647 \u0627\u0644\u0633\u0644\u0627\u0645 \u2192 \u0639\u0644\u06cc\u06c1 \u0627\u0644\u0633\u0644\u0627\u0645, (\u0639\u062c) \u2192 \u0639\u062c\u0644 \u0627\u0644\u0644\u06c1 \u062a\u0639\u0627\u0644\u06cc\u0670 \u0641\u0631\u062c\u06c1 \u0627\u0644\u0634\u0631\u06cc\u0641, \u0631\u0636\u064a \u0627\u0644\u0644\u0647 \u0639\u0646\u0647 \u2192 \u0631\u0636\u06cc \u0627\u0644\u0644\u06c1 \u0639\u0646\u06c1, \u0631\u062d\u0645\u0647 \u0627\u0644\u0644\u0647 \u2192 \u0631\u062d\u0645\u06c1 \u0627\u0644\u0644\u06c1, \u0642\u062f\u0633 \u0633\u0631\u0647 \u2192 \u0642\u062f\u0633 \u0633\u0631\u06c1.\n"
        + "5. Write proper names, book titles and technical terms in their standard Urdu spelling (e.g. \u0627\u0645\u0627\u0645 \u062c\u0639\u0641\u0631 \u0635\u0627\u062f\u0642 \u0639\u0644\u06cc\u06c1 \u0627\u0644\u0633\u0644\u0627\u0645, \u0627\u0644\u06a9\u0627\u0641\u06cc, \u0627\u062c\u062a\u06c1\u0627\u062f, \u062a\u0642\u06cc\u06c1). Keep chains of narration (isnad) readable: \u00ab\u0641\u0644\u0627\u06ba \u0646\u06d2 \u0641\u0644\u0627\u06ba \u0633\u06d2 \u0631\u0648\u0627\u06cc\u062a \u06a9\u06cc \u06c1\u06d2\u00bb.\n"
        + "6. Keep footnote markers and numbers such as (1) or [2] where they appear; keep numbers as digits.\n"
        + "7. Output ONLY the Urdu translation as plain text \u2014 no title, no notes, no commentary, no transliteration, no markdown symbols.";

    /** The same translation prompt, targeting English. */
    static final String PROMPT_EN =
        "You are a master translator of classical Islamic Arabic (Quranic exegesis, hadith, fiqh, usul, kalam, history, biography and supplications) into English, writing in the clear, dignified style of respected academic translators of Islamic texts.\n"
        + "Rules:\n"
        + "1. Translate the user's text COMPLETELY and faithfully into fluent, natural, idiomatic modern English \u2014 natural English sentence order, not a word-for-word calque. Never summarise or skip anything.\n"
        + "2. Keep the paragraph structure: one translated paragraph for every source paragraph, separated by a blank line.\n"
        + "3. Quranic verses (usually between \ufd3f \ufd3e or marked as ayat): keep the Arabic verse text exactly as written, then give its English meaning right after it in parentheses.\n"
        + "4. Write honorifics out in full English: (\u0635)/\u0635\u0644\u0649 \u0627\u0644\u0644\u0647 \u0639\u0644\u064a\u0647 \u0648\u0622\u0644\u0647 \u2192 %SALAWAT%, (\u0639)/\u0639\u0644\u064a\u0647 \u0627\u0644\u0633\u0644\u0627\u0645 \u2192 (peace be upon him) \u2014 or her/them as the grammar requires, (\u0639\u062c) \u2192 (may Allah hasten his reappearance), \u0631\u0636\u064a \u0627\u0644\u0644\u0647 \u0639\u0646\u0647 \u2192 (may Allah be pleased with him), \u0631\u062d\u0645\u0647 \u0627\u0644\u0644\u0647 \u2192 (may Allah have mercy on him), \u0642\u062f\u0633 \u0633\u0631\u0647 \u2192 (may his soul be sanctified).\n"
        + "5. Write proper names, book titles and technical terms in standard English transliteration (e.g. Imam Ja'far al-Sadiq, al-Kafi, ijtihad, taqiyya); keep the word Allah. Keep chains of narration (isnad) readable: \"X narrated from Y, who said ...\".\n"
        + "6. Keep footnote markers and numbers such as (1) or [2] where they appear; keep numbers as digits.\n"
        + "7. Output ONLY the English translation as plain text \u2014 no title, no notes, no commentary, no markdown symbols.";
    /** Gemini thinking directive for one call: NONE sends no thinkingConfig,
     *  MINIMAL and LOW set a thinkingLevel, BUDGET0 sets thinkingBudget 0.
     *  If the API rejects a level with a "think" complaint, the next one in
     *  the model's list is tried. */
    static final int T_NONE = 0, T_MINIMAL = 1, T_LOW = 2, T_BUDGET0 = 3;

    /** Gemini models tried in this order, after the remembered model. */
    private static final String[] MODELS = {
        "gemini-3.5-flash",      "gemini-flash-lite-latest", "gemini-3.5-flash-lite",
        "gemini-3.8-flash",      "gemini-flash-latest",      "gemini-3.1-flash-lite",
        "gemini-2.5-flash",      "gemini-2.5-flash-lite",
    };

    /**
     * Holds {engine code as a string, text} per ckey. It is shared by the UI and the workers.
     */
    private static final LruCache<String, String[]> memCache = new LruCache<>(60);

    /**
     * Endpoint index for googleGroup: 0 translate-pa, 1 clients5, 2 gtx. It is shared by all
     * workers, and the last success wins.
     */
    private static volatile int goodProvider = 0;

    private UrduTranslator() {}

    /** Hit-only cache lookup for the UI to render instantly before a network call. */
    static String[] cached(Context ctx, String arabic, boolean keyOnly) {
        String k = ckey(arabic);
        String[] hit = memCache.get(k);
        if (hit == null) {
            File f = new File(new File(ctx.getCacheDir(), "tr"), k);
            if (f.exists()) try {
                String all = new String(readAll(new FileInputStream(f)), StandardCharsets.UTF_8);
                int nl = all.indexOf('\n');
                // nl > 0 requires a non-empty engine field. A file with no newline, or one that
                // starts with a newline, is a miss, as are read errors.
                if (nl > 0) { hit = new String[]{all.substring(0, nl), all.substring(nl + 1)}; memCache.put(k, hit); }
            } catch (Exception ignored) {}
        }
        // With keyOnly set, a Google-served entry is reported as a miss.
        if (hit != null && keyOnly && String.valueOf(GOOGLE).equals(hit[0])) return null;
        return hit;
    }

    interface Listener {
        /** Streaming: {@code text} so far plus which engine produced it. */
        void progress(String text, int engine);
        /** Finished. {@code warn} is a short code when a key was set but
         *  Gemini did not deliver (null when no key is set or Gemini served). */
        void done(String text, int engine, String warn);
        void fail(String message);
    }

    static final class Task {
        volatile boolean cancelled;
        volatile HttpURLConnection conn;
        /**
         * Only the most recent request can be disconnected, because each new request replaces
         * conn.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection c = conn;
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    static Task translate(Context ctx, String arabic, Listener listener) {
        return translate(ctx, arabic, true, listener);
    }

    static Task translate(Context ctx, String arabic, boolean withFamily, Listener listener) {
        return translate(ctx, arabic, withFamily, target(), listener);
    }

    static Task translate(Context ctx, String arabic, boolean withFamily, String lang, Listener listener) {
        // A null or unknown language becomes "ur".
        final String tgt = "en".equals(lang) ? "en" : "ur";
        final Context app = ctx.getApplicationContext();
        final Task task = new Task();
        final Store prefs = Store.get(app);
        // Read on the calling thread. An empty string means no key is saved.
        final String key = prefs.geminiKeyEffective();
        Thread worker = new Thread(() -> {
            // Pins the target for this worker, so prompt(), ckey(), fixSalawat() and every tl=
            // parameter follow this call even if setTarget() changes meanwhile. The thread serves
            // one task and then ends, so the value is never cleared.
            threadTarget.set(tgt);
            String warn = null;
            // 1) Gemini, when a key is saved. Any failure falls back to Google.
            if (!key.isEmpty()) {
                warn = "gemini_failed";
                try {
                    String out = gemini(prefs, key, arabic, withFamily, task, listener);
                    if (task.cancelled) return;
                    // Blank Gemini output is not cached. It falls through to Google with the
                    // default "gemini_failed" warning set above.
                    if (!out.trim().isEmpty()) { finish(app, arabic, out, GEMINI, null, task, listener); return; }
                } catch (HttpErr e) {
                    if (task.cancelled) return;
                    String b = e.body == null ? "" : e.body;
                    // A 429 or RESOURCE_EXHAUSTED body means quota. A 401, a 403 or a key-error
                    // body means a bad key.
                    warn = (e.code == 429 || b.contains("RESOURCE_EXHAUSTED")) ? "gemini_quota"
                        : (e.code == 401 || e.code == 403 || b.contains("API_KEY_INVALID") || b.contains("API key not valid")) ? "gemini_key_bad"
                        : "gemini_failed";
                } catch (Exception ignored) {
                    if (task.cancelled) return;
                }
            }
            // 2) Google fallback.
            try {
                // Only Google output is rewritten here. Gemini output is left as returned, and the
                // Salawat form comes from its prompt.
                String out = fixSalawat(google(arabic, withFamily, task, listener), withFamily);
                if (task.cancelled) return;
                // Blank results are turned into a failure so that an empty translation is never
                // cached.
                if (out.trim().isEmpty()) throw new IOException("empty");
                finish(app, arabic, out, GOOGLE, warn, task, listener);
            } catch (Exception e) {
                if (!task.cancelled) {
                    String msg = reason(e);
                    // Cancelled is checked again on the main thread, because cancel() may run
                    // between posting and running.
                    Async.MAIN.post(() -> { if (!task.cancelled) listener.fail(msg); });
                }
            }
        }, "urdu-tr");
        // Daemon, so a pending translation does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
        return task;
    }

    private static void finish(Context ctx, String arabic, String out, int engine, String warn,
                               Task task, Listener listener) {
        // Tidied before caching, so cache hits and done() show the same text as the tidied
        // progress snapshots.
        out = tidy(out);
        String k = ckey(arabic);
        memCache.put(k, new String[]{String.valueOf(engine), out});
        try {
            File d = new File(ctx.getCacheDir(), "tr");
            // Disk errors are ignored. The in-memory entry above is still kept and done() is still
            // posted.
            d.mkdirs();
            try (FileOutputStream o = new FileOutputStream(new File(d, k))) {
                // Same layout cached() parses: engine code, newline, text.
                o.write((engine + "\n" + out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
        final String fout = out, fw = warn;
        Async.MAIN.post(() -> { if (!task.cancelled) listener.done(fout, engine, fw); });
    }

    /** Split Arabic into non-blank paragraphs (the display's own structure). */
    static List<String> paragraphs(String arabic) {
        List<String> out = new ArrayList<>();
        if (arabic == null) return out;
        for (String p : arabic.replace("\r", "").split("\n")) {
            p = p.replaceAll("[ \\t\\u00a0]+", " ").trim();
            if (!p.isEmpty()) out.add(p);
        }
        return out;
    }

    /** Strip markdown residue from model output (headings/bold/bullets). */
    static String tidy(String s) {
        s = s.replace("\r", "");
        // In multiline mode, leading #, * and > markers are stripped from every line.
        s = s.replaceAll("(?m)^\\s*[#*>]+\\s*", "");   // heading / bullet markers
        s = s.replace("**", "");
        // Runs of three or more newlines become a single blank line.
        s = s.replaceAll("\\n{3,}", "\n\n");
        return s.trim();
    }

    /** Paragraphs as HTML {@code <p>} blocks; {@code showCaret} appends a caret paragraph. */
    static String toHtml(String s, boolean showCaret) {
        // Blank lines produce no <p>; each non-blank line becomes one paragraph.
        StringBuilder sb = new StringBuilder(s.length() + 256);
        for (String p : paragraphs(s)) {
            sb.append("<p>");
            sb.append(ReaderActivity.esc(p));
            sb.append("</p>");
        }
        if (showCaret) sb.append("<p class=\"cur\"><span class=\"caret\"></span></p>");
        return sb.toString();
    }

    // ---------------- Online Gemini ----------------

    /** Tries the remembered model first, then {@link #MODELS}. The model that
     *  answers is remembered. Key errors are thrown at once; otherwise the
     *  last relevant error is thrown when every model failed. */
    private static String gemini(Store prefs, String key, String arabic, boolean withFamily,
                                 Task task, Listener listener) throws Exception {
        // Normalised paragraphs are joined by blank lines, which prompt rule 2 maps one to one.
        String text = String.join("\n\n", paragraphs(arabic));
        List<String> models = new ArrayList<>();
        String remembered = prefs.geminiModel();
        if (!remembered.isEmpty()) models.add(remembered);
        for (String m : MODELS) if (!models.contains(m)) models.add(m);
        HttpErr lastErr = null;
        for (int mi = 0; mi < models.size(); mi++) {
            String model = models.get(mi);
            if (task.cancelled) return "";
            try {
                // Thinking fallback chain: 2.x models try budget 0, then no
                // config; others try MINIMAL, LOW, then no config. A level is
                // skipped only when the API rejects it with a 400 about "think".
                String out = null;
                // gemini-2.x models take a thinking budget of 0; other models take a thinking
                // level. Both chains end with no thinkingConfig.
                int[] levels = model.startsWith("gemini-2.")
                        ? new int[]{T_BUDGET0, T_NONE} : new int[]{T_MINIMAL, T_LOW, T_NONE};
                for (int li = 0; ; li++) {
                    try {
                        out = geminiCall(model, key, text, levels[li], withFamily, task, listener);
                        break;
                    } catch (HttpErr e) {
                        String eb = e.body == null ? "" : e.body.toLowerCase();
                        // A level is skipped only on a 400 whose body mentions "think", and never
                        // past the last level. So li stays in range and the loop ends by break or
                        // throw.
                        if (e.code == 400 && eb.contains("think") && li < levels.length - 1)
                            continue;   // this model rejected the level -> next
                        throw e;
                    }
                }
                // The model is saved only when it differs from the remembered one.
                if (!model.equals(remembered)) prefs.setGeminiModel(model);
                return out;
            } catch (HttpErr e) {
                String b = e.body == null ? "" : e.body;
                // Only these key errors abort the whole model loop. A 403 is not among them and
                // moves on to the next model below.
                if (b.contains("API_KEY_INVALID") || b.contains("API key not valid") || e.code == 401)
                    throw e;
                // Once a 429 is recorded it stays the reported error.
                if (lastErr == null || lastErr.code != 429) lastErr = e;
                // These codes move on to the next model; anything else is fatal.
                if (e.code == 404 || e.code == 429 || e.code == 403 || e.code == 400 || e.code >= 500) continue;
                throw e;
            }
        }
        if (lastErr != null) throw lastErr;
        return "";
    }

    /** One SSE call to :streamGenerateContent. The text of every data: event
     *  is concatenated (thought parts skipped by {@link #sseText}) and
     *  progress is posted at most every 180 ms. Returns "" if cancelled
     *  mid-stream. */
    private static String geminiCall(String model, String key, String text, int thinkingLevel,
                                     boolean withFamily, Task task, Listener listener) throws Exception {
        JSONObject sys = new JSONObject().put("parts",
            new JSONArray().put(new JSONObject().put("text", prompt(withFamily))));
        JSONObject content = new JSONObject().put("role", "user").put("parts",
            new JSONArray().put(new JSONObject().put("text", text)));
        JSONObject gen = new JSONObject().put("temperature", 0.3).put("maxOutputTokens", 16000);
        // T_NONE adds no thinkingConfig at all.
        if (thinkingLevel == T_BUDGET0) {        // budget 0 -> no thinking
            gen.put("thinkingConfig", new JSONObject().put("thinkingBudget", 0));
        } else if (thinkingLevel == T_MINIMAL) {
            gen.put("thinkingConfig", new JSONObject().put("thinkingLevel", "minimal"));
        } else if (thinkingLevel == T_LOW) {
            gen.put("thinkingConfig", new JSONObject().put("thinkingLevel", "low"));
        }
        JSONObject body = new JSONObject()
            .put("systemInstruction", sys)
            .put("contents", new JSONArray().put(content))
            .put("generationConfig", gen);
        // Safety blocking is turned off for all four harm categories.
        JSONArray safety = new JSONArray();
        for (String cat : new String[]{"HARM_CATEGORY_HARASSMENT", "HARM_CATEGORY_HATE_SPEECH",
                "HARM_CATEGORY_SEXUALLY_EXPLICIT", "HARM_CATEGORY_DANGEROUS_CONTENT"})
            safety.put(new JSONObject().put("category", cat).put("threshold", "BLOCK_NONE"));
        body.put("safetySettings", safety);

        HttpURLConnection c = (HttpURLConnection) new URL(
            "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":streamGenerateContent?alt=sse")
            .openConnection();
        // The connection is published before connecting, so cancel() can disconnect it and end a
        // blocked connect or read with an exception.
        task.conn = c;
        c.setConnectTimeout(15000);
        // The read timeout limits each wait for data, not the whole stream.
        c.setReadTimeout(60000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("x-goog-api-key", key);
        c.setRequestProperty("X-Android-Package", "com.solderel.library");
        c.setRequestProperty("X-Android-Cert", "YOUR_SIGNING_CERT_SHA1");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        if (code != 200) {
            String eb = "";
            // The error body is read best-effort; translate() and gemini() classify failures by
            // it.
            try { InputStream es = c.getErrorStream(); if (es != null) eb = new String(readAll(es), StandardCharsets.UTF_8); } catch (Exception ignored) {}
            c.disconnect();
            throw new HttpErr(code, eb);
        }
        StringBuilder acc = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            String line; long lastUi = 0;
            while ((line = br.readLine()) != null) {
                // Checked once per line. A cancel usually ends readLine() with an exception from
                // the disconnect before this runs.
                if (task.cancelled) return "";
                String piece = sseText(line);
                if (piece == null || piece.isEmpty()) continue;
                acc.append(piece);
                long now = System.currentTimeMillis();
                // lastUi starts at 0, so the first non-empty piece is always posted. After that,
                // progress is posted at most every 180 ms. The final text arrives through done(),
                // not progress().
                if (now - lastUi > 180) {
                    final String snap = tidy(acc.toString());
                    Async.MAIN.post(() -> { if (!task.cancelled) listener.progress(snap, GEMINI); });
                    lastUi = now;
                }
            }
        } finally {
            c.disconnect();
        }
        // Returned untidied; finish() tidies it before caching and delivery.
        return acc.toString();
    }

    /** Extract the text of ONE raw SSE line: the concatenated non-thought
     *  parts of the first candidate. Returns null on a non-data, empty,
     *  "[DONE]" or malformed line, or when there are no candidates, content
     *  or parts. */
    static String sseText(String line) {
        if (line == null || !line.startsWith("data:")) return null;
        // Drops the five-character "data:" prefix; trim also accepts "data: {...}".
        String data = line.substring(5).trim();
        if (data.isEmpty() || data.equals("[DONE]")) return null;
        try {
            JSONObject o = new JSONObject(data);
            JSONArray cands = o.optJSONArray("candidates");
            if (cands == null || cands.length() == 0) return null;
            JSONObject content = cands.getJSONObject(0).optJSONObject("content");
            if (content == null) return null;
            JSONArray parts = content.optJSONArray("parts");
            if (parts == null) return null;
            StringBuilder acc = new StringBuilder();
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                // Thought parts are dropped so model reasoning never enters the translation.
                if (part.optBoolean("thought", false)) continue;
                acc.append(part.optString("text", ""));
            }
            return acc.toString();
        } catch (Exception e) { return null; }
    }

    /** HTTP failure carrying the status code and, when read, the error body. */
    static final class HttpErr extends IOException {
        final int code; final String body;
        HttpErr(int code, String body) { super("HTTP " + code); this.code = code; this.body = body; }
    }

    // ---------------- Google Translate fallback ----------------

    /** Translate paragraph groups one call at a time, posting progress after
     *  each group. */
    private static String google(String arabic, boolean withFamily,
                                 Task task, Listener listener) throws Exception {
        List<String> paras = paragraphs(arabic);
        // Each Translation call carries at most 3500 characters.
        List<List<String>> groups = group(paras, 3500);

        final StringBuilder acc = new StringBuilder();
        for (List<String> g : groups) {
            if (task.cancelled) return "";
            for (String part : googleGroup(g, task)) {
                String translated = part.trim();
                // Pieces that translate to nothing leave no empty paragraph behind.
                if (translated.isEmpty()) continue;
                if (acc.length() > 0) acc.append("\n\n");
                // Newlines inside a returned piece become paragraph breaks, matching how
                // paragraphs() splits the text again.
                acc.append(translated.replaceAll("\\n+", "\n\n"));
            }
            // Progress snapshots get the Salawat rewrite here; the final result gets it in
            // translate().
            final String snap = fixSalawat(acc.toString(), withFamily);
            Async.MAIN.post(() -> { if (!task.cancelled) listener.progress(snap, GOOGLE); });
        }
        return acc.toString();
    }

    /** Pack paragraphs into groups for ONE Translation call: at most
     *  {@code maxChars} characters and 60 pieces; paragraphs over 1500
     *  characters are split at a space. */
    static List<List<String>> group(List<String> paras, int maxChars) {
        List<List<String>> out = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        int curLen = 0;
        for (String para : paras) {
            List<String> parts = new ArrayList<>();
            String rest = para;
            // Cuts at the last space at or before index 1500. If that space is before 750, or
            // there is none (-1), it hard-cuts at 1500. Example: a 4000-character run without
            // spaces becomes pieces of 1500, 1500 and 1000.
            while (rest.length() > 1500) {
                int cut = rest.lastIndexOf(' ', 1500);
                if (cut < 750) cut = 1500;
                parts.add(rest.substring(0, cut).trim());
                rest = rest.substring(cut).trim();
            }
            if (!rest.isEmpty()) parts.add(rest);
            for (String piece : parts) {
                if (cur.isEmpty() || curLen + piece.length() <= maxChars) {
                    cur.add(piece); curLen += piece.length();
                    // A group is closed at 60 pieces whatever its length. An empty group is always
                    // accepted, so a piece over maxChars still gets a group of its own.
                    if (cur.size() >= 60) { out.add(cur); cur = new ArrayList<>(); curLen = 0; }
                } else {
                    out.add(cur); cur = new ArrayList<>();
                    cur.add(piece); curLen = piece.length();
                }
            }
        }
        // Empty input yields no groups, so google() returns "".
        if (!cur.isEmpty()) out.add(cur);
        return out;
    }

    /** One GROUP per Translation call. The endpoint that last worked is tried
     *  first, then the others in rotation; a paragraph-count mismatch counts
     *  as a failure except on the last-resort gtx endpoint. */
    private static List<String> googleGroup(List<String> group, Task task) throws Exception {
        // Read once so a concurrent worker changing it does not alter this rotation halfway
        // through.
        int preferred = goodProvider;
        Exception last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            // Rotation from the remembered endpoint; for example, preferred 1 tries 1, 2, then 0.
            int pick = (preferred + attempt) % 3;
            if (task.cancelled) return new ArrayList<>();
            try {
                List<String> parts = pick == 0 ? viaPa(group, task)
                    : pick == 1 ? viaClients5(group, task) : viaGtx(group, task);
                // The gtx answer is accepted even when its count differs, because its lines cannot
                // be aligned with pieces anyway. translate-pa and clients5 must return exactly one
                // string per piece. The endpoint that succeeded becomes the first one tried next
                // time.
                if (parts.size() == group.size() || pick == 2) { goodProvider = pick; return parts; }
                last = new IOException("count mismatch");
            } catch (Exception e) { last = e; }
        }
        throw last != null ? last : new IOException("translate failed");
    }

    private static HttpURLConnection post(String url, String ctype, byte[] body, Task task) throws IOException {
        return post(url, ctype, body, task, null, null);
    }

    private static HttpURLConnection post(String url, String ctype, byte[] body, Task task,
                                          String keyHeader, String keyValue) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        task.conn = c;
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", ctype);
        c.setRequestProperty("User-Agent",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 Mobile Safari/537.36");
        // Optional extra header (the API key for the translate-pa endpoint).
        if (keyHeader != null) c.setRequestProperty(keyHeader, keyValue);
        // Only the body is sent here; the response is not read until read().
        try (OutputStream os = c.getOutputStream()) { os.write(body); }
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        try {
            int code = c.getResponseCode();
            // No error body is read for these endpoints, so HttpErr.body is null.
            if (code != 200) throw new HttpErr(code, null);
            return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            // Disconnects whether the read succeeds or throws.
            c.disconnect();
        }
    }

    /** Primary: translate-pa translateHtml, one HTML-escaped entry per paragraph. */
    static List<String> viaPa(List<String> paras, Task task) throws Exception {
        String url = "https://translate-pa.googleapis.com/v1/translateHtml?key=" + PA_KEY;
        JSONArray divs = new JSONArray();
        for (String p : paras) divs.put(htmlEsc(p));
        // Request shape: [[escaped pieces], "ar", target], followed by "te_lib".
        JSONArray req = new JSONArray()
            .put(divs).put("ar").put(target());
        String body = new JSONArray().put(req).put("te_lib").toString();
        return parsePa(read(post(url, "application/json+protobuf",
            body.getBytes(StandardCharsets.UTF_8), task, "X-Goog-API-Key", PA_KEY)));
    }

    /** [[des1, des2, ...]] */
    static List<String> parsePa(String json) throws Exception {
        JSONArray arr = new JSONArray(json).getJSONArray(0);
        List<String> out = new ArrayList<>();
        // Missing entries become "" so the count stays intact for the mismatch check.
        for (int i = 0; i < arr.length(); i++) out.add(htmlUnesc(arr.optString(i, "")));
        return out;
    }

    /** clients5 dict-chrome-ex: one q per paragraph, bare-array answer. */
    static List<String> viaClients5(List<String> paras, Task task) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String p : paras) {
            if (body.length() > 0) body.append('&');
            body.append("q=").append(URLEncoder.encode(p, "UTF-8"));
        }
        HttpURLConnection c = post("https://clients5.google.com/translate_a/t?client=dict-chrome-ex"
                + "&sl=ar&tl=" + target(),
            "application/x-www-form-urlencoded;charset=UTF-8",
            body.toString().getBytes(StandardCharsets.UTF_8), task);
        return parseClients5(read(c));
    }

    /** ["x","y"] (usually) or a bare string (single q). */
    static List<String> parseClients5(String raw) throws Exception {
        List<String> out = new ArrayList<>();
        Object parsed = new JSONTokener(raw).nextValue();
        // A single q may be answered with a bare string instead of an array.
        if (parsed instanceof String) { out.add((String) parsed); return out; }
        JSONArray arr = (JSONArray) parsed;
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.get(i);
            // An element that is itself an array contributes only its first string.
            out.add(o instanceof JSONArray ? ((JSONArray) o).optString(0, "") : String.valueOf(o));
        }
        return out;
    }

    /** Last resort: translate_a/single with the paragraphs joined by newlines;
     *  the answer is split back into its non-blank lines. */
    private static List<String> viaGtx(List<String> paras, Task task) throws Exception {
        HttpURLConnection c = post("https://translate.googleapis.com/translate_a/single"
                + "?client=gtx&sl=ar&tl=" + target()
                + "&dt=t&ie=UTF-8&oe=UTF-8",
            "application/x-www-form-urlencoded;charset=UTF-8",
            ("q=" + URLEncoder.encode(String.join("\n", paras), "UTF-8")).getBytes(StandardCharsets.UTF_8), task);
        List<String> out = new ArrayList<>();
        for (String line : parseGoogle(read(c)).split("\n")) {
            if (!line.trim().isEmpty()) out.add(line);
        }
        return out;
    }

    /** Google `client=gtx` response → stitched translation.
     *  Yields data[0] = [[seg,src,...],...]; translation = concat seg[0]. */
    static String parseGoogle(String raw) throws Exception {
        JSONArray data = new JSONArray(raw);
        JSONArray segs = data.getJSONArray(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segs.length(); i++) {
            JSONArray s = segs.optJSONArray(i);
            // Segments whose first element is null or not a string add nothing.
            if (s == null || s.isNull(0)) continue;
            Object seg = s.get(0);
            if (seg instanceof String) sb.append((String) seg);
        }
        return sb.toString();
    }

    // ---------------- Helpers ----------------

    /** Escape a paragraph for HTML-protocol transport. */
    static String htmlEsc(String s) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Turn <br> into newlines, drop other tags, decode entities. */
    static String htmlUnesc(String s) {
        // <br> is turned into a newline before other tags are stripped; otherwise it would be
        // dropped with them.
        s = s.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A number that fails to parse becomes "?".
            int cp = '?';
            try { cp = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16); } catch (Exception ignored) {}
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(cp))));
        }
        m.appendTail(sb);
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return sb.toString().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    static String reason(Exception e) {
        // Produces, for example, "<friendly text> (HTTP 429)" or "<friendly text> (IOException)".
        String code = e instanceof HttpErr ? "HTTP " + ((HttpErr) e).code : e.getClass().getSimpleName();
        return Net.friendlyError(e) + " (" + code + ")";
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = s.read(b)) > 0) buf.write(b, 0, n);
            return buf.toByteArray();
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, giving 32 characters for MD5.
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            // Used only if MD5 is unavailable, and yields a shorter hex name.
            return Integer.toHexString(s.hashCode());
        }
    }
}
