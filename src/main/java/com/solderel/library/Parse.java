/*
 * Turns fetched HTML from the library site into plain data holders: home counters and category
 * links, book and author listings, a single book page with its navigation, contents table and
 * cover metadata, search results with paging, autocomplete suggestions and search-group options.
 * Each entry method parses its string once with Jsoup, resolving relative links against the URL it
 * is given, and reads elements by CSS class. Regexes handle what the markup leaves as text, such
 * as labelled volume/page pairs and guillemet-quoted headers. clean normalises extracted text, abs
 * turns anchors into URLs or null, and segments splits URLs into decoded path parts, used both to
 * filter nav links and to derive book, volume and page. The only state shared between calls is the
 * static lookup tables.
 */
package com.solderel.library;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/** HTML extraction for the library pages: strings in, plain models out. Jsoup does the HTML/entity
 *  work; regexes recover the rest (Arabic labels, guillemet headers, volume/page markers). */
final class Parse {
    private Parse() {
    }

    static String clean(String s) {
        if (s == null) {
            return "";
        }
        return s.replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
    }

    private static Document doc(String html, String baseUri) {
        // A null base becomes an empty base URI, so absUrl cannot resolve relative hrefs and abs
        // falls back to the raw attribute.
        return Jsoup.parse(html, baseUri == null ? "" : baseUri);
    }

    /** Absolute href of an anchor, or null for empty/#/javascript links. */
    private static String abs(Element a) {
        // A null anchor is accepted, so callers can pass selectFirst results straight in.
        if (a == null) {
            return null;
        }
        String h = a.attr("href");
        // Only an exact "#" is rejected as a fragment; any href that begins with the word
        // javascript is rejected whatever follows it.
        if (h.isEmpty() || h.equals("#") || h.startsWith("javascript")) {
            return null;
        }
        // absUrl gives an empty string when the href cannot be resolved, for example with no base
        // URI, and the raw href is returned instead; the result is absolute only when a base was
        // supplied.
        String u = a.absUrl("href");
        return u.isEmpty() ? h : u;
    }

    // ── browse path (/all/... /authors/...) ───────────────────────────────

    static final class Home {
        /**
         * Texts of the first two counter elements, left null when the page has fewer than two.
         */
        String books;
        String vols;
        List<Link> categories = new ArrayList<>();
    }

    /**
     * Label/URL pair reused for nav tabs, volume options, contents entries and group options;
     * selected flags the current tab, the chosen option, or a contents entry under a fehrest2 or
     * fehrest3 parent.
     */
    static final class Link {
        String label;
        String url;
        boolean selected;

        Link(String label, String url) {
            this.label = label;
            this.url = url;
        }
    }

    /** The library home: book/volume counters + the top category nav. */
    static Home home(String html, String pageUrl) {
        Document d = doc(html, pageUrl);
        Home h = new Home();
        Elements cnt = d.select(".book_Counter_Page1");
        // Both counters must be present; with only one, books and vols stay null instead of the
        // single value landing in the wrong field.
        if (cnt.size() >= 2) {
            h.books = clean(cnt.get(0).text());
            h.vols = clean(cnt.get(1).text());
        }
        h.categories = navTabs(d, 0);
        return h;
    }

    /** Top-nav panel links; the first panel skips the 'all' and 'authors' hubs. */
    static List<Link> navTabs(Document d, int panel) {
        // An out-of-range panel index gives an empty list rather than an exception.
        List<Link> out = new ArrayList<>();
        Elements panels = d.select("#navigationBar .tab-panel");
        if (panels.size() <= panel) {
            return out;
        }
        for (Element li : panels.get(panel).select("li")) {
            Element a = li.selectFirst("a[href]");
            String url = abs(a);
            if (url == null) {
                continue;
            }
            List<String> segs = segments(url);
            if (panel == 0
                    && (segs.isEmpty()
                    || segs.get(0).equals("all")
                    || segs.get(0).equals("authors"))) {
                continue; // hubs, keep categories only
            }
            Link l = new Link(clean(a.text()), url);
            l.selected = li.hasClass("selected-tab");
            out.add(l);
        }
        return out;
    }

