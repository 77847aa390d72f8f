/*
 * Holds the app's interface strings and category names in Arabic, Urdu and English, and picks the
 * text for the current language. A static block fills the key table M through s() and the category
 * table CATS through c() once, when the class is loaded. set() or wrap() chooses the language and
 * updates the shared lang/idx pair that every lookup reads; until one of them runs, Arabic is
 * used. t() and f() resolve keys and fall back to the Arabic entry, while index 3 is served from
 * Fa.S and Fa.CAT instead of these arrays. Helpers such as pos(), volText(), books() and cat()
 * build display text on top of t() and f().
 */
package com.solderel.library;

import android.content.Context;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Used only through static members, with all state static and shared by the whole process; the
 * private constructor keeps it from being instantiated.
 */
final class L {
    /**
     * Current language code, starting as "ar" so lookups made before set() or wrap() return
     * Arabic. set() is its only writer and always stores one of the four CODES values.
     */
    private static String lang = "ar";
    // 0 = ar, 1 = ur, 2 = en, 3 = fa
    private static int idx = 0;

    /**
     * Maps a normalized Arabic category name to a two-slot array {Urdu, English}. Keys pass
     * through norm() when stored by c() and when looked up by cat(), so both sides fold spelling
     * variants the same way.
     */
    private static final Map<String, String[]> CATS = new HashMap<>();
    /**
     * Maps a string key to {Arabic, Urdu, English}, in the same order as idx 0 to 2. The initial
     * capacity is set up front for the many entries the static block adds.
     */
    private static final Map<String, String[]> M = new HashMap<>(400);

    // Language codes in index order, and each language's own name in the same order.
    static final String[] CODES = {"ar", "ur", "en", "fa"};
    /**
     * NATIVE[i] is the language of CODES[i] written in that language, so a picker can show both
     * arrays with the same index that idx uses.
     */
    static final String[] NATIVE = {"العربية", "اردو", "English", "فارسی"};

    private L() {}

    static String lang() { return lang; }
    static int index() { return idx; }
    /**
     * Every language except English counts as right-to-left, so Urdu and Persian are treated like
     * Arabic here.
     */
    static boolean rtl() { return !"en".equals(lang); }
    /**
     * Returns 1 for right-to-left and 0 for left-to-right; these equal Android's
     * View.LAYOUT_DIRECTION_RTL and LAYOUT_DIRECTION_LTR constants.
     */
    static int dir() { return rtl() ? 1 : 0; }
    static boolean en() { return "en".equals(lang); }

    /**
     * Normalizes any input to one of the four codes. Exact "ur", "en" or "fa" is kept; everything
     * else, including null, "" or a region-tagged code such as "en-US", becomes "ar". idx is then
     * derived from the normalized lang rather than from the input, so the two fields agree; for
     * example set("fa") gives lang "fa" and idx 3.
     */
    static void set(String value) {
        lang = "ur".equals(value) ? "ur" : "en".equals(value) ? "en" : "fa".equals(value) ? "fa" : "ar";
        idx = lang.equals("ur") ? 1 : lang.equals("en") ? 2 : lang.equals("fa") ? 3 : 0;
    }

