/*
 * Builds two lookup tables of Persian text once, when the class is first initialized: S maps
 * interface string ids to Persian strings, and CAT maps Arabic category and section titles to
 * Persian display names. Every entry is written by the static block through the two private
 * helpers. s stores its id unchanged, while cat stores whatever key L.norm returns for the Arabic
 * title. The class cannot be instantiated, so the two static maps are the only way in. Many values
 * carry java.util.Formatter placeholders such as %s, %d and %1$s, which stay literal in the map
 * until a formatting call fills them.
 */
package com.solderel.library;

import java.util.HashMap;
import java.util.Map;

/**
 * Persian UI strings keyed by id, plus Persian display names for the
 * library's Arabic category titles.
 */
final class Fa {

    /**
     * The private constructor, together with the final class, leaves the two static maps as the
     * only things callers can use.
     */
    private Fa() {}

    /**
     * Interface strings by id. An initial capacity of 400 gives a 512-slot table that resizes past
     * 384 entries at the default 0.75 load factor. The s calls in the static block stay under
     * that, so filling the map never rehashes. A get for an id not registered here returns null
     * rather than throwing.
     */
    static final Map<String, String> S = new HashMap<>(400);
    /**
     * Persian labels keyed by normalized Arabic title. Capacity 64 gives a 64-slot table with a
     * resize threshold of 48, and the 35 cat calls below stay under it. Both fields must stay
     * above the static block: Java runs static initializers in textual order, so a block placed
     * earlier would call put on null maps and fail class initialization.
     */
    static final Map<String, String> CAT = new HashMap<>(64);

    /** Category/section names — Arabic key → Persian display. */
    private static void cat(String ar, String fa) {
        // The stored key is L.norm's output, not the raw title, so a get with raw Arabic text
        // finds an entry only when that text equals the stored form. Map.put replaces any earlier
        // value, so if two titles yield the same key, the later cat call decides the label.
        CAT.put(L.norm(ar), fa);
    }

    /**
     * Stores the id exactly as given. Registering the same id twice would keep only the second
     * value without any error, since HashMap.put overwrites.
     */
    private static void s(String key, String fa) {
        S.put(key, fa);
    }