    static final class BookRow {
        String name;
        String url;
        String author;
        String authorUrl;
        String vols;
    }

    static final class AuthorRow {
        String name;
        String url;
        String count;
    }

    static final class Listing {
        String heading; // author or group name from the table header
        String groupKey; // search group key from the page's do_search call
        List<Link> tabs = new ArrayList<>();
        List<BookRow> books = new ArrayList<>();
        List<AuthorRow> authors = new ArrayList<>();

        /**
         * A page counts as an author list only when it produced no book rows and at least one
         * author row, so a page with both is treated as a book list.
         */
        boolean isAuthors() {
            return books.isEmpty() && !authors.isEmpty();
        }
    }

    /**
     * Captures the third quoted argument of the do_search call; for
     * do_search(document.getElementById('searchContentInput1').value, '', 'abc') it gives abc. The
     * second argument may be empty, the third may not.
     */
    private static final Pattern GROUP = Pattern.compile("do_search\\(document\\.getElementById\\('searchContentInput1'\\)\\.value,\\s*'[^']*',\\s*'([^']+)'\\)");
    /**
     * Captures the text inside the first pair of guillemets, so «Name» gives Name.
     */
    private static final Pattern HEAD = Pattern.compile("«([^»]+)»");

    /**
     * A book/author listing: the top tabs, the search-group key, the «header» above the table,
     * then the book table and the author table.
     */
    static Listing listing(String html, String baseUrl) {
        Document d = doc(html, baseUrl);
        Listing l = new Listing();
        l.tabs = navTabs(d, 1);
        // The regex runs on the raw HTML string rather than the parsed tree, so it also matches
        // inside scripts and attribute values.
        Matcher g = GROUP.matcher(html);
        if (g.find()) {
            l.groupKey = g.group(1);
        }

        // Either table's header span is tried first for a guillemet-quoted name.
        Element hdr = d.selectFirst("#AuthorBooksList th span, #BooksList th span");
        if (hdr != null) {
            Matcher r = HEAD.matcher(hdr.text());
            if (r.find()) {
                l.heading = clean(r.group(1));
            }
        }
        String hbook = null;
        // Fallback for an author table whose header has no guillemets: the span's own text, with
        // child elements excluded, becomes both the heading and hbook. hbook stays null when the
        // heading came from guillemets, so rows without an author link then keep a null author.
        if (l.heading == null) {
            Element s = d.selectFirst("#AuthorBooksList th span");
            if (s != null && !clean(s.ownText()).isEmpty()) {
                hbook = clean(s.ownText());
                l.heading = hbook;
            }
        }

        // Books: <tr class="course"> plus the table variants.
        LinkedHashSet<Element> rows = new LinkedHashSet<>(d.select("tr.course"));
        // The LinkedHashSet keeps document order and holds each element once, so a tr.course row
        // inside #BooksList, matched by both selectors, is parsed only once.
        rows.addAll(d.select("#BooksList tbody tr, #AuthorBooksList tbody tr, table#BooksList tr, table#AuthorBooksList tr"));
        for (Element tr : rows) {
            // Rows without a name link, such as header rows, are skipped.
            Element a = tr.selectFirst("td.BookName-sub a[href], td.name a[href], td.BookName-name a[href]");
            if (a == null) {
                continue;
            }
            BookRow b = new BookRow();
            b.name = clean(a.text());
            b.url = abs(a);
            Element au = tr.selectFirst("td.BookAuthor-sub a, td.author a");
            if (au != null) {
                b.author = clean(au.text());
                b.authorUrl = abs(au);
            }
            Element vo = tr.selectFirst("td.BookVolumes-sub, td.volume, td.BookVolumes-vol");
            // A missing volume cell gives an empty string, not null.
            b.vols = vo == null ? "" : clean(vo.text());
            if (b.author == null && hbook != null) {
                b.author = hbook;
            }
            // abs returns null for empty, # or javascript links, and such rows are dropped after
            // being built.
            if (b.url != null) {
                l.books.add(b);
            }
        }

        // Author list: rows of the authors table that carry a name link.
        Elements arows = d.select("#AuthorsList tbody tr, table.AuthorsList tbody tr");
        // Each author row needs a name link; its book count cell is optional and becomes an empty
        // string when absent.
        for (Element tr : arows) {
            Element a = tr.selectFirst("td.AuthorName-Sub a[href], td.AuthorName-sub a[href]");
            if (a == null) {
                continue;
            }
            AuthorRow au = new AuthorRow();
            au.name = clean(a.text());
            au.url = abs(a);
            // Names made only of dashes, underscores, dots or whitespace, including an empty name,
            // mark separator rows and are skipped before the count cell is read.
            if (au.name.matches("[-_.\\s]*")) {
                continue; // separator row
            }
            Element c = tr.selectFirst("td.AuthorBooksCount, td.AuthorBooksCount-Sub");
            au.count = c == null ? "" : clean(c.text());
            if (au.url != null) {
                l.authors.add(au);
            }
        }
        return l;
    }