    /**
     * Applies the stored language to a context. It reads Store.get(context).lang() through set(),
     * makes that language the JVM default locale, and returns a new context whose configuration
     * carries the locale and its layout direction. The configuration is copied first, so the
     * passed context's own configuration object is left as it was.
     */
    static Context wrap(Context context) {
        Store store = Store.get(context); set(store.lang());
        // Builds a language-only locale such as "ur" with no country. Locale.setDefault is
        // process-wide, so any String.format elsewhere without an explicit locale follows it too;
        // f() avoids that by passing Locale.US.
        Locale locale = new Locale(lang); Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // The direction is derived from the locale, so ar, ur and fa get right-to-left layouts and
        // en left-to-right, matching rtl().
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Resolves a key to text for the current language. A key missing from M comes back unchanged,
     * so a missing entry shows on screen as its key instead of failing. Index 3 reads Fa.S, and
     * the other indexes read their column; in both paths a null or empty result falls back to the
     * Arabic column values[0]. Example: with idx 2, t("live") gives "Live" and t("no_such_key")
     * gives "no_such_key".
     */
    static String t(String key) {
        String[] values = M.get(key);
        if (values == null) return key;
        // This branch must come before values[idx] because every array from s() has length 3, so
        // values[3] would throw ArrayIndexOutOfBoundsException. Because the M check runs first,
        // Fa.S is only reached for keys that also exist in M.
        if (idx == 3) {
            String value = Fa.S.get(key);
            return value != null && !value.isEmpty() ? value : values[0];
        }
        String value = values[idx];
        return value == null || value.isEmpty() ? values[0] : value;
    }

    /**
     * Formats the resolved template with Locale.US, so %d placeholders print ASCII digits whatever
     * language is selected; for example f("dl_running", 40) in English gives "Downloading 40%".
     * Templates with %d need an integer argument, while %s accepts any object. Positional forms
     * such as %1$s let one column reorder arguments while callers keep the same order.
     */
    static String f(String key, Object... args) {
        return String.format(Locale.US, t(key), args);
    }

    /**
     * Joins the volume label and the page label with a middle dot. Example in English: pos("2",
     * null, "15") makes volText return "Volume 2", giving "Volume 2 · Page 15".
     */
    static String pos(String volume, String volumeName, String page) {
        return volText(volume, volumeName) + " · " + f("page_n", page);
    }

    /**
     * Chooses the volume's display name: volumeName if it is non-empty, else the volume code, else
     * "". It returns the "intro" text when that name starts with the Arabic prefix shown, or when
     * the volume code is "0" and the name is not all digits; otherwise it fills vol_n. Examples:
     * ("0", "") gives "Introduction" in English, ("0", "0") gives "Volume 0", and ("3", "المقدمة")
     * gives "Introduction".
     */
    static String volText(String volume, String volumeName) {
        if (volumeName == null || volumeName.isEmpty()) volumeName = volume;
        if (volumeName == null) volumeName = "";
        // matches() must cover the whole string, so "12" counts as digits but "12a" and "" do not.
        // That is why an empty name with volume "0" is treated as the introduction.
        if (volumeName.startsWith("المقدم") || ("0".equals(volume) && !volumeName.matches("\\d+"))) return t("intro");
        return f("vol_n", volumeName);
    }

    /**
     * Exactly one uses the fixed singular entry. Every other count, including 0 and negatives,
     * goes through n_books with n boxed and printed by %s; for example books(3) in English gives
     * "3 books" and books(1) gives "1 book".
     */
    static String books(int n) { return n == 1 ? t("one_book") : f("n_books", n); }
    /**
     * Same rule as books(): vols(1) uses the singular entry and vols(4) in English gives "4
     * volumes".
     */
    static String vols(int n) { return n == 1 ? t("one_vol") : f("n_vols", n); }

    /**
     * Folds spelling variants into one form so that names spelled differently compare equal.
     * Underscores become spaces, and characters in the bracketed Unicode class (combining vowel
     * marks, superscript alef and tatweel) are removed. The three alef forms listed become bare
     * alef, ta marbuta becomes ha, alef maksura and Persian ya become Arabic ya, and Persian kaf
     * becomes Arabic kaf. null becomes "".
     */
    static String norm(String value) {
        if (value == null) return "";
        // Underscores are turned into spaces before whitespace runs are collapsed, so
        // "علوم__القرآن" ends up with a single space after trimming.
        return value.replace('_', ' ')
            .replaceAll("[\\u064B-\\u0652\\u0670\\u0640]", "")
            .replaceAll("[أإٱ]", "ا")
            .replace('ة', 'ه').replace('ى', 'ي').replace('ی', 'ي').replace('ک', 'ك')
            .replaceAll("\\s+", " ").trim();
    }

    /**
     * Translates a category label for display. The label is shown with underscores as spaces, and
     * Arabic (idx 0) keeps it as it is. Index 3 looks the normalized label up in Fa.CAT; Urdu and
     * English use CATS, where slot idx-1 selects Urdu (idx 1 to slot 0) or English (idx 2 to slot
     * 1). A label with no entry falls back to the spaced Arabic text. Example: cat("أصول_الفقه")
     * in English gives "Principles of jurisprudence".
     */
    static String cat(String value) {
        if (value == null) return "";
        // The normalized form serves only as a lookup key; the fallback returned below keeps the
        // label's original letters and marks.
        String display = value.replace('_', ' ').trim();
        if (idx != 0) {
            // The index-3 branch never consults CATS, so a label missing from Fa.CAT is shown in
            // Arabic even when CATS has an entry for it.
            if (idx == 3) { String mapped = Fa.CAT.get(norm(display)); if (mapped != null) return mapped; }
            else { String[] values = CATS.get(norm(display)); if (values != null) return values[idx - 1]; }
        }
        return display;
    }

    /**
     * Registers a category under its normalized Arabic name. A later c() whose name normalizes to
     * the same key replaces the earlier pair, because HashMap.put overwrites.
     */
    private static void c(String arabic, String ur, String en) { CATS.put(norm(arabic), new String[]{ur, en}); }
    /**
     * Registers a key with its Arabic, Urdu and English texts in idx order; repeating a key
     * replaces the earlier texts.
     */
    private static void s(String key, String ar, String ur, String en) { M.put(key, new String[]{ar, ur, en}); }

    static {
        // --- Brand & global -----------------------------------------------
        s("app_name", "مكتبة الولاية", "مکتبۃ الولایہ", "Al-Wilayah Library");
        s("brand", "القناة النموذجية", "نمونہ چینل", "Sample Channel");
        // The Arabic and Urdu columns append the Latin form of the name after a middle dot, while
        // the English column states it once.
        s("brand_by", "تقدمة القناة النموذجية · Sample Channel", "پیشکش: نمونہ چینل · Sample Channel", "Presented by Sample Channel");
        s("brand_tagline", "ملاذ إلهي لكل بيت", "ہر گھر کے لیے ایک الٰہی پناہ گاہ", "A divine refuge for every home");
        s("home_tagline", "آلاف الكتب الإسلامية بين يديك", "ہزاروں اسلامی کتابیں آپ کے ہاتھوں میں", "Thousands of Islamic books in your hands");
        s("watch_live", "مشاهدة البث المباشر", "براہ راست نشریات دیکھیں", "Watch live");
        s("live", "مباشر", "براہ راست", "Live");
        s("live_title", "القناة النموذجية · بث مباشر", "نمونہ چینل · براہ راست", "Sample Channel · Live");
        s("live_card_t", "شاهد القناة النموذجية مباشرة", "نمونہ چینل براہ راست دیکھیں", "Watch Sample Channel live");
        s("live_card_s", "بث متواصل على مدار الساعة داخل التطبيق", "ایپ کے اندر چوبیس گھنٹے مسلسل نشریات", "Round-the-clock streaming inside the app");
        // The digits are written in each column's own script and there is no placeholder, so this
        // text is unaffected by the Locale.US formatting in f().
        s("live_247", "بث مباشر ٢٤/٧", "براہ راست ۲۴/۷", "Live 24/7");
        s("live_desc", "القناة النموذجية شبكة إسلامية تبث البرامج الدينية والمجالس والمحاضرات والأدعية على مدار الساعة. يمكنك كتم الصوت أو المشاهدة بملء الشاشة أو وضعها في نافذة عائمة أثناء استخدام تطبيقات أخرى.", "نمونہ چینل ایک اسلامی نیٹ ورک ہے جو دینی پروگرام، مجالس، خطابات اور دعائیں چوبیس گھنٹے نشر کرتا ہے۔ آپ آواز بند کر سکتے ہیں، پوری اسکرین پر دیکھ سکتے ہیں یا دوسری ایپس استعمال کرتے ہوئے اسے تیرتی کھڑکی میں رکھ سکتے ہیں۔", "Sample Channel is an Islamic network broadcasting religious programmes, gatherings, lectures and supplications around the clock. You can mute it, watch it full screen, or keep it in a floating window while using other apps.");
        s("back", "رجوع", "واپس", "Back");
        s("mute", "كتم الصوت", "آواز بند", "Mute");
        s("unmute", "تشغيل الصوت", "آواز کھولیں", "Unmute");
        s("muted_hint", "الصوت مكتوم · اضغط للتشغيل", "آواز بند ہے · کھولنے کے لیے تھپتھپائیں", "Muted · tap to unmute");
        s("fullscreen", "ملء الشاشة", "پوری اسکرین", "Full screen");
        s("exit_fullscreen", "الخروج من ملء الشاشة", "پوری اسکرین سے باہر", "Exit full screen");
        s("pip", "صورة داخل صورة", "تصویر میں تصویر", "Picture in picture");
        s("go_live", "العودة إلى البث المباشر", "براہ راست نشریات پر واپس", "Back to live");
        s("play", "تشغيل", "چلائیں", "Play");
        s("pause", "إيقاف مؤقت", "روکیں", "Pause");
        // This has the same Arabic and Urdu text as "loading" but is a separate key, so either can
        // be changed on its own.
        s("buffering", "جارٍ التحميل…", "لوڈ ہو رہا ہے…", "Buffering…");
        s("stream_offline", "البث المباشر غير متاح حاليًا", "براہ راست نشریات اس وقت دستیاب نہیں", "The live stream is unavailable right now");
        s("stream_offline_m", "تحقق من اتصالك بالإنترنت. سنعيد المحاولة تلقائيًا.", "اپنا انٹرنیٹ کنکشن چیک کریں۔ ہم خود بخود دوبارہ کوشش کریں گے۔", "Check your internet connection. We will retry automatically.");
        s("share_channel", "مشاركة القناة", "چینل شیئر کریں", "Share channel");
        s("share_live_text", "شاهد القناة النموذجية مباشرة", "نمونہ چینل براہ راست دیکھیں", "Watch Sample Channel live");
        s("about_channel", "عن القناة", "چینل کے بارے میں", "About the channel");
        s("visit_site", "الموقع الرسمي للقناة", "چینل کی سرکاری ویب سائٹ", "Official channel website");
        s("tab_home", "الرئيسية", "ہوم", "Home");
        s("tab_search", "البحث", "تلاش", "Search");
        s("tab_saved", "المحفوظات", "محفوظ", "Saved");
        s("tab_settings", "الإعدادات", "ترتیبات", "Settings");
        s("loading", "جارٍ التحميل…", "لوڈ ہو رہا ہے…", "Loading…");
        s("load_failed", "تعذر التحميل", "لوڈ نہیں ہو سکا", "Loading failed");
        s("retry", "إعادة المحاولة", "دوبارہ کوشش", "Retry");
        s("cancel", "إلغاء", "منسوخ", "Cancel");
        s("search", "بحث", "تلاش", "Search");
        s("share", "مشاركة", "شیئر", "Share");
        s("copied", "تم النسخ", "کاپی ہو گیا", "Copied");
        s("deleted", "تم الحذف", "حذف ہو گیا", "Deleted");
        s("cleared", "تم المسح", "صاف ہو گیا", "Cleared");
        s("clear", "مسح", "صاف کریں", "Clear");
        s("delete", "حذف", "حذف کریں", "Delete");
        s("ok", "حسنًا", "ٹھیک ہے", "OK");
        s("err_offline", "لا يوجد اتصال بالإنترنت", "انٹرنیٹ کنکشن نہیں ہے", "No internet connection");
        s("err_timeout", "انتهت مهلة الاتصال، حاول مرة أخرى", "کنکشن کا وقت ختم ہو گیا، دوبارہ کوشش کریں", "The connection timed out, try again");
        s("err_404", "الصفحة المطلوبة غير موجودة", "مطلوبہ صفحہ نہیں ملا", "The page was not found");
        s("err_5xx", "الخادم مشغول حاليًا، حاول بعد قليل", "سرور اس وقت مصروف ہے، کچھ دیر بعد کوشش کریں", "The server is busy, try again shortly");
        // This is the general error text, worded around the connection in all three columns.
        s("err_generic", "خطأ في تحميل المحتوى، تحقق من اتصالك", "مواد لوڈ کرنے میں خرابی، اپنا کنکشن چیک کریں", "Could not load the content, check your connection");

        // --- Libraries & counts -------------------------------------------
        s("lib_main", "المكتبة الرئيسية", "مرکزی کتب خانہ", "Main library");
        s("lib_main_short", "الرئيسية", "مرکزی", "Main");
        s("lib_sunni", "مكتبة أهل السنة", "اہل سنت کتب خانہ", "Sunni library");
        s("lib_sunni_short", "أهل السنة", "اہل سنت", "Sunni");
        // The singular entries carry their own wording (a word in Arabic, a written digit in Urdu
        // and English) because books(1) and vols(1) bypass the n_books and n_vols templates.
        s("one_book", "كتاب واحد", "۱ کتاب", "1 book");
        // Uses %s, so both the boxed counts from books() and already formatted strings can be
        // passed.
        s("n_books", "%s كتاب", "%s کتابیں", "%s books");
        s("one_vol", "جزء واحد", "۱ جلد", "1 volume");
        s("n_vols", "%s جزء", "%s جلدیں", "%s volumes");
        s("vols_badge", "%s ج", "%s جلد", "%s vol.");
        s("books_unit", "الكتب", "کتابیں", "Books");
        s("vols_unit", "الأجزاء", "جلدیں", "Volumes");
        s("authors_unit", "المؤلفون", "مصنفین", "Authors");
        s("books_unit_l", "كتاب", "کتاب", "books");
        // The Urdu column puts the total (%2$s) before the current count (%1$s), while callers
        // pass the same argument order for every language. Example: f("x_of_y", 5, 20, "books") in
        // English gives "5 of 20 books".
        s("x_of_y", "%1$s من %2$s %3$s", "%2$s میں سے %1$s %3$s", "%1$s of %2$s %3$s");
        // This is the same pattern, a number then a unit, in all three columns.
        s("y_total", "%1$s %2$s", "%1$s %2$s", "%1$s %2$s");

        // --- Home ----------------------------------------------------------
        s("home_search_hint", "ابحث في العناوين ونصوص الكتب…", "کتابوں کے عنوانات اور متن میں تلاش…", "Search titles and book texts…");
        s("continue_section", "متابعة القراءة", "مطالعہ جاری رکھیں", "Continue reading");
        s("quick_access", "وصول سريع", "فوری رسائی", "Quick access");
        s("all_books", "كل الكتب", "تمام کتابیں", "All books");
        s("authors", "المؤلفون", "مصنفین", "Authors");
        s("adv_short", "بحث متقدم", "جدید تلاش", "Advanced search");
        s("saved", "المحفوظات", "محفوظ شدہ", "Saved");
        s("recent_books", "كتب شوهدت مؤخرًا", "حال ہی میں دیکھی گئی کتابیں", "Recently viewed books");
        s("sections", "الأقسام", "شعبے", "Sections");
        s("language", "اللغة", "زبان", "Language");

        // --- Browse list ---------------------------------------------------
        s("list_empty_t", "لا توجد نتائج", "کچھ نہیں ملا", "Nothing found");
        s("list_empty_m", "هذه المجموعة فارغة حاليًا", "یہ مجموعہ اس وقت خالی ہے", "This collection is empty for now");
        s("all_books_chip", "كل الكتب", "تمام کتابیں", "All books");
        s("filter_author", "ابحث عن مؤلف…", "مصنف تلاش کریں…", "Find an author…");
        s("filter_book", "تصفية حسب العنوان أو المؤلف…", "عنوان یا مصنف سے چھانٹیں…", "Filter by title or author…");
        s("sort_title_dlg", "ترتيب القائمة", "فہرست کی ترتیب", "Sort the list");
        s("sort_original", "الترتيب الأصلي", "اصل ترتیب", "Original order");
        s("sort_name", "حسب الاسم", "نام کے لحاظ سے", "By name");
        s("sort_title", "حسب العنوان", "عنوان کے لحاظ سے", "By title");
        s("sort_author", "حسب المؤلف", "مصنف کے لحاظ سے", "By author");
        s("sort_most_books", "الأكثر كتبًا", "زیادہ کتابیں", "Most books");
        s("sort_most_vols", "الأكثر أجزاءً", "زیادہ جلدیں", "Most volumes");
        // English wraps the argument in curly quotes and Arabic and Urdu use guillemets; the %s is
        // filled by f().
        s("search_texts_of", "البحث في نصوص «%s»", "«%s» کے متن میں تلاش", "Search the texts of “%s”");
        s("type_word", "اكتب كلمة أو عبارة…", "کوئی لفظ یا جملہ لکھیں…", "Type a word or phrase…");
        s("book", "كتاب", "کتاب", "Book");
        s("continue_x", "متابعة القراءة · %s", "مطالعہ جاری رکھیں · %s", "Continue · %s");
        s("read_start", "القراءة من البداية", "شروع سے پڑھیں", "Read from the start");
        s("start_reading", "ابدأ القراءة", "مطالعہ شروع کریں", "Start reading");
        s("index", "الفهرس", "فہرست", "Contents");
        s("search_in_book", "البحث في الكتاب", "کتاب میں تلاش", "Search in book");
        s("saved_state", "محفوظ", "محفوظ ہے", "Saved");
        s("save", "حفظ", "محفوظ کریں", "Save");
        s("pdf", "حفظ PDF", "PDF محفوظ کریں", "Save PDF");
        s("volumes", "الأجزاء", "جلدیں", "Volumes");
        s("intro", "المقدمة", "مقدمہ", "Introduction");
        // The Arabic and Urdu columns share the same abbreviated form.
        s("vol_short", "ج %s", "ج %s", "Vol. %s");
        s("book_card", "بطاقة الكتاب", "کتاب کا تعارف", "Book details");
        s("author", "المؤلف", "مصنف", "Author");
        s("search_in_q", "البحث في «%s»", "«%s» میں تلاش", "Search in “%s”");
        s("word_or_phrase", "كلمة أو عبارة…", "لفظ یا جملہ…", "Word or phrase…");
        s("book_saved", "أضيف الكتاب إلى المحفوظات", "کتاب محفوظ شدہ میں شامل ہو گئی", "Book added to Saved");
        s("book_unsaved", "حذف من المحفوظات", "محفوظ شدہ سے ہٹا دی گئی", "Removed from Saved");
        s("link_unavailable", "هذا الرابط غير متاح في التطبيق", "یہ لنک ایپ میں دستیاب نہیں", "This link is not available in the app");
        s("section_unavailable", "هذا القسم غير متاح في التطبيق", "یہ حصہ ایپ میں دستیاب نہیں", "This section is not available in the app");
        s("dl_started", "بدأ التنزيل… ستجد الملف في مجلد Downloads", "ڈاؤن لوڈ شروع ہو گیا… فائل Downloads فولڈر میں ملے گی", "Download started… you will find the file in Downloads");
        s("dl_failed", "تعذر بدء التنزيل", "ڈاؤن لوڈ شروع نہیں ہو سکا", "Could not start the download");

        // --- Reader --------------------------------------------------------
        s("reader", "القارئ", "ریڈر", "Reader");
        s("find_hint", "ابحث في هذه الصفحة…", "اس صفحے میں تلاش…", "Find in this page…");
        s("opening_page", "جارٍ فتح الصفحة…", "صفحہ کھل رہا ہے…", "Opening the page…");
        s("open_failed", "تعذر فتح الصفحة", "صفحہ نہیں کھل سکا", "Could not open the page");
        s("last_page", "هذه آخر صفحة", "یہ آخری صفحہ ہے", "This is the last page");
        s("first_page", "هذه أول صفحة", "یہ پہلا صفحہ ہے", "This is the first page");
        // vol_n and page_n are the templates that volText() and pos() fill.
        s("vol_n", "الجزء %s", "جلد %s", "Volume %s");
        s("page_n", "الصفحة %s", "صفحہ %s", "Page %s");
        s("page_short", "ص %s", "ص %s", "p. %s");
        s("no_index", "لا يوجد فهرس لهذا الكتاب", "اس کتاب کی کوئی فہرست نہیں", "This book has no contents");
        s("page_saved", "تمت إضافة علامة للصفحة", "صفحے پر نشان لگ گیا", "Page bookmarked");
        s("page_unsaved", "حذفت العلامة", "نشان ہٹا دیا گیا", "Bookmark removed");
        s("m_jump", "الانتقال إلى صفحة…", "صفحے پر جائیں…", "Go to page…");
        s("m_find", "البحث في هذه الصفحة", "اس صفحے میں تلاش", "Find in this page");
        s("m_copy_page", "نسخ نص الصفحة", "صفحے کا متن کاپی کریں", "Copy the page text");
        s("m_share_page", "مشاركة نص الصفحة", "صفحے کا متن شیئر کریں", "Share the page text");
        s("m_refresh", "تحديث الصفحة", "صفحہ تازہ کریں", "Refresh the page");
        s("m_pdf_vol", "حفظ الصفحات بصيغة PDF", "صفحات PDF میں محفوظ کریں", "Save pages as PDF");
        s("pdf_title", "حفظ الصفحات بصيغة PDF", "صفحات PDF میں محفوظ کریں", "Save pages as PDF");
        s("pdf_from", "من الصفحة", "صفحہ سے", "From page");
        s("pdf_to", "إلى الصفحة", "صفحہ تک", "To page");
        s("pdf_make", "إنشاء PDF", "PDF بنائیں", "Make PDF");
        // Uses %d, so f() must receive an integer here; the folder path is literal text in all
        // three columns.
        s("pdf_note", "حتى %d صفحة في كل ملف. يحفظ الملف في مجلد التنزيلات (Download/LanternLibrary).", "ہر فائل میں زیادہ سے زیادہ %d صفحات۔ فائل ڈاؤن لوڈز فولڈر (Download/LanternLibrary) میں محفوظ ہوگی۔", "Up to %d pages per file. The file is saved in Downloads (Download/LanternLibrary).");
        s("pdf_writing", "جارٍ إنشاء ملف PDF…", "PDF فائل بن رہی ہے…", "Writing the PDF…");
        s("pdf_saved_title", "تم حفظ ملف PDF ✓", "PDF فائل محفوظ ہو گئی ✓", "PDF saved ✓");
        // Takes two arguments separated by a blank line (\n\n): the folder first, then a second
        // text.
        s("pdf_saved_msg", "المجلد: %s\n\n%s", "فولڈر: %s\n\n%s", "Folder: %s\n\n%s");
        s("pdf_open", "فتح", "کھولیں", "Open");
        s("pdf_share", "مشاركة", "شیئر", "Share");
        s("pdf_no_viewer", "لا يوجد تطبيق لعرض PDF، يمكنك مشاركته", "PDF دکھانے کی کوئی ایپ نہیں ملی، آپ اسے شیئر کر سکتے ہیں", "No PDF viewer found, you can share it instead");
        // Both placeholders are %d, so progress must be passed as two integers, current then
        // total.
        s("pdf_loading", "جارٍ تجهيز الصفحات… %d / %d", "صفحات تیار ہو رہے ہیں… %d / %d", "Preparing pages… %d / %d");
        s("pdf_bad_range", "أدخل أرقام صفحات صحيحة", "درست صفحہ نمبر درج کریں", "Enter valid page numbers");
        s("dl_book", "تنزيل الكتاب للقراءة دون اتصال", "آف لائن مطالعے کے لیے کتاب ڈاؤن لوڈ کریں", "Download the book for offline reading");
        s("dl_note", "يحفظ الكتاب داخل التطبيق ويفتح دون إنترنت، حتى لو تعذر الوصول إلى موقع المكتبة. يُنصح باستخدام Wi‑Fi.", "کتاب ایپ کے اندر محفوظ ہوتی ہے اور انٹرنیٹ کے بغیر کھلتی ہے، چاہے کتب خانے کی سائٹ دستیاب نہ ہو۔ Wi‑Fi بہتر ہے۔", "The book is stored in the app and opens without internet, even when the library site is unreachable. Wi‑Fi is recommended.");
        s("dl_pick_vols", "اختر الأجزاء المراد تنزيلها", "ڈاؤن لوڈ کے لیے جلدیں منتخب کریں", "Choose the volumes to download");
        s("dl_start", "تنزيل", "ڈاؤن لوڈ", "Download");
        s("dl_queued", "في الانتظار…", "قطار میں…", "Queued…");
        s("dl_preparing", "جارٍ التجهيز…", "تیاری ہو رہی ہے…", "Preparing…");
        // "%%" prints a literal percent sign after the %d value, so 40 becomes "40%".
        s("dl_running", "جارٍ التنزيل %d%%", "ڈاؤن لوڈ ہو رہا ہے %d%%", "Downloading %d%%");
        // Like x_of_y, the Urdu column puts %2$d before %1$d while callers keep one argument
        // order.
        s("dl_pages", "%1$d من %2$d صفحة", "%2$d میں سے %1$d صفحات", "%1$d of %2$d pages");
        s("dl_paused", "متوقف — %d%%", "رکا ہوا — %d%%", "Paused — %d%%");
        s("dl_net_paused", "توقف بسبب انقطاع الاتصال", "کنکشن ٹوٹنے کی وجہ سے رک گیا", "Paused: the connection dropped");
        s("dl_done", "متاح دون اتصال ✓", "آف لائن دستیاب ✓", "Available offline ✓");
        // Mixes %1$d with %2$s, so the first argument must be an integer while the second may be
        // any object.
        s("dl_done_sub", "%1$d صفحة · %2$s", "%1$d صفحات · %2$s", "%1$d pages · %2$s");
        s("dl_partial", "بقيت %d صفحة — اضغط «متابعة» لإعادة المحاولة", "%d صفحات باقی — دوبارہ کوشش کے لیے «جاری رکھیں» دبائیں", "%d pages left — tap “Resume” to try again");
        s("dl_pause", "إيقاف", "روکیں", "Pause");
        s("dl_resume", "متابعة التنزيل", "ڈاؤن لوڈ جاری رکھیں", "Resume download");
        s("dl_confirm_delete", "حذف النسخة المنزلة من «%s»؟", "«%s» کی ڈاؤن لوڈ شدہ نقل حذف کریں؟", "Delete the downloaded copy of “%s”?");
        s("off_started", "بدأ التنزيل — يمكنك متابعة استخدام التطبيق", "ڈاؤن لوڈ شروع ہو گیا — آپ ایپ استعمال کرتے رہیں", "Download started — you can keep using the app");
        s("dl_finished_n", "اكتمل تنزيل «%s»", "«%s» کا ڈاؤن لوڈ مکمل ہو گیا", "“%s” finished downloading");
        s("dl_channel", "تنزيل الكتب", "کتابوں کا ڈاؤن لوڈ", "Book downloads");
        s("seg_offline", "التنزيلات", "ڈاؤن لوڈز", "Downloads");
        s("empty_offline", "لم تنزّل أي كتاب بعد. افتح كتابًا واضغط «تنزيل للقراءة دون اتصال».", "ابھی کوئی کتاب ڈاؤن لوڈ نہیں ہوئی۔ کوئی کتاب کھولیں اور «آف لائن مطالعے کے لیے ڈاؤن لوڈ» دبائیں۔", "No books downloaded yet. Open a book and tap “Download for offline reading”.");
        s("offline_books", "الكتب المنزلة", "ڈاؤن لوڈ شدہ کتابیں", "Downloaded books");
        // Same argument shape as dl_done_sub: an integer count, then a text shown after the middle
        // dot.
        s("offline_books_v", "%1$d كتاب · %2$s", "%1$d کتابیں · %2$s", "%1$d books · %2$s");
        s("from_catalog", "عرض من الفهرس المحفوظ في التطبيق (دون اتصال)", "ایپ میں محفوظ فہرست سے (آف لائن)", "Shown from the catalog saved in the app (offline)");
        s("catalog_t", "فهرس المكتبة دون اتصال", "کتب خانے کی آف لائن فہرست", "Offline library catalog");
        // Both placeholders are %s, so the count may be passed as a number or as an already
        // formatted string.
        s("catalog_v", "%1$s كتاب · حُدّث %2$s", "%1$s کتابیں · تازہ کاری %2$s", "%1$s books · updated %2$s");
        s("catalog_updating", "جارٍ تحديث الفهرس…", "فہرست تازہ ہو رہی ہے…", "Updating the catalog…");
        s("catalog_updated", "تم تحديث الفهرس ✓", "فہرست تازہ ہو گئی ✓", "Catalog updated ✓");
        s("catalog_failed", "تعذر التحديث الآن — يُستخدم الفهرس المحفوظ", "ابھی تازہ نہیں ہو سکی — محفوظ فہرست استعمال ہو رہی ہے", "Could not update now — using the saved catalog");
        s("catalog_confirm", "تحديث فهرس كل الكتب والأقسام من المكتبة الآن؟ (نحو ٣ إلى ٥ ميغابايت). يجري ذلك تلقائيًا كل أسبوع.", "تمام کتابوں اور شعبوں کی فہرست ابھی کتب خانے سے تازہ کریں؟ (تقریباً ۳ سے ۵ میگابائٹ)۔ یہ ہر ہفتے خود بخود ہوتا ہے۔", "Update the list of all books and sections from the library now? (about 3 to 5 MB). This runs by itself every week.");
        s("catalog_update_btn", "تحديث", "تازہ کریں", "Update");
        s("pdf_capped", "حتى %d صفحة في كل ملف", "ہر فائل میں زیادہ سے زیادہ %d صفحات", "Up to %d pages per file");
        s("pdf_failed", "تعذر تجهيز الصفحات، تحقق من اتصالك", "صفحات تیار نہیں ہو سکے، اپنا کنکشن چیک کریں", "Could not prepare the pages, check your connection");
        s("pdf_save_hint", "اختر «حفظ بصيغة PDF» ثم اضغط زر PDF", "«PDF کے طور پر محفوظ کریں» منتخب کریں پھر PDF بٹن دبائیں", "Choose “Save as PDF”, then tap the PDF button");
        s("pdf_range", "الصفحات %d – %d", "صفحات %d – %d", "Pages %d – %d");
        s("pdf_page_missing", "تعذر تحميل هذه الصفحة", "یہ صفحہ لوڈ نہیں ہو سکا", "This page could not be loaded");
        s("volume", "الجزء", "جلد", "Volume");
        s("page_number", "رقم الصفحة", "صفحہ نمبر", "Page number");
        // This hint writes the number in each column's own digits; it has no placeholder.
        s("example_25", "مثال: ٢٥", "مثال: ۲۵", "e.g. 25");
        s("jump_title", "الانتقال إلى صفحة", "صفحے پر جائیں", "Go to page");
        s("go", "اذهب", "جائیں", "Go");
        s("reading_settings", "إعدادات القراءة", "مطالعے کی ترتیبات", "Reading settings");
        s("font_size", "حجم الخط", "فونٹ کا سائز", "Font size");
        s("font_face", "نوع الخط", "فونٹ", "Typeface");
        s("face_naskh", "نسخ", "نسخ", "Naskh");
        s("face_amiri", "أميري", "امیری", "Amiri");
        s("face_system", "خط النظام", "سسٹم فونٹ", "System font");
        s("line_spacing", "تباعد الأسطر", "سطروں کا فاصلہ", "Line spacing");
        s("ls_compact", "متقارب", "گھنا", "Compact");
        s("ls_normal", "عادي", "عام", "Normal");
        s("ls_wide", "واسع", "کشادہ", "Wide");
        s("page_color", "لون الصفحة", "صفحے کا رنگ", "Page colour");
        // th_auto and th_white are page-colour labels; the other colours are registered further
        // down with the same th_ prefix.
        s("th_auto", "تلقائي", "خودکار", "Auto");
        s("th_white", "أبيض", "سفید", "White");
        s("gemini_key_get", "احصل على مفتاح مجاني", "مفت کلید حاصل کریں", "Get a free key");
        s("gemini_key_saved", "تم حفظ المفتاح", "کلید محفوظ ہو گئی", "Key saved");
        s("gemini_key_remove", "حذف المفتاح", "کلید حذف کریں", "Remove key");
        s("gemini_key_removed", "تم حذف المفتاح", "کلید حذف ہو گئی", "Key removed");
        s("ai_diacritics", "تشكيل تلقائي", "خودکار اعراب", "Automatic diacritics");
        s("ai_unavailable", "هذه الخدمة غير متاحة حاليًا، حاول لاحقًا", "یہ سروس اس وقت دستیاب نہیں، بعد میں کوشش کریں", "This service is unavailable right now, try later");
        s("ai_copy", "نسخ النتيجة", "نتیجہ کاپی کریں", "Copy result");
        s("in_book", "داخل الكتاب", "کتاب کے اندر", "In the book");
        s("in_group", "داخل المجموعة", "مجموعے کے اندر", "In the collection");
        s("adv_scope", "بحث متقدم · %s", "جدید تلاش · %s", "Advanced search · %s");
        s("no_results", "لا توجد نتائج", "کوئی نتیجہ نہیں ملا", "No results");
        s("no_results_m", "جرّب كلمات أخرى أو عبارة مختلفة", "دوسرے الفاظ یا مختلف جملہ آزمائیں", "Try other words or a different phrase");
        // found_n is a full sentence, while n_results below is only the count with its unit.
        s("found_n", "وُجدت %s نتيجة", "%s نتائج ملے", "%s results found");
        s("n_results", "%s نتيجة", "%s نتائج", "%s results");
        s("loading_more", "جارٍ تحميل المزيد…", "مزید لوڈ ہو رہا ہے…", "Loading more…");
        s("end_results", "— نهاية النتائج —", "— نتائج ختم —", "— End of results —");
        s("more_failed", "تعذر التحميل — اضغط لإعادة المحاولة", "لوڈ نہیں ہو سکا — دوبارہ کوشش کے لیے تھپتھپائیں", "Loading failed — tap to retry");

        // --- Saved ---------------------------------------------------------
        s("saved_sub", "كتبك المفضلة وعلاماتك وسجل قراءتك", "آپ کی پسندیدہ کتابیں، نشانات اور مطالعے کی تاریخ", "Your favourite books, bookmarks and reading history");
        s("seg_books", "الكتب", "کتابیں", "Books");
        s("seg_bookmarks", "العلامات", "نشانات", "Bookmarks");
        s("seg_history", "السجل", "تاریخ", "History");
        // The embedded \n splits the message over two lines in every column.
        s("empty_books", "لم تحفظ أي كتاب بعد.\nاضغط أيقونة الحفظ في صفحة الكتاب.", "آپ نے ابھی کوئی کتاب محفوظ نہیں کی۔\nکتاب کے صفحے پر محفوظ کرنے کا آئیکن دبائیں۔", "You have not saved any book yet.\nTap the save icon on a book's page.");
        s("empty_bookmarks", "لا توجد علامات بعد.\nأثناء القراءة اضغط أيقونة العلامة لحفظ الصفحة.", "ابھی کوئی نشان نہیں۔\nمطالعے کے دوران صفحہ محفوظ کرنے کے لیے نشان کا آئیکن دبائیں۔", "No bookmarks yet.\nWhile reading, tap the bookmark icon to keep the page.");
        s("empty_history", "سجل القراءة فارغ.", "مطالعے کی تاریخ خالی ہے۔", "Your reading history is empty.");
        s("nothing_here", "لا شيء هنا", "یہاں کچھ نہیں", "Nothing here");
        s("n_items", "%s عنصر", "%s اشیاء", "%s items");
        s("clear_history", "مسح السجل", "تاریخ صاف کریں", "Clear history");
        s("confirm_clear_history", "هل تريد مسح سجل القراءة كله؟", "کیا آپ مطالعے کی پوری تاریخ صاف کرنا چاہتے ہیں؟", "Clear the whole reading history?");

        // --- Search --------------------------------------------------------
        s("search_hint", "عنوان كتاب أو مؤلف أو عبارة من النص…", "کتاب کا عنوان، مصنف یا متن کا کوئی جملہ…", "A book title, an author or a phrase from the text…");
        s("recent_searches", "عمليات البحث الأخيرة", "حالیہ تلاشیں", "Recent searches");
        s("tips", "نصائح البحث", "تلاش کے مشورے", "Search tips");
        s("tip1", "اكتب جزءًا من عنوان الكتاب أو اسم المؤلف لتظهر الاقتراحات فورًا.", "کتاب کے عنوان یا مصنف کے نام کا کچھ حصہ لکھیں تاکہ تجاویز فوراً ظاہر ہوں۔", "Type part of a book title or an author's name and suggestions appear at once.");
        s("tip2", "اضغط زر البحث في لوحة المفاتيح للبحث في نصوص جميع الكتب.", "تمام کتابوں کے متن میں تلاش کے لیے کی بورڈ پر تلاش کا بٹن دبائیں۔", "Press the search key on the keyboard to search the texts of all books.");
        s("tip3", "استخدم «البحث المتقدم» للبحث عن عبارة مطابقة أو استبعاد كلمات أو تحديد قسم.", "درست جملے، الفاظ کو خارج کرنے یا شعبہ منتخب کرنے کے لیے «جدید تلاش» استعمال کریں۔", "Use “Advanced search” for an exact phrase, excluded words or a chosen section.");
        s("tip4", "داخل القارئ: حدد أي كلمة ثم اختر «المعجم» لعرض معناها، أو انسخ النص أو ابحث عنه أو ترجمه أو شكّله.", "ریڈر میں: کوئی لفظ منتخب کریں پھر معنی دیکھنے کے لیے «لغت» چنیں، یا متن کاپی، تلاش، ترجمہ یا اعراب کریں۔", "In the reader: select any word and choose “Dictionary” for its meaning, or copy, search, translate or vowel the text.");
        s("search_for_q", "البحث عن «%s» في نصوص الكتب", "کتابوں کے متن میں «%s» تلاش کریں", "Search book texts for “%s”");
        s("suggestions", "اقتراحات", "تجاویز", "Suggestions");
        s("sug_book", "كتاب", "کتاب", "Book");
        s("sug_author", "مؤلف / مجموعة", "مصنف / مجموعہ", "Author / collection");

        // --- Settings ------------------------------------------------------
        s("settings", "الإعدادات", "ترتیبات", "Settings");
        s("theme_system", "حسب النظام", "سسٹم کے مطابق", "Follow system");
        s("theme_light", "فاتح", "روشن", "Light");
        s("theme_dark", "داكن", "تاریک", "Dark");
        s("appearance", "المظهر", "ظاہری شکل", "Appearance");
        s("app_theme", "سمة التطبيق", "ایپ کی تھیم", "App theme");
        s("default_lib", "المكتبة الافتراضية", "طے شدہ کتب خانہ", "Default library");
        s("reading", "القراءة", "مطالعہ", "Reading");
        s("reader_color", "لون صفحة القراءة", "مطالعے کے صفحے کا رنگ", "Reading page colour");
        s("keep_screen", "إبقاء الشاشة مضاءة أثناء القراءة", "مطالعے کے دوران اسکرین روشن رکھیں", "Keep the screen on while reading");
        s("swipe_flip", "تقليب الصفحات بالسحب يمينًا ويسارًا", "دائیں بائیں سوائپ سے صفحہ پلٹیں", "Turn pages by swiping left and right");
        s("volume_flip", "تقليب الصفحات بأزرار الصوت", "والیوم بٹنوں سے صفحہ پلٹیں", "Turn pages with the volume keys");
        s("prefetch", "تحميل الصفحة التالية مسبقًا", "اگلا صفحہ پہلے سے لوڈ کریں", "Preload the next page");
        s("storage", "التخزين", "اسٹوریج", "Storage");
        s("offline_pages", "نسخ احتياطي تلقائي للصفحات المفتوحة", "کھلے صفحات کا خودکار بیک اپ", "Automatic backup of opened pages");
        s("pages_n", "%s صفحة", "%s صفحات", "%s pages");
        // The bracketed part of the text promises that history and bookmarks survive clearing the
        // cache.
        s("confirm_clear_cache", "حذف كل الصفحات المحفوظة على الجهاز؟ (لن يُحذف السجل والعلامات)", "ڈیوائس پر محفوظ تمام صفحات حذف کریں؟ (تاریخ اور نشانات حذف نہیں ہوں گے)", "Delete every page stored on the device? (History and bookmarks stay)");
        s("clear_history_t", "مسح سجل القراءة", "مطالعے کی تاریخ صاف کریں", "Clear reading history");
        s("confirm_clear_history_s", "هل تريد مسح سجل القراءة؟", "کیا آپ مطالعے کی تاریخ صاف کرنا چاہتے ہیں؟", "Clear the reading history?");
        s("clear_searches", "مسح عمليات البحث الأخيرة", "حالیہ تلاشیں صاف کریں", "Clear recent searches");
        s("about", "عن التطبيق", "ایپ کے بارے میں", "About the app");
        // The version string is passed through %s as it is.
        s("version", "الإصدار %s", "ورژن %s", "Version %s");
        s("about_text", "مكتبة إسلامية رقمية من القناة النموذجية تضم آلاف الكتب في الفقه والأصول والتفسير والحديث والعقائد والتاريخ والأدب، مع بحث متقدم في النص الكامل وقارئ متكامل يتيح قراءة الصفحات المفتوحة دون اتصال.", "نمونہ چینل کی ڈیجیٹل اسلامی لائبریری جس میں فقہ، اصول، تفسیر، حدیث، عقائد، تاریخ اور ادب کی ہزاروں کتابیں ہیں، مکمل متن میں جدید تلاش اور ایسے ریڈر کے ساتھ جو پڑھے گئے صفحات آف لائن بھی دکھاتا ہے۔", "A digital Islamic library from Sample Channel with thousands of books on jurisprudence, principles, exegesis, hadith, beliefs, history and literature, with advanced full-text search and a full reader that keeps opened pages readable offline.");
        s("lang_title", "لغة التطبيق", "ایپ کی زبان", "App language");
        s("lang_hint", "تتغير لغة واجهة التطبيق كلها فورًا. تبقى نصوص الكتب بلغتها الأصلية.", "ایپ کی پوری انٹرفیس زبان فوراً بدل جاتی ہے۔ کتابوں کا متن اپنی اصل زبان میں رہتا ہے۔", "The whole interface changes language at once. Book texts stay in their original language.");

        // --- Advanced search sheet ----------------------------------------
        s("adv_title", "البحث المتقدم", "جدید تلاش", "Advanced search");
        s("f_and", "كل هذه الكلمات", "یہ سب الفاظ", "All of these words");
        // The example words stay Arabic in every column and only the "e.g." prefix is translated;
        // the other *_h hints in this block follow the same pattern.
        s("f_and_h", "مثال: الصلاة الجمعة", "مثال: الصلاة الجمعة", "e.g. الصلاة الجمعة");
        s("f_phrase", "هذه العبارة بالضبط", "بالکل یہی جملہ", "This exact phrase");
        s("f_phrase_h", "مثال: صلاة الجمعة", "مثال: صلاة الجمعة", "e.g. صلاة الجمعة");
        s("f_or", "أي من هذه الكلمات", "ان میں سے کوئی لفظ", "Any of these words");
        s("f_or_h", "مثال: الخمس الزكاة", "مثال: الخمس الزكاة", "e.g. الخمس الزكاة");
        s("f_not", "دون هذه الكلمات", "ان الفاظ کے بغیر", "None of these words");
        s("f_not_h", "الكلمات التي تريد استبعادها", "وہ الفاظ جنہیں خارج کرنا ہے", "Words to leave out");
        s("scope", "نطاق البحث", "تلاش کا دائرہ", "Search scope");
        s("adv_tip", "يمكنك ملء حقل واحد أو أكثر. يجري البحث في النص الكامل للكتب.", "آپ ایک یا زیادہ خانے بھر سکتے ہیں۔ تلاش کتابوں کے مکمل متن میں ہوتی ہے۔", "Fill one or more fields. The search runs over the full text of the books.");
        s("all_groups", "كل المجموعات", "تمام مجموعے", "All collections");
        // This message is meant for when every advanced-search field is empty.
        s("need_word", "اكتب كلمة واحدة على الأقل", "کم از کم ایک لفظ لکھیں", "Type at least one word");

        // --- Book metadata labels -----------------------------------------
        s("meta_death", "وفاة المؤلف", "مصنف کی وفات", "Author's death");
        s("meta_editor", "المحقق", "محقق", "Editor");
        s("meta_corrector", "المصحح", "مصحح", "Corrector");
        s("meta_translator", "المترجم", "مترجم", "Translator");
        s("meta_subject", "الموضوع", "موضوع", "Subject");
        s("meta_lang", "اللغة", "زبان", "Language");
        s("meta_vols", "عدد الأجزاء", "جلدوں کی تعداد", "Volumes");
        s("meta_publisher", "الناشر", "ناشر", "Publisher");
        s("meta_place", "مكان الطبع", "مقام اشاعت", "Place printed");
        s("meta_year", "سنة الطبع", "سال اشاعت", "Year printed");
        s("meta_edition", "الطبعة", "ایڈیشن", "Edition");
        // The Urdu and English columns both use the Latin abbreviation.
        s("meta_isbn", "ردمك", "ISBN", "ISBN");
        s("meta_trans_lang", "لغة الترجمة", "ترجمے کی زبان", "Translation language");

        // --- Page colours --------------------------------------------------
        s("th_sepia", "ورقي", "کاغذی", "Sepia");
        s("th_dark", "داكن", "گہرا", "Dark");
        s("th_black", "أسود", "سیاہ", "Black");

        // --- Text alignment -----------------------------------------------
        s("align", "محاذاة النص", "متن کی سیدھ", "Text alignment");
        s("al_justify", "ضبط من الجانبين", "دونوں طرف برابر", "Justified");
        // The English column says "start" while Arabic and Urdu name the right side, which is the
        // start side in right-to-left layouts.
        s("al_start", "محاذاة لليمين", "دائیں سیدھ", "Aligned to start");
        s("no_selection", "لم يُحدَّد أي نص", "کوئی متن منتخب نہیں", "No text selected");

        // --- Selection actions --------------------------------------------
        s("sel_cite", "نسخ مع المصدر", "حوالے کے ساتھ کاپی", "Copy with source");
        s("sel_search", "البحث في المكتبة", "کتب خانے میں تلاش", "Search the library");
        s("sel_translate", "ترجمة", "ترجمہ", "Translate");
        s("sel_diacritics", "تشكيل", "اعراب", "Diacritics");
        s("sel_meaning", "المعجم", "لغت", "Dictionary");
        s("meaning_title", "معنى الكلمة", "لفظ کا معنی", "Word meaning");
        s("meaning_src", "المصدر: معجم المعاني (almaany.com)", "ماخذ: المعانی لغت (almaany.com)", "Source: Almaany dictionary (almaany.com)");
        s("meaning_loading", "جارٍ البحث في المعجم…", "لغت میں تلاش ہو رہی ہے…", "Looking it up…");
        s("meaning_checking", "جارٍ التحقق من الاتصال بالمعجم…", "لغت سے رابطہ جانچا جا رہا ہے…", "Checking the dictionary connection…");
        s("meaning_none", "لم يُعثر على معنى لهذه الكلمة", "اس لفظ کا کوئی معنی نہیں ملا", "No meaning found for this word");
        s("meaning_err", "تعذر الاتصال بالمعجم", "لغت سے رابطہ نہیں ہو سکا", "Could not reach the dictionary");
        s("meaning_verify", "يحتاج موقع المعجم إلى تحقق أمني لمرة واحدة — أكمله في الأسفل لتظهر المعاني تلقائيًا", "لغت کی سائٹ کو ایک بار حفاظتی تصدیق درکار ہے — نیچے مکمل کریں تاکہ معانی خود بخود دکھائی دیں", "The dictionary site needs a one-time security check — complete it below and meanings will show by themselves");
        s("meaning_full", "الصفحة", "صفحہ", "Page");
        s("meaning_related", "كلمات ذات صلة", "متعلقہ الفاظ", "Related words");
        s("meaning_copy", "نسخ المعنى", "معنی کاپی کریں", "Copy meaning");
        // %d takes the count of further items.
        s("meaning_more", "عرض المزيد (%d)", "مزید دکھائیں (%d)", "Show more (%d)");
        s("meaning_hold", "عرض معنى الكلمة بالضغط المطوّل", "لمبا دبانے پر لفظ کا معنی دکھائیں", "Show a word's meaning on long press");
        s("ai_translate", "ترجمة", "ترجمہ", "Translate");
        s("app_developer", "مطوّر التطبيق: مهران نمونه‌زاده", "ایپ ڈویلپر: مہران نمونہ زادہ", "App developer: Mehran Nemounehzadeh");
        s("haptics", "اهتزاز خفيف عند اللمس", "چھونے پر ہلکی تھرتھراہٹ", "Light vibration on touch");

        // --- AI page translation -------------------------------------------
        s("tr_urdu", "ترجمة الصفحة", "صفحے کا ترجمہ", "Translate page");
        s("tr_pick_title", "الترجمة إلى أي لغة؟", "کس زبان میں ترجمہ؟", "Translate into which language?");
        s("tr_pick_sub", "ترجمة فورية بالذكاء الاصطناعي Gemini", "Gemini مصنوعی ذہانت سے فوری ترجمہ", "Instant translation with Gemini AI");
        s("tr_pick_note", "ترجمة آلية للاطلاع — ارجع إلى الأصل العربي عند الاستشهاد", "مطالعے کے لیے مشینی ترجمہ — حوالہ دیتے وقت عربی اصل دیکھیں", "Machine translation for reading — check the Arabic original when citing");
        s("tr_lang_ur", "الأردية", "اردو", "Urdu");
        s("tr_lang_en", "الإنجليزية", "انگریزی", "English");
        s("tr_lang_ur_sub", "الأردية · بخط النستعليق", "اردو · نستعلیق خط میں", "Urdu · in Nastaliq script");
        s("tr_lang_en_sub", "الإنجليزية", "انگریزی", "English");
        s("tr_show_ar", "عرض النص العربي الأصلي", "اصل عربی متن دکھائیں", "Show the original Arabic");
        // %s is filled with whatever language text the caller passes to f().
        s("tr_working", "جارٍ الترجمة إلى %s…", "%s میں ترجمہ ہو رہا ہے…", "Translating into %s…");
        s("tr_banner", "ترجمة %s", "%s ترجمہ", "%s translation");
        s("tr_original", "النص العربي", "عربی متن", "Arabic text");
        s("tr_note", "ترجمة آلية للاطلاع وقد تحتوي أخطاء — ارجع إلى الأصل العربي عند الاستشهاد", "مطالعے کے لیے مشینی ترجمہ، غلطیاں ہو سکتی ہیں — حوالہ دیتے وقت عربی اصل دیکھیں", "Machine translation for reading, it may contain errors — check the Arabic original when citing");
        s("tr_failed", "تعذرت الترجمة", "ترجمہ نہیں ہو سکا", "Translation failed");
        s("tr_not_here", "الترجمة غير متاحة لهذه الصفحة", "اس صفحے کا ترجمہ دستیاب نہیں", "Translation is not available for this page");
        s("tr_on", "وضع الترجمة مفعّل — ستُترجم الصفحات التالية تلقائيًا", "ترجمہ موڈ فعال ہے — اگلے صفحات خود بخود ترجمہ ہوں گے", "Translation mode is on — the next pages translate by themselves");
        s("tr_copy", "نسخ الترجمة", "ترجمہ کاپی کریں", "Copy translation");
        s("tr_tip_key", "لترجمة أدق بالذكاء الاصطناعي أضف مفتاح Gemini المجاني من الإعدادات", "زیادہ درست AI ترجمے کے لیے ترتیبات میں مفت Gemini کلید شامل کریں", "For a more accurate AI translation, add a free Gemini key in Settings");
        // This and the next two entries each combine a failure reason with a note that another
        // service produced the translation.
        s("gemini_quota", "نفدت حصة Gemini المجانية مؤقتًا، وتُرجمت الصفحة عبر Google", "Gemini کا مفت کوٹا عارضی طور پر ختم ہو گیا، صفحہ Google سے ترجمہ ہوا", "The free Gemini quota ran out for now; Google translated the page");
        s("gemini_key_bad", "مفتاح Gemini غير صالح، وتُرجمت الصفحة عبر Google", "Gemini کلید درست نہیں، صفحہ Google سے ترجمہ ہوا", "The Gemini key is not valid; Google translated the page");
        s("gemini_failed", "تعذر الاتصال بـ Gemini، وتُرجمت الصفحة عبر Google", "Gemini سے رابطہ نہیں ہو سکا، صفحہ Google سے ترجمہ ہوا", "Could not reach Gemini; Google translated the page");
        s("gemini_key", "مفتاح Gemini API (مجاني)", "Gemini API کلید (مفت)", "Gemini API key (free)");
        s("gemini_key_builtin", "مفعّل — ترجمة Gemini AI بمفتاح التطبيق (يمكنك إضافة مفتاحك الخاص)", "فعال — ایپ کی کلید سے Gemini AI ترجمہ (آپ اپنی کلید شامل کر سکتے ہیں)", "On — Gemini AI translation with the app's key (you can add your own)");
        s("gemini_key_none", "غير مضبوط — يُستخدم Google Translate", "سیٹ نہیں — Google Translate استعمال ہو رہا ہے", "Not set — using Google Translate");
        s("gemini_key_set", "مضبوط — الترجمة عبر Gemini AI", "سیٹ ہے — Gemini AI سے ترجمہ", "Set — translating through Gemini AI");
        s("gemini_key_hint", "أدخل مفتاحك هنا (AIza… أو AQ.…)", "اپنی کلید یہاں درج کریں (AIza… یا AQ.…)", "Enter your key here (AIza… or AQ.…)");
        // Lines are separated by \n and the steps are numbered in each column's own digits; the
        // text has no placeholders, so t() is enough.
        s("gemini_key_help", "١. افتح aistudio.google.com/apikey وسجّل الدخول بحساب Google\n٢. اضغط «Create API key»\n٣. انسخ المفتاح وألصقه هنا\nالمفتاح مجاني ويحفظ على جهازك فقط.", "۱. aistudio.google.com/apikey کھولیں اور اپنے Google اکاؤنٹ سے داخل ہوں\n۲. «Create API key» دبائیں\n۳. کلید کاپی کر کے یہاں درج کریں\nیہ کلید مفت ہے اور صرف آپ کے آلے پر محفوظ ہوتی ہے۔", "1. Open aistudio.google.com/apikey and sign in with your Google account\n2. Tap “Create API key”\n3. Copy the key and paste it here\nThe key is free and stays on your device only.");
        s("ai_section", "الترجمة بالذكاء الاصطناعي", "AI ترجمہ", "AI translation");

        // Category names pass through norm() in c(), so spellings with Persian letters such as ی
        // and ک are stored in their folded Arabic form. For example "السیرة" is stored as "السيره"
        // after ی becomes ي and ة becomes ه.
        c("الفقه", "فقہ", "Jurisprudence");
        c("أصول الفقه", "اصول فقہ", "Principles of jurisprudence");
        c("القرآنیة", "قرآنی مطالعات", "Quranic studies");
        c("علوم الحديث", "علوم حدیث", "Hadith sciences");
        c("الأخلاق", "اخلاق", "Ethics");
        c("العقائد", "عقائد", "Beliefs");
        c("العلم العقلاني", "عقلی علوم", "Rational sciences");
        c("الفرق والنحل", "فرقے اور مذاہب", "Sects and creeds");
        c("السیرة", "سیرت", "Biography");
        // The hamza alef folds to bare alef and repeated spaces collapse, so variant spacing in a
        // label still finds this entry.
        c("التأریخ و الجغرافیا", "تاریخ و جغرافیہ", "History and geography");
        c("الأدب", "ادب", "Literature");
        c("المعاجم", "لغات", "Dictionaries");
        c("السياسية", "سیاست", "Politics");
        c("العلوم الجدیدة", "جدید علوم", "Modern sciences");
        c("المجلات", "رسائل و جرائد", "Journals");
        c("مجموعة جديدة", "نیا مجموعہ", "New collection");
        c("علوم القرآن", "علوم قرآن", "Quranic sciences");
        // آ is not among the letters norm() folds, so this key stays distinct from "الأدب" (stored
        // as "الادب") and both entries survive.
        c("الآدب", "آداب و ادب", "Manners and letters");
        // This is a different key from "العقائد" above after normalization, so each keeps its own
        // translation.
        c("العقيدة", "عقیدہ", "Creed");
        c("التاریخ و السیرة", "تاریخ و سیرت", "History and biography");
        c("الرقاق والآداب والأذكار", "رقائق، آداب اور اذکار", "Heart-softeners, manners and remembrance");
        c("الدعوة وأحوال المسلمين", "دعوت اور مسلمانوں کے احوال", "Preaching and Muslim affairs");
        c("الجوامع والمجلات ونحوها", "جوامع اور رسائل", "Compendia and journals");
        c("الأشخاص", "شخصیات", "Persons");
        c("علوم أخرى", "دیگر علوم", "Other sciences");
        c("فهارس الكتب والأدلة", "کتابوں کی فہرستیں اور رہنما", "Book indexes and guides");
        c("مرقم آلیا", "خودکار نمبر شدہ", "Auto-numbered");
        c("الرسائل العملیة", "توضیح المسائل", "Practical law manuals");
        c("جميع المجموعات", "تمام مجموعے", "All collections");
        // These two spellings still differ after normalization (ين against ون), so both entries
        // are kept and map to the same Urdu and English text.
        c("المؤلفین", "مصنفین", "Authors");
        c("المؤلفون", "مصنفین", "Authors");
        c("التفسير", "تفسیر", "Exegesis");
        c("الحديث", "حدیث", "Hadith");
        c("الرجال", "رجال", "Narrator studies");
        // This is the last registration; the static block finishes before any method of the class
        // can run.
        c("الأدعية والزيارات", "دعائیں اور زیارات", "Supplications and visitations");
    }
}