    static {
        // --- Brand & global -----------------------------------------------
        s("app_name", "مكتبة الولاية");
        // The brand and live-stream ids from here through live_card_t embed the same channel name
        // in their text, so renaming it means editing each of those values separately.
        s("brand", "کانال نمونه");
        s("brand_by", "تقدیم از کانال نمونه · Sample Channel");
        s("brand_tagline", "پناهگاهی الهی برای هر خانه");
        s("home_tagline", "هزاران کتاب اسلامی در دستان شما");
        s("watch_live", "تماشای پخش زنده");
        s("live", "زنده");
        s("live_title", "کانال نمونه · پخش زنده");
        s("live_card_t", "کانال نمونه را زنده تماشا کنید");
        s("live_card_s", "پخش مداوم ۲۴ ساعته در داخل برنامه");
        s("live_247", "پخش زنده ۲۴/۷");
        s("live_desc", "کانال نمونه یک شبکه اسلامی است که برنامه‌های مذهبی، مجالس، سخنرانی‌ها و ادعیه را به صورت شبانه‌روزی پخش می‌کند. شما می‌توانید صدا را قطع کنید، به صورت تمام‌صفحه تماشا کنید یا هنگام استفاده از برنامه‌های دیگر، آن را در یک پنجره شناور قرار دهید.");
        s("back", "بازگشت");
        s("mute", "قطع صدا");
        s("unmute", "وصل صدا");
        s("muted_hint", "صدا قطع است · برای وصل کردن ضربه بزنید");
        s("fullscreen", "تمام‌صفحه");
        s("exit_fullscreen", "خروج از تمام‌صفحه");
        s("pip", "تصویر در تصویر");
        s("go_live", "بازگشت به پخش زنده");
        s("play", "پخش");
        s("pause", "توقف");
        // buffering and loading hold identical text but remain separate ids, so either can be
        // reworded without changing what the other screen shows.
        s("buffering", "در حال بارگذاری…");
        s("stream_offline", "پخش زنده در حال حاضر در دسترس نیست");
        s("stream_offline_m", "اتصال اینترنت خود را بررسی کنید. ما به طور خودکار تلاش مجدد خواهیم کرد.");
        s("share_channel", "اشتراک‌گذاری شبکه");
        s("share_live_text", "کانال نمونه را به صورت زنده تماشا کنید");
        s("about_channel", "درباره شبکه");
        s("visit_site", "وب‌سایت رسمی شبکه");
        s("tab_home", "خانه");
        s("tab_search", "جستجو");
        s("tab_saved", "ذخیره‌شده‌ها");
        s("tab_settings", "تنظیمات");
        s("loading", "در حال بارگذاری…");
        s("load_failed", "بارگذاری ناموفق بود");
        s("retry", "تلاش مجدد");
        s("cancel", "لغو");
        s("search", "جستجو");
        s("share", "اشتراک‌گذاری");
        s("copied", "کپی شد");
        s("deleted", "حذف شد");
        s("cleared", "پاکسازی شد");
        s("clear", "پاک کردن");
        s("delete", "حذف");
        s("ok", "تأیید");
        s("err_offline", "اتصال اینترنت برقرار نیست");
        s("err_timeout", "زمان اتصال به پایان رسید، دوباره تلاش کنید");
        s("err_404", "صفحه مورد نظر یافت نشد");
        s("err_5xx", "سرور در حال حاضر مشغول است، کمی بعد تلاش کنید");
        s("err_generic", "خطا در بارگذاری محتوا، اتصال خود را بررسی کنید");

        // --- Libraries & counts -------------------------------------------
        s("lib_main", "کتابخانه اصلی");
        s("lib_main_short", "اصلی");
        s("lib_sunni", "کتابخانه اهل سنت");
        s("lib_sunni_short", "اهل سنت");
        // Counts pair a fixed singular string with a %s form. Because %s accepts any argument type
        // under Formatter rules, a count that has already been converted to Persian digits can be
        // passed in as text.
        s("one_book", "۱ کتاب");
        s("n_books", "%s کتاب");
        s("one_vol", "۱ جلد");
        s("n_vols", "%s جلد");
        s("vols_badge", "%s جلد");
        s("books_unit", "کتاب‌ها");
        s("vols_unit", "جلدها");
        s("authors_unit", "نویسندگان");
        s("books_unit_l", "کتاب");
        // The explicit indices %1$s, %2$s and %3$s bind each slot to a fixed argument position, so
        // the wording can place them in any order. For example, arguments 12, 40 and a unit word
        // are always read as first, second and third, wherever they sit in the sentence.
        s("x_of_y", "%1$s از %2$s %3$s");
        s("y_total", "%1$s %2$s");

        // --- Home ----------------------------------------------------------
        s("home_search_hint", "جستجو در عناوین و متن کتاب‌ها…");
        s("continue_section", "ادامه مطالعه");
        s("quick_access", "دسترسی سریع");
        s("all_books", "همه کتاب‌ها");
        s("authors", "نویسندگان");
        s("adv_short", "جستجوی پیشرفته");
        s("saved", "ذخیره شده‌ها");
        s("recent_books", "کتاب‌های اخیراً بازدید شده");
        s("sections", "بخش‌ها");
        s("language", "زبان");

        // --- Browse list ---------------------------------------------------
        s("list_empty_t", "موردی یافت نشد");
        s("list_empty_m", "این مجموعه در حال حاضر خالی است");
        s("all_books_chip", "همه کتاب‌ها");
        s("filter_author", "جستجوی نویسنده…");
        s("filter_book", "فیلتر بر اساس عنوان یا نویسنده…");
        s("sort_title_dlg", "مرتب‌سازی فهرست");
        s("sort_original", "ترتیب اصلی");
        s("sort_name", "بر اساس نام");
        s("sort_title", "بر اساس عنوان");
        s("sort_author", "بر اساس نویسنده");
        s("sort_most_books", "بیشترین کتاب");
        s("sort_most_vols", "بیشترین جلد");
        // This entry and search_in_q wrap the %s argument in guillemets themselves, so the caller
        // should pass the bare search term without quote marks.
        s("search_texts_of", "جستجو در متن «%s»");
        s("type_word", "کلمه یا عبارت را وارد کنید…");
        s("book", "کتاب");
        s("continue_x", "ادامه مطالعه · %s");
        s("read_start", "مطالعه از ابتدا");
        s("start_reading", "شروع مطالعه");
        s("index", "فهرست");
        s("search_in_book", "جستجو در کتاب");
        s("saved_state", "ذخیره شده");
        s("save", "ذخیره");
        s("pdf", "ذخیره PDF");
        s("volumes", "جلدها");
        s("intro", "مقدمه");
        s("vol_short", "ج %s");
        s("book_card", "شناسنامه کتاب");
        s("author", "نویسنده");
        s("search_in_q", "جستجو در «%s»");
        s("word_or_phrase", "کلمه یا عبارت…");
        s("book_saved", "کتاب به ذخیره شده‌ها اضافه شد");
        s("book_unsaved", "از ذخیره شده‌ها حذف شد");
        s("link_unavailable", "این پیوند در برنامه در دسترس نیست");
        s("section_unavailable", "این بخش در برنامه در دسترس نیست");
        s("dl_started", "دانلود آغاز شد… فایل را در پوشه Downloads خواهید یافت");
        s("dl_failed", "شروع بارگیری ناموفق بود");

        // --- Reader --------------------------------------------------------
        s("reader", "کتاب‌خوان");
        s("find_hint", "جستجو در این صفحه…");
        s("opening_page", "در حال باز کردن صفحه…");
        s("open_failed", "باز کردن صفحه ناموفق بود");
        s("last_page", "این صفحه آخر است");
        s("first_page", "این صفحه اول است");
        s("vol_n", "جلد %s");
        s("page_n", "صفحه %s");
        s("page_short", "ص %s");
        s("no_index", "فهرستی برای این کتاب وجود ندارد");
        s("page_saved", "صفحه نشانه‌گذاری شد");
        s("page_unsaved", "نشانک حذف شد");
        s("m_jump", "رفتن به صفحه…");
        s("m_find", "جستجو در این صفحه");
        s("m_copy_page", "کپی متن صفحه");
        s("m_share_page", "اشتراک‌گذاری متن صفحه");
        s("m_refresh", "بروزرسانی صفحه");
        s("m_pdf_vol", "ذخیره صفحات به صورت PDF");
        s("pdf_title", "ذخیره صفحات به صورت PDF");
        s("pdf_from", "از صفحه");
        s("pdf_to", "تا صفحه");
        s("pdf_make", "ساخت PDF");
        // Unlike the %s entries, %d here and in the download and PDF strings below accepts only
        // integral arguments. Passing a String to %d makes Formatter throw
        // IllegalFormatConversionException.
        s("pdf_note", "حداکثر %d صفحه در هر فایل. فایل در پوشه دانلودها (Download/LanternLibrary) ذخیره می‌شود.");
        s("pdf_writing", "در حال ساخت فایل PDF…");
        s("pdf_saved_title", "فایل PDF ذخیره شد ✓");
        // The two \n escapes put a blank line between the folder argument and the second argument,
        // provided the text is shown in a view that renders line breaks.
        s("pdf_saved_msg", "پوشه: %s\n\n%s");
        s("pdf_open", "باز کردن");
        s("pdf_share", "اشتراک‌گذاری");
        s("pdf_no_viewer", "برنامه‌ای برای نمایش PDF یافت نشد، می‌توانید آن را به اشتراک بگذارید");
        // The two unindexed %d slots are filled in argument order: arguments 3 and 20 produce 3 /
        // 20 after the fixed prefix.
        s("pdf_loading", "در حال آماده‌سازی صفحات… %d / %d");
        s("pdf_bad_range", "شماره صفحات معتبر وارد کنید");
        s("dl_book", "دانلود کتاب برای مطالعه آفلاین");
        s("dl_note", "کتاب داخل برنامه ذخیره می‌شود و بدون اینترنت باز می‌شود، حتی اگر سایت کتابخانه در دسترس نباشد. Wi‑Fi توصیه می‌شود.");
        s("dl_pick_vols", "جلدها را برای دانلود انتخاب کنید");
        s("dl_start", "دانلود");
        s("dl_queued", "در صف…");
        s("dl_preparing", "در حال آماده‌سازی…");
        // %% is Formatter's escape for a literal percent sign, so an argument of 42 renders as 42
        // followed by %. A single trailing % instead would throw UnknownFormatConversionException.
        s("dl_running", "در حال دانلود %d%%");
        s("dl_pages", "%1$d از %2$d صفحه");
        s("dl_paused", "متوقف — %d%%");
        s("dl_net_paused", "به دلیل قطع اتصال متوقف شد");
        s("dl_done", "در دسترس آفلاین ✓");
        // This value mixes types: %1$d needs an integral page count, such as 250, while %2$s takes
        // any value, such as a size string the caller has already formatted.
        s("dl_done_sub", "%1$d صفحه · %2$s");
        s("dl_partial", "%d صفحه باقی ماند — برای تلاش دوباره «ادامه» را بزنید");
        s("dl_pause", "توقف");
        s("dl_resume", "ادامه دانلود");
        s("dl_confirm_delete", "نسخه دانلودشده «%s» حذف شود؟");
        s("off_started", "دانلود شروع شد — می‌توانید از برنامه استفاده کنید");
        s("dl_finished_n", "دانلود «%s» کامل شد");
        s("dl_channel", "دانلود کتاب‌ها");
        s("seg_offline", "دانلودها");
        s("empty_offline", "هنوز کتابی دانلود نشده است. یک کتاب را باز کنید و «دانلود برای مطالعه آفلاین» را بزنید.");
        s("offline_books", "کتاب‌های دانلودشده");
        s("offline_books_v", "%1$d کتاب · %2$s");
        s("from_catalog", "نمایش از فهرست ذخیره‌شده در برنامه (آفلاین)");
        s("catalog_t", "فهرست آفلاین کتابخانه");
        s("catalog_v", "%1$s کتاب · به‌روزرسانی %2$s");
        s("catalog_updating", "در حال به‌روزرسانی فهرست…");
        s("catalog_updated", "فهرست به‌روز شد ✓");
        s("catalog_failed", "اکنون به‌روزرسانی نشد — از فهرست ذخیره‌شده استفاده می‌شود");
        s("catalog_confirm", "فهرست همه کتاب‌ها و دسته‌ها اکنون از کتابخانه به‌روز شود؟ (حدود ۳ تا ۵ مگابایت). این کار هر هفته خودکار انجام می‌شود.");
        s("catalog_update_btn", "به‌روزرسانی");
        s("pdf_capped", "حداکثر %d صفحه در هر فایل");
        s("pdf_failed", "آماده‌سازی صفحات ناموفق بود، اتصال خود را بررسی کنید");
        s("pdf_save_hint", "گزینه «ذخیره به صورت PDF» را انتخاب کرده و سپس دکمه PDF را بزنید");
        s("pdf_range", "صفحات %d – %d");
        s("pdf_page_missing", "بارگیری این صفحه ناموفق بود");
        s("volume", "جلد");
        s("page_number", "شماره صفحه");
        s("example_25", "مثال: ۲۵");
        s("jump_title", "رفتن به صفحه");
        s("go", "برو");
        s("reading_settings", "تنظیمات مطالعه");
        s("font_size", "اندازه قلم");
        s("font_face", "نوع قلم");
        s("face_naskh", "نسخ");
        s("face_amiri", "امیری");
        s("face_system", "قلم سیستم");
        s("line_spacing", "فاصله خطوط");
        s("ls_compact", "فشرده");
        s("ls_normal", "عادی");
        s("ls_wide", "عریض");
        s("page_color", "رنگ صفحه");
        s("th_auto", "خودکار");
        s("th_white", "سفید");
        // The Gemini key strings are split between this block and the AI translation block further
        // down. Both groups live in the same map, so the split has no effect on lookup.
        s("gemini_key_get", "دریافت کلید رایگان");
        s("gemini_key_saved", "کلید ذخیره شد");
        s("gemini_key_remove", "حذف کلید");
        s("gemini_key_removed", "کلید حذف شد");
        s("ai_diacritics", "اعراب‌گذاری خودکار");
        s("ai_unavailable", "این سرویس در حال حاضر در دسترس نیست، بعداً تلاش کنید");
        s("ai_copy", "کپی نتیجه");
        s("in_book", "داخل کتاب");
        s("in_group", "داخل مجموعه");
        s("adv_scope", "جستجوی پیشرفته · %s");
        s("no_results", "نتیجه‌ای یافت نشد");
        s("no_results_m", "کلمات دیگری یا عبارت متفاوتی را امتحان کنید");
        // found_n and n_results both use %s, so counts can arrive preformatted in any digit style,
        // just as with n_books.
        s("found_n", "%s نتیجه یافت شد");
        s("n_results", "%s نتیجه");
        s("loading_more", "در حال بارگذاری بیشتر…");
        s("end_results", "— پایان نتایج —");
        s("more_failed", "بارگذاری ناموفق بود — برای تلاش مجدد ضربه بزنید");

        // --- Saved ---------------------------------------------------------
        s("saved_sub", "کتاب‌های مورد علاقه، نشانک‌ها و تاریخچه مطالعه شما");
        s("seg_books", "کتاب‌ها");
        s("seg_bookmarks", "نشانک‌ها");
        s("seg_history", "تاریخچه");
        // The \n inside these empty-state messages is stored as a real newline character in the
        // value. It shows as a line break only where the displaying view allows multiple lines.
        s("empty_books", "هنوز هیچ کتابی را ذخیره نکرده‌اید.\nروی آیکون ذخیره در صفحه کتاب ضربه بزنید.");
        s("empty_bookmarks", "هنوز هیچ نشانکی وجود ندارد.\nهنگام مطالعه، روی آیکون نشانک ضربه بزنید تا صفحه ذخیره شود.");
        s("empty_history", "تاریخچه مطالعه خالی است.");
        s("nothing_here", "چیزی اینجا نیست");
        s("n_items", "%s مورد");
        s("clear_history", "پاک کردن تاریخچه");
        s("confirm_clear_history", "آیا می‌خواهید کل تاریخچه مطالعه را پاک کنید؟");

        // --- Search --------------------------------------------------------
        s("search_hint", "عنوان کتاب، نویسنده یا عبارتی از متن…");
        s("recent_searches", "جستجوهای اخیر");
        s("tips", "نکات جستجو");
        s("tip1", "بخشی از عنوان کتاب یا نام نویسنده را بنویسید تا پیشنهادها فوراً ظاهر شوند.");
        s("tip2", "دکمه جستجو در صفحه‌کلید را فشار دهید تا در متن تمام کتاب‌ها جستجو شود.");
        s("tip3", "از «جستجوی پیشرفته» برای جستجوی عبارت دقیق، حذف کلمات یا تعیین بخش استفاده کنید.");
        s("tip4", "داخل کتاب‌خوان: هر کلمه‌ای را انتخاب کنید و سپس «لغت‌نامه» را برای نمایش معنای آن برگزینید، یا متن را کپی، جستجو، ترجمه یا اعراب‌گذاری کنید.");
        s("search_for_q", "جستجوی «%s» در متن کتاب‌ها");
        s("suggestions", "پیشنهادها");
        s("sug_book", "کتاب");
        s("sug_author", "نویسنده / مجموعه");

        // --- Settings ------------------------------------------------------
        s("settings", "تنظیمات");
        s("theme_system", "طبق سیستم");
        s("theme_light", "روشن");
        s("theme_dark", "تاریک");
        s("appearance", "ظاهر");
        s("app_theme", "پوسته برنامه");
        s("default_lib", "کتابخانه پیش‌فرض");
        s("reading", "مطالعه");
        s("reader_color", "رنگ صفحه مطالعه");
        s("keep_screen", "روشن نگه داشتن صفحه هنگام مطالعه");
        s("swipe_flip", "ورق زدن با کشیدن به چپ و راست");
        s("volume_flip", "ورق زدن با دکمه‌های صدا");
        s("prefetch", "پیش‌بارگذاری صفحه بعدی");
        s("storage", "ذخیره‌سازی");
        s("offline_pages", "پشتیبان خودکار صفحات بازشده");
        s("pages_n", "%s صفحه");
        s("confirm_clear_cache", "حذف تمام صفحات ذخیره‌شده روی دستگاه؟ (تاریخچه و نشانک‌ها حذف نخواهند شد)");
        s("clear_history_t", "پاک کردن تاریخچه مطالعه");
        s("confirm_clear_history_s", "آیا می‌خواهید تاریخچه مطالعه را پاک کنید؟");
        s("clear_searches", "پاک کردن جستجوهای اخیر");
        s("about", "درباره برنامه");
        // version takes %s, so whatever version text the caller supplies appears unchanged after
        // the prefix.
        s("version", "نسخه %s");
        s("about_text", "کتابخانه دیجیتال اسلامی از کانال نمونه شامل هزاران کتاب در فقه، اصول، تفسیر، حدیث، عقاید، تاریخ و ادبیات، همراه با جستجوی پیشرفته در متن کامل و نمایشگر مجهز با قابلیت مطالعه آفلاین صفحات خوانده‌شده.");
        s("lang_title", "زبان برنامه");
        s("lang_hint", "زبان کل رابط کاربری برنامه فوراً تغییر می‌کند. متن کتاب‌ها به زبان اصلی خود باقی می‌ماند.");

        // --- Advanced search sheet ----------------------------------------
        s("adv_title", "جستجوی پیشرفته");
        s("f_and", "همه این کلمات");
        s("f_and_h", "مثال: الصلاة الجمعة");
        s("f_phrase", "دقیقاً همین عبارت");
        s("f_phrase_h", "مثال: صلاة الجمعة");
        s("f_or", "هر یک از این کلمات");
        s("f_or_h", "مثال: الخمس الزكاة");
        s("f_not", "بدون این کلمات");
        s("f_not_h", "کلماتی که می‌خواهید حذف شوند");
        s("scope", "محدوده جستجو");
        s("adv_tip", "می‌توانید یک یا چند فیلد را پر کنید. جستجو در متن کامل کتاب‌ها انجام می‌شود.");
        // all_groups has the same Persian text as one of the CAT entries registered near the end
        // of this block. The two maps are independent, so editing one value leaves the other
        // unchanged.
        s("all_groups", "همه مجموعه‌ها");
        s("need_word", "حداقل یک کلمه بنویسید");

        // --- Book metadata labels -----------------------------------------
        s("meta_death", "وفات نویسنده");
        s("meta_editor", "محقق");
        s("meta_corrector", "مصحح");
        s("meta_translator", "مترجم");
        s("meta_subject", "موضوع");
        s("meta_lang", "زبان");
        s("meta_vols", "تعداد جلدها");
        s("meta_publisher", "ناشر");
        s("meta_place", "محل چاپ");
        s("meta_year", "سال چاپ");
        s("meta_edition", "نوبت چاپ");
        s("meta_isbn", "شابک");
        s("meta_trans_lang", "زبان ترجمه");

        // --- Page colours --------------------------------------------------
        s("th_sepia", "کاغذی");
        s("th_dark", "تیره");
        s("th_black", "مشکی");

        // --- Text alignment -----------------------------------------------
        s("align", "تراز متن");
        s("al_justify", "تراز از دو طرف");
        s("al_start", "راست‌چین");
        s("no_selection", "هیچ متنی انتخاب نشده است");

        // --- Selection actions --------------------------------------------
        s("sel_cite", "کپی با منبع");
        s("sel_search", "جستجو در کتابخانه");
        s("sel_translate", "ترجمه");
        s("sel_diacritics", "اعراب‌گذاری");
        s("sel_meaning", "لغت‌نامه");
        s("meaning_title", "معنی کلمه");
        s("meaning_src", "منبع: لغت‌نامه المعانی (almaany.com)");
        s("meaning_loading", "در حال جستجو در لغت‌نامه…");
        s("meaning_checking", "در حال بررسی اتصال به لغت‌نامه…");
        s("meaning_none", "معنایی برای این کلمه یافت نشد");
        s("meaning_err", "برقراری ارتباط با لغت‌نامه امکان‌پذیر نبود");
        s("meaning_verify", "سایت لغت‌نامه نیاز به یک‌بار تأیید امنیتی دارد — آن را در پایین انجام دهید تا معانی به‌طور خودکار نمایش داده شوند");
        s("meaning_full", "صفحه");
        s("meaning_related", "کلمات مرتبط");
        s("meaning_copy", "کپی معنی");
        s("meaning_more", "نمایش بیشتر (%d)");
        s("meaning_hold", "نمایش معنی کلمه با لمس طولانی");
        s("ai_translate", "ترجمه");
        s("app_developer", "توسعه‌دهنده برنامه: مهران نمونه‌زاده");
        s("haptics", "لرزش خفیف هنگام لمس");

        // --- AI page translation -------------------------------------------
        s("tr_urdu", "ترجمه صفحه");
        s("tr_pick_title", "ترجمه به چه زبانی؟");
        s("tr_pick_sub", "ترجمه فوری با هوش مصنوعی Gemini");
        s("tr_pick_note", "ترجمه ماشینی برای مطالعه — هنگام استناد به اصل عربی مراجعه کنید");
        s("tr_lang_ur", "اردو");
        s("tr_lang_en", "انگلیسی");
        s("tr_lang_ur_sub", "اردو · با خط نستعلیق");
        s("tr_lang_en_sub", "انگلیسی");
        s("tr_show_ar", "نمایش متن عربی اصلی");
        s("tr_working", "در حال ترجمه به %s…");
        s("tr_banner", "ترجمه %s");
        s("tr_original", "متن عربی");
        s("tr_note", "ترجمه ماشینی برای مطالعه، ممکن است دارای خطا باشد — هنگام استناد به اصل عربی مراجعه کنید");
        s("tr_failed", "ترجمه ناموفق بود");
        s("tr_not_here", "ترجمه برای این صفحه در دسترس نیست");
        s("tr_on", "حالت ترجمه فعال است — صفحات بعدی به‌طور خودکار ترجمه خواهند شد");
        s("tr_copy", "کپی ترجمه");
        s("tr_tip_key", "برای ترجمه دقیق‌تر با هوش مصنوعی، کلید رایگان Gemini را از تنظیمات اضافه کنید");
        s("gemini_quota", "سهمیه رایگان Gemini موقتاً به پایان رسید، صفحه توسط Google ترجمه شد");
        s("gemini_key_bad", "کلید Gemini نامعتبر است، صفحه توسط Google ترجمه شد");
        s("gemini_failed", "اتصال به Gemini برقرار نشد، صفحه توسط Google ترجمه شد");
        s("gemini_key", "کلید Gemini API (رایگان)");
        s("gemini_key_builtin", "فعال — ترجمه Gemini AI با کلید برنامه (می‌توانید کلید اختصاصی خود را اضافه کنید)");
        s("gemini_key_none", "تنظیم نشده — استفاده از Google Translate");
        s("gemini_key_set", "تنظیم شده — ترجمه از طریق Gemini AI");
        s("gemini_key_hint", "کلید خود را اینجا وارد کنید (AIza… یا AQ.…)");
        s("gemini_key_help", "۱. سایت aistudio.google.com/apikey را باز کرده و با حساب Google خود وارد شوید\n۲. روی «Create API key» بزنید\n۳. کلید را کپی کرده و اینجا وارد کنید\nاین کلید رایگان است و فقط روی دستگاه شما ذخیره می‌شود.");
        s("ai_section", "ترجمه با هوش مصنوعی");

        // Category titles start here. Each literal goes through cat, so the stored key is its
        // L.norm form rather than the text shown. The spellings mix letter forms: some titles use
        // ی and others ي. Whether two such spellings end up on one key depends only on what L.norm
        // returns for them.
        cat("الفقه", "فقه");
        cat("أصول الفقه", "اصول فقه");
        cat("القرآنیة", "مطالعات قرآنی");
        cat("علوم الحديث", "علوم حدیث");
        cat("الأخلاق", "اخلاق");
        cat("العقائد", "عقاید و کلام");
        cat("العلم العقلاني", "علوم عقلی");
        cat("الفرق والنحل", "فرق و مذاهب");
        cat("السیرة", "سیره");
        cat("التأریخ و الجغرافیا", "تاریخ و جغرافیا");
        cat("الأدب", "ادبیات");
        cat("المعاجم", "فرهنگ‌ها و لغت‌نامه‌ها");
        cat("السياسية", "سیاست");
        cat("العلوم الجدیدة", "علوم جدید");
        cat("المجلات", "نشریات و مجلات");
        cat("مجموعة جديدة", "مجموعه جدید");
        cat("علوم القرآن", "علوم قرآن");
        // This key differs from الأدب above only in its leading letters; L.norm keeps آ apart
        // from أ, so each keeps its own label.
        cat("الآدب", "آداب و ادبیات");
        // This title and العقائد above are registered as separate entries with different labels. A
        // caller will therefore see different Persian names depending on which Arabic title its
        // data carries.
        cat("العقيدة", "عقیده");
        cat("التاریخ و السیرة", "تاریخ و سیره");
        cat("الرقاق والآداب والأذكار", "معنویت، آداب و اذکار");
        cat("الدعوة وأحوال المسلمين", "دعوت و امور مسلمانان");
        cat("الجوامع والمجلات ونحوها", "جوامع و مجلات");
        cat("الأشخاص", "شخصیت‌ها");
        cat("علوم أخرى", "سایر علوم");
        cat("فهارس الكتب والأدلة", "فهرست‌ها و راهنماها");
        cat("مرقم آلیا", "شماره‌گذاری خودکار");
        cat("الرسائل العملیة", "رساله‌های عملیه");
        cat("جميع المجموعات", "همه مجموعه‌ها");
        // Two spellings of the authors title both register the same label, so either spelling
        // finds one display name as long as its normalized form is stored here. If both normalize
        // to the same key, the second put simply rewrites the identical value.
        cat("المؤلفین", "نویسندگان");
        cat("المؤلفون", "نویسندگان");

        // Section labels.
        cat("التفسير", "تفسیر");
        // This title and علوم الحديث above are distinct strings and keep distinct labels. The
        // shorter one does not act as a prefix match for the longer one, since HashMap lookups
        // compare whole keys.
        cat("الحديث", "حدیث");
        cat("الرجال", "رجال");
        // This is the final put in the block. Class initialization finishes before any other
        // class's first access to S or CAT returns, so readers always see both maps fully filled.
        cat("الأدعية والزيارات", "ادعیه و زیارات");
    }
}