    // ── book page ────────────────────────────────────────────────────────

    static final class Page {
        /**
         * Set from the first URL segment only when it is all digits; left null otherwise, which
         * also prevents the page-0 forward link built at the end of page().
         */
        String bookId;
        /**
         * Kept as strings; filled from the URL first, then replaced by the heading pattern or the
         * on-page counters when those are present.
         */
        String vol = "";
        String page = "";
        String url;
        String bookName = "";
        String author = "";
        String authorUrl;
        String coverTitle;
        String coverAuthorLine;
        String contentHtml = "";
        String plainText = "";
        List<Link> vols = new ArrayList<>();
        String volLabel = "";
        /**
         * Absolute URLs of the quick-access links, null when absent; null prev and first together
         * also mark a first page for the bare metadata scan.
         */
        String first;
        String prev;
        String next;
        String last;
        String index;
        String pdf;
        List<String[]> meta = new ArrayList<>(); // [label, value] pairs from the cover or first page
        /**
         * Parallel lists: fehrestPages.get(i) is the page-number text shown beside fehrest.get(i),
         * empty when the row has none.
         */
        List<Link> fehrest = new ArrayList<>();
        List<String> fehrestPages = new ArrayList<>();
        /**
         * Set as soon as the body holds contents-table rows, even if none yields a usable link.
         */
        boolean isFehrest;
        boolean hasHilight;
    }

    /**
     * Cover labels mapped to message keys. Several labels appear twice, differing only in yeh/kaf
     * letter forms, because metaLabel compares exactly and does not call fold.
     */
    private static final String[][] META_KEYS = {
            {"تاريخ وفات پديدآور", "meta_death"},
            {"تاریخ وفات پدیدآور", "meta_death"},
            {"محقق", "meta_editor"}, {"مصحح", "meta_corrector"}, {"مترجم", "meta_translator"}, {"موضوع", "meta_subject"},
            {"زبان", "meta_lang"}, {"تعداد جلد", "meta_vols"}, {"ناشر", "meta_publisher"},
            {"مكان چاپ", "meta_place"}, {"مکان چاپ", "meta_place"},
            {"سال چاپ", "meta_year"}, {"نوبت چاپ", "meta_edition"},
            {"شابك", "meta_isbn"}, {"شابک", "meta_isbn"}, {"زبان ترجمه", "meta_trans_lang"}
    };

    static String metaLabel(String raw) {
        // The cleaned label is compared exactly against META_KEYS in order; on the first match its
        // key is passed to L.t and that result returned, otherwise the cleaned label itself is
        // returned, so unknown labels still show as written.
        String t = clean(raw);
        for (String[] p : META_KEYS) {
            if (p[0].equals(t)) {
                return L.t(p[1]);
            }
        }
        return t;
    }

    /** First quick-access link whose title contains one of the given words (after folding). */
    private static String navLink(Document d, String... titleContains) {
        // Both the title and each needle are folded, so needles can be written without spaces or
        // ZWNJ, as in page(). An anchor whose href abs rejects is passed over and the search goes
        // on to later anchors.
        for (Element a : d.select("form.frmQuickAccess a[title]")) {
            String t = fold(a.attr("title"));
            for (String n : titleContains) {
                if (t.contains(fold(n))) {
                    String u = abs(a);
                    if (u != null) {
                        return u;
                    }
                }
            }
        }
        return null;
    }

    /** ZWNJ/space-insensitive fold that also maps Arabic yeh/kaf to their Persian forms. */
    static String fold(String s) {
        // Removes ZWNJ and plain spaces only, not tabs or other whitespace, then replaces Arabic
        // yeh, alef maksura and Arabic kaf with Persian yeh and kaf, so differently typed titles
        // compare equal.
        return s.replace("\u200c", "").replace(" ", "")
                .replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک');
    }

    /** Parse a page root {@code /<bookId>/<vol>/<page>}. */
    static Page page(String html, String url) {
        // Each step below only fills fields that are still unset or explicitly overridden, so the
        // order of the header, heading, counter and cover steps decides which source wins.
        Document d = doc(html, url);
        Page p = new Page();
        p.url = url;
        List<String> segs = segments(url);
        if (!segs.isEmpty() && isNum(segs.get(0))) {
            p.bookId = segs.get(0);
        }
        if (segs.size() > 1) {
            p.vol = segs.get(1);
        }
        if (segs.size() > 2) {
            p.page = segs.get(2);
        }

        // Header: current_book_name splits into book name + linked author (recover by hand).
        Element cbook = d.selectFirst("td.Book_Title .current_book_name");
        // Only direct text nodes are joined, with spaces between them, so the author link and any
        // other child element stay out of the book name.
        if (cbook != null) {
            StringBuilder name = new StringBuilder();
            for (Node n : cbook.childNodes()) {
                if (n instanceof TextNode) {
                    name.append(((TextNode) n).text()).append(' ');
                }
            }
            p.bookName = clean(name.toString());
            Element au = cbook.selectFirst("a");
            if (au != null) {
                p.author = clean(au.text());
                p.authorUrl = abs(au);
            }
        }
        Element h1 = d.selectFirst("td.Book_Title h1.book_title_heading, h1.book_title_heading");
        // Used only when the header block gave no name; text nodes before the volume/page span
        // form the name, and the loop stops at that span.
        if (p.bookName.isEmpty() && h1 != null) {
            StringBuilder name = new StringBuilder();
            for (Node n : h1.childNodes()) {
                if (n instanceof TextNode) {
                    name.append(((TextNode) n).text()).append(' ');
                } else if (n instanceof Element && ((Element) n).hasClass("book_vol_page")) {
                    break; // «الجزء: x صفحة: y» follows
                }
            }
            p.bookName = clean(name.toString());
            // Reads volume and page from the heading text: a volume label, colon and value, then a
            // page label, colon and value, so values 3 and 120 give vol 3 and page 120, replacing
            // the URL values.
            Matcher m = Pattern.compile("(?:الجزء|جلد)\\s*:\\s*([^\\s]+)\\s+(?:صفحة|الصفحة|صفحه)\\s*:\\s*([^\\s]+)").matcher(clean(h1.text()));
            if (m.find()) {
                p.vol = m.group(1);
                p.page = m.group(2);
            }
        }
        Element h2 = d.selectFirst("td.Book_Title h2.book_author_heading a, h2.book_author_heading a");
        // The author heading is a fallback used only when the header block gave no author.
        if (p.author.isEmpty() && h2 != null) {
            p.author = clean(h2.text());
            p.authorUrl = abs(h2);
        }

        // Volume/page numbers shown on the page override those from the URL.
        Elements nums = d.select("td.Book_Title .current_book_Page");
        // Both counter elements must exist; an empty ownText keeps whichever value was set
        // earlier.
        if (nums.size() >= 2) {
            String v = clean(nums.get(0).ownText());
            String pg = clean(nums.get(1).ownText());
            if (!v.isEmpty()) {
                p.vol = v;
            }
            if (!pg.isEmpty()) {
                p.page = pg;
            }
        }

        // Options keep their raw value attribute rather than a resolved URL; the text of the
        // selected option becomes volLabel.
        Element sel = d.selectFirst("select.VolumeSelector");
        if (sel != null) {
            for (Element o : sel.select("option")) {
                Link l = new Link(clean(o.text()), o.attr("value"));
                l.selected = o.hasAttr("selected");
                if (l.selected) {
                    p.volLabel = l.label;
                }
                p.vols.add(l);
            }
        }
        // Without a selected option, the bare volume number is used as the label.
        if (p.volLabel.isEmpty()) {
            p.volLabel = p.vol;
        }

        // Each navigation link is found by folded title text, with one Arabic and one Persian
        // needle per call; a missing link leaves the field null.
        p.first = navLink(d, "الأولى", "صفحهاول");
        p.prev = navLink(d, "السابقة", "صفحهقبلی");
        p.next = navLink(d, "التال", "صفحهبعدی");
        p.last = navLink(d, "الأخيرة", "صفحهآخر");
        p.index = abs(d.selectFirst(".Tools-index a"));
        Element pdf = d.selectFirst(".Tools-pdf a");
        // A pdf anchor carrying a disabled attribute leaves pdf null.
        if (pdf != null && !pdf.hasAttr("disabled")) {
            p.pdf = abs(pdf);
        }

        Element body = d.selectFirst("td.book-page-show");
        if (body != null) {
            // Menus, scripts, styles, frames, forms and embedded objects are removed from the
            // parsed body, and every attribute whose lowercased name starts with on is dropped
            // below, so neither contentHtml nor plainText contains them.
            body.select(".sticky-menue, script, style, iframe, form, object, embed").remove();
            for (Element e : body.getAllElements()) {
                // Keys are gathered first and removed in a second loop, so the attribute
                // collection is not changed while it is being iterated.
                List<String> drop = new ArrayList<>();
                for (Attribute a : e.attributes()) {
                    if (a.getKey().toLowerCase().startsWith("on")) {
                        drop.add(a.getKey());
                    }
                }
                for (String k : drop) {
                    e.removeAttr(k);
                }
            }
            p.hasHilight = !body.select(".hilight").isEmpty();

            // Fehrest (table of contents).
            Elements frows = body.select("table.fehresttable tr");
            // Each row's link comes from a fehrest1 div when present, else from any link in the
            // row. Rows without a link, with an unusable href or with empty text are skipped
            // before anything is added, which keeps fehrest and fehrestPages the same length.
            if (!frows.isEmpty()) {
                p.isFehrest = true;
                for (Element tr : frows) {
                    Element a = tr.selectFirst("div.fehrest1 a[href], a[href]");
                    if (a == null) {
                        continue;
                    }
                    Link l = new Link(clean(a.text()), abs(a));
                    if (l.url == null || l.label.isEmpty()) {
                        continue;
                    }
                    Element shom = tr.selectFirst("div.tdfehrest-shomare-safhe");
                    Element parent = a.parent();
                    String cls = parent == null ? "" : parent.className();
                    l.selected = cls.contains("fehrest2") || cls.contains("fehrest3");
                    p.fehrest.add(l);
                    p.fehrestPages.add(shom == null ? "" : clean(shom.text()));
                }
            }

            // Intro cover page (font size=6 title + author line + «Label: value» paragraphs).
            Element fs6 = body.selectFirst("font[size=6]");
            if (fs6 != null && ("0".equals(p.page) || segs.size() <= 1)) {
                p.coverTitle = clean(fs6.text());
                Element au = body.selectFirst("p#author");
                if (au != null) {
                    p.coverAuthorLine = clean(au.text());
                }
                for (Element para : body.select("p")) {
                    // Paragraphs holding the title font or carrying the author id are skipped,
                    // since they were read above.
                    if (para.selectFirst("font[size=6]") != null || "author".equals(para.id())) {
                        continue;
                    }
                    String line = clean(para.text());
                    int colon = line.indexOf(':');
                    // A colon at index 1 to 39 splits label and value, so "Label: X" gives
                    // [metaLabel("Label"), "X"]. A line with no colon, a leading colon or a later
                    // one is kept whole with an empty label, and blank paragraphs are dropped.
                    if (colon > 0 && colon < 40) {
                        p.meta.add(new String[]{metaLabel(line.substring(0, colon)), clean(line.substring(colon + 1))});
                    } else if (!line.isEmpty()) {
                        p.meta.add(new String[]{"", line});
                    }
                }
            }

            // First pages carry a bare «Label: value» block (no id/author/font size=6).
            if (p.coverTitle == null && p.prev == null && p.first == null) {
                // Runs only when no cover was parsed and the page has neither a previous nor a
                // first link; wholeText keeps line breaks, so each line is tested on its own.
                for (String raw : body.wholeText().split("\n")) {
                    String line = clean(raw);
                    int colon = line.indexOf(':');
                    // The colon must sit at index 1 to 22, which limits matches to short labels;
                    // lines with an empty value are skipped too.
                    if (colon <= 0 || colon > 22) {
                        continue;
                    }
                    String label = clean(line.substring(0, colon));
                    String value = clean(line.substring(colon + 1));
                    if (value.isEmpty()) {
                        continue;
                    }
                    // Only labels listed in FIRST_PAGE_META count. The author key fills
                    // coverAuthorLine once, keeping the first line found, and other keys go to
                    // meta after passing through L.t.
                    String key = FIRST_PAGE_META.get(label);
                    if (key == null) {
                        continue;
                    }
                    if (key.equals("author")) {
                        if (p.coverAuthorLine == null) {
                            p.coverAuthorLine = value;
                        }
                    } else {
                        p.meta.add(new String[]{L.t(key), value});
                    }
                }
            }

            // Both are taken after the removals above. plainText turns runs of spaces, tabs and
            // non-breaking spaces into one space and collapses blank-line runs into a single empty
            // line, keeping single newlines.
            p.contentHtml = body.html();
            p.plainText = body.wholeText().replaceAll("[ \\t\\u00a0]+", " ").replaceAll("\\n\\s*\\n+", "\n\n").trim();
        }
        // A cover title fills the book name only when no header or heading supplied one.
        if (p.bookName.isEmpty() && p.coverTitle != null) {
            p.bookName = p.coverTitle;
        }
        // page 0 without navigation links: build a forward link to page 1 of this volume
        if (p.next == null && p.last == null && "0".equals(p.page) && p.bookId != null && !p.vol.isEmpty()) {
            int proto = url.indexOf("://");
            int slash = proto < 0 ? -1 : url.indexOf('/', proto + 3);
            if (slash > 0) {
                p.next = url.substring(0, slash) + "/" + p.bookId + "/" + p.vol + "/1";
            }
        }
        return p;
    }

    /**
     * Exact-match first-page labels mapped to keys; the author key is handled separately in page()
     * and is not passed to L.t. Filled once by the static block below.
     */
    private static final Map<String, String> FIRST_PAGE_META = new HashMap<>();

    static {
        String[][] rows = {
                {"المؤلف", "author"}, {"تأليف", "author"}, {"المحقق", "meta_editor"}, {"تحقيق", "meta_editor"},
                {"المحققون", "meta_editor"}, {"الناشر", "meta_publisher"}, {"الطبعة", "meta_edition"},
                {"عدد الأجزاء", "meta_vols"}, {"المترجم", "meta_translator"}, {"سنة النشر", "meta_year"},
                {"سنة الطبع", "meta_year"}, {"مكان النشر", "meta_place"}, {"الموضوع", "meta_subject"}
        };
        for (String[] r : rows) {
            FIRST_PAGE_META.put(r[0], r[1]);
        }
    }

    // ── search ────────────────────────────────────────────────────────────

    static final class Result {
        String book;
        String author;
        String vol;
        String page;
        String url;
        String snippet;
    }

    static final class Results {
        List<Result> items = new ArrayList<>();
        /**
         * count stays -1 when there is no counter span or its digits don't parse; currentPage and
         * lastPage default to 1 for a single page of results.
         */
        int count = -1;
        String seconds;
        int currentPage = 1;
        String nextUrl;
        int lastPage = 1;
    }

    /**
     * Splits a result title of the form book label: name, volume label: v, page label: p, with
     * Arabic or Latin commas, into name, volume and page; the name is matched lazily, so it ends
     * at the first comma followed by a volume label.
     */
    private static final Pattern RES = Pattern.compile("(?:اسم الک[تت]اب|اسم الكتاب|نام کتاب|نام كتاب)\\s*:\\s*(.*?)\\s*[،,]\\s*(?:الجزء|جلد)\\s*:\\s*(\\S*)\\s*[،,]\\s*(?:الصفحة|صفحه)\\s*:\\s*(\\S*)");

    static Results results(String html, String pageUrl) {
        Document d = doc(html, pageUrl);
        Results r = new Results();
        Element rc = d.selectFirst("span.result_count");
        if (rc != null) {
            try {
                // Non-digits are stripped before parsing, so "1,234" gives 1234; an empty string
                // or a number too large for int throws and count stays -1.
                r.count = Integer.parseInt(clean(rc.text()).replaceAll("[^0-9]", ""));
            } catch (Exception ignored) {
            }
            Element wrap = rc.parent();
            if (wrap != null) {
                // Seconds come from the first parenthesis followed by digits or dots in the
                // parent's text, so "(0.35 s)" gives 0.35.
                Matcher sec = Pattern.compile("\\(([0-9.]+)").matcher(clean(wrap.text()));
                if (sec.find()) {
                    r.seconds = sec.group(1);
                }
            }
        }
        for (Element td : d.select("#search-result td.data, td.data")) {
            Element a = null;
            // The last link with a non-empty href in the result div wins.
            for (Element x : td.select("div.result a[href]")) {
                if (!x.attr("href").isEmpty()) {
                    a = x;
                }
            }
            if (a == null) {
                continue;
            }
            Result res = new Result();
            res.url = abs(a);
            String t = clean(a.text());
            Matcher m = RES.matcher(t);
            if (m.find()) {
                String tail = m.group(1);
                // A trailing parenthesised part becomes the author, so "Name (Author)" gives book
                // Name and author Author. A tail that starts with ( or does not end with ) stays
                // whole as the book.
                int open = tail.lastIndexOf('(');
                if (open > 0 && tail.endsWith(")")) {
                    res.book = clean(tail.substring(0, open));
                    res.author = clean(tail.substring(open + 1, tail.length() - 1));
                } else {
                    res.book = clean(tail);
                }
                res.vol = m.group(2);
                res.page = m.group(3);
            } else {
                // Titles that don't match the pattern are kept whole as the book, leaving vol,
                // page and author null.
                res.book = t;
            }
            Element pre = td.selectFirst("div.preview");
            // The snippet keeps the preview's inner HTML rather than its text.
            res.snippet = pre == null ? "" : pre.html();
            if (res.url != null) {
                r.items.add(res);
            }
        }
        Element cur = d.selectFirst("table.pagination_links td.current-page");
        if (cur != null) {
            try {
                r.currentPage = Integer.parseInt(clean(cur.text()));
            } catch (Exception ignored) {
            }
            // The link in the element right after the current-page cell becomes nextUrl whether
            // its text is a page number or a word.
            Element sib = cur.nextElementSibling();
            if (sib != null) {
                Element a = sib.selectFirst("a[href]");
                if (a != null) {
                    try {
                        Integer.parseInt(clean(a.text()));
                        r.nextUrl = abs(a);
                    } catch (Exception ignored) {
                        r.nextUrl = abs(a); // «next»
                    }
                }
            }
            // lastPage is the largest numeric link text in the pagination table and never drops
            // below 1; links with non-numeric text are ignored.
            for (Element a : d.select("table.pagination_links a")) {
                try {
                    int v = Integer.parseInt(clean(a.text()));
                    r.lastPage = Math.max(r.lastPage, v);
                } catch (Exception ignored) {
                }
            }
        }
        return r;
    }

    static final class Suggestion {
        String text;
        String url;
    }

    static List<Suggestion> suggestions(String html, String base) {
        List<Suggestion> out = new ArrayList<>();
        for (Element li : doc(html, base).select("li[title]")) {
            Suggestion s = new Suggestion();
            Element span = li.selectFirst("span");
            s.text = clean(span != null ? span.text() : li.text());
            String href = li.attr("title");
            if (!href.startsWith("http")) {
                href = base + "/" + (href.startsWith("/") ? href.substring(1) : href);
            }
            s.url = href;
            // Entries with empty text are skipped, and at most 12 are returned, counting only
            // entries that were kept.
            if (!s.text.isEmpty()) {
                out.add(s);
            }
            if (out.size() >= 12) {
                break;
            }
        }
        return out;
    }

    /** Search group options as {label, value}; leading dashes become indentation. */
    static List<Link> advancedGroups(String html) {
        List<Link> out = new ArrayList<>();
        for (Element o : doc(html, "").select("select[name=groupKey] option")) {
            // Each leading dash is one nesting level rendered as four spaces, so "--Topic" gives
            // depth 2 and eight spaces before Topic. Dashes are counted after trim but before
            // clean, so a space between dashes ends the count.
            String raw = o.text().replace('\u00A0', ' ').trim();
            int depth = 0;
            while (raw.startsWith("-")) {
                depth++;
                raw = raw.substring(1);
            }
            Link l = new Link(repeat("    ", depth) + clean(raw), o.attr("value"));
            l.selected = o.hasAttr("selected");
            out.add(l);
        }
        return out;
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    // ── URL helpers ───────────────────────────────────────────────────────

    /** Path segments of a library URL (query/fragment stripped, each segment URL-decoded). */
    static List<String> segments(String url) {
        List<String> out = new ArrayList<>();
        if (url == null) {
            return out;
        }
        int q = url.indexOf('?');
        if (q >= 0) {
            url = url.substring(0, q);
        }
        int h = url.indexOf('#');
        if (h >= 0) {
            url = url.substring(0, h);
        }
        int proto = url.indexOf("://");
        if (proto >= 0) {
            int slash = url.indexOf('/', proto + 3);
            url = slash >= 0 ? url.substring(slash) : "";
        }
        for (String seg : url.split("/")) {
            if (!seg.isEmpty()) {
                out.add(decode(seg));
            }
        }
        return out;
    }

    static String decode(String s) {
        try {
            // Plus signs are escaped first, so URLDecoder keeps them as + instead of turning them
            // into spaces; percent escapes are decoded as UTF-8, and a malformed escape makes the
            // method return the segment unchanged.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static boolean isNum(String s) {
        // True only for a non-empty run of ASCII digits; null gives false.
        return s != null && s.matches("\\d+");
    }
}
