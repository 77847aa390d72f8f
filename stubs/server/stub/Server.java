/*
 * Stand-in server for every host the app names that can't be reached here: the two library
 * sites (ar.lib.eshia.ir, lib.efatwa.ir), Google's three translation endpoints, Gemini and the
 * live channel (channel.example). JDK only: HTTPS on 127.0.0.1:443, routed by the Host header,
 * reached through stubs/hosts and the trust store target/stubs.p12 (made by the build).
 * Every answer is computed from the request and the text data in stubs/data.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {

    static final Path DATA = Paths.get("stubs", "data");
    static final String KEYSTORE = "target/stubs.p12", PASSWORD = "changeit";
    static final int PAGE_SIZE = 10;

    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on https://127.0.0.1:443");
    }

    /** Starts the server once per JVM; a server already bound to the port is taken as running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        Server s = new Server();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    // ---- data ------------------------------------------------------------

    static final class Book {
        String id, title, author, cat, editor, publisher;
        int vols, pages;
    }

    static final class Site {
        final List<String> cats = new ArrayList<>();
        final Map<String, String> authors = new LinkedHashMap<>();
        final List<Book> books = new ArrayList<>();
        final Map<String, Book> byId = new HashMap<>();
    }

    final Site[] sites = {new Site(), new Site()};
    final List<String> sentences = new ArrayList<>();
    final Map<String, String[]> words = new HashMap<>();
    final List<String> keys = new ArrayList<>();

    Server() throws IOException {
        Site site = null;
        for (String line : lines("library.txt")) {
            String[] f = line.substring(line.indexOf(' ') + 1).split("\\|", -1);
            if (line.startsWith("lib ")) site = sites[Integer.parseInt(f[0])];
            else if (line.startsWith("cat ")) site.cats.add(f[0]);
            else if (line.startsWith("author ")) site.authors.put(f[0], f[1]);
            else if (line.startsWith("book ")) {
                Book b = new Book();
                b.id = f[0]; b.title = f[1]; b.author = f[2]; b.cat = f[3];
                b.vols = Integer.parseInt(f[4]); b.pages = Integer.parseInt(f[5]);
                b.editor = f[6]; b.publisher = f[7];
                site.books.add(b);
                site.byId.put(b.id, b);
            }
        }
        sentences.addAll(lines("sentences.txt"));
        for (String line : lines("words.txt")) {
            String[] f = line.split("\\|");
            words.put(norm(f[0]), new String[]{f[1], f[2]});
        }
        keys.addAll(lines("gemini-keys.txt"));
    }

    private static List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
            if (!l.isBlank() && !l.startsWith("#")) out.add(l.trim());
        }
        return out;
    }

    // ---- routing -----------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = params(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            String body = post ? new String(read(ex.getRequestBody()), StandardCharsets.UTF_8) : "";
            switch (host) {
                case "ar.lib.eshia.ir": library(ex, sites[0], path, q, post ? params(body) : null); break;
                case "lib.efatwa.ir": library(ex, sites[1], path, q, post ? params(body) : null); break;
                case "channel.example": channel(ex, path); break;
                case "generativelanguage.googleapis.com": gemini(ex, path, body); break;
                case "translate-pa.googleapis.com": translatePa(ex, body); break;
                case "clients5.google.com": clients5(ex, q, params(body)); break;
                case "translate.googleapis.com": gtx(ex, q, params(body)); break;
                default: send(ex, 404, "text/plain", "no such host");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = decode(eq < 0 ? kv : kv.substring(0, eq)), v = eq < 0 ? "" : decode(kv.substring(eq + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    static String first(Map<String, List<String>> m, String k) {
        List<String> v = m.get(k);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String label(String slug) { return slug.replace('_', ' '); }

    /** Letters folded so spelling variants and diacritics still match. */
    static String norm(String s) {
        return s.replaceAll("[\\u064B-\\u0652\\u0670\\u0640]", "").replaceAll("[أإآٱ]", "ا")
                .replace('ى', 'ي').replace('ی', 'ي').replace('ک', 'ك');
    }

    static String groupKey(Site s, String cat) {
        return Base64.getEncoder().encodeToString(("GKEY" + (s.cats.indexOf(cat) + 1)).getBytes(StandardCharsets.UTF_8));
    }

    // ---- library sites -------------------------------------------------------

    private void library(HttpExchange ex, Site s, String path, Map<String, List<String>> q,
                         Map<String, List<String>> form) throws IOException {
        List<String> segs = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) segs.add(p);
        String html = null;
        if (form != null && segs.size() == 3 && segs.get(0).equals("ajax") && segs.get(1).equals("search")) {
            html = suggestions(s, first(form, "query"));
        } else if (segs.size() == 1 && segs.get(0).equals("advanced-search")) {
            Map<String, List<String>> f = form != null ? form : q;
            html = f.containsKey("and") || f.containsKey("phrase") || f.containsKey("or")
                    ? advancedResults(s, f) : advancedForm(s);
        } else if (form != null) {
            html = null;
        } else if (segs.isEmpty()) {
            html = home(s);
        } else if (segs.get(0).equals("search") && segs.size() >= 2) {
            html = search(s, segs, q);
        } else if (segs.get(0).matches("\\d+")) {
            Book b = s.byId.get(segs.get(0));
            if (b != null) html = segs.size() == 1 ? cover(s, b) : page(s, b, segs);
        } else if (segs.size() == 1) {
            String p = segs.get(0);
            if (p.equals("all")) html = bookList(s, p, s.books, null, "كل الكتب");
            else if (p.equals("authors")) html = authorList(s);
            else if (s.cats.contains(p)) html = bookList(s, p, inCat(s, p), groupKey(s, p), "كتب «" + label(p) + "»");
            else if (s.authors.containsKey(p)) html = authorBooks(s, p);
        }
        if (html == null) send(ex, 404, "text/html", "<html><body>404</body></html>");
        else send(ex, 200, "text/html", "<html><body>" + html + "</body></html>");
    }

    static List<Book> inCat(Site s, String cat) {
        List<Book> out = new ArrayList<>();
        for (Book b : s.books) if (b.cat.equals(cat)) out.add(b);
        return out;
    }

    private String nav(Site s, String selected, String... tabs) {
        StringBuilder h = new StringBuilder("<div id=\"navigationBar\"><div class=\"tab-panel\"><ul>");
        h.append("<li><a href=\"/\">الرئيسية</a></li><li><a href=\"/all\">كل الكتب</a></li><li><a href=\"/authors\">المؤلفون</a></li>");
        for (String c : s.cats) {
            h.append(c.equals(selected) ? "<li class=\"selected-tab\">" : "<li>")
                    .append("<a href=\"/").append(c).append("\">").append(label(c)).append("</a></li>");
        }
        h.append("</ul></div><div class=\"tab-panel\"><ul>");
        for (String t : tabs) {
            String name = t.equals("all") ? "كل الكتب" : t.equals("authors") ? "المؤلفون"
                    : s.authors.containsKey(t) ? s.authors.get(t) : label(t);
            h.append(t.equals(selected) ? "<li class=\"selected-tab\">" : "<li>")
                    .append("<a href=\"/").append(t).append("\">").append(name).append("</a></li>");
        }
        return h.append("</ul></div></div>").toString();
    }

    private String home(Site s) {
        int vols = 0;
        for (Book b : s.books) vols += b.vols;
        return nav(s, null) + "<span class=\"book_Counter_Page1\">" + s.books.size() + "</span>"
                + "<span class=\"book_Counter_Page1\">" + vols + "</span>";
    }

    private String bookList(Site s, String slug, List<Book> books, String key, String heading) {
        StringBuilder h = new StringBuilder(slug.equals("all") ? nav(s, slug, "all", "authors") : nav(s, slug, "all", slug));
        if (key != null) {
            h.append("<button onclick=\"do_search(document.getElementById('searchContentInput1').value, 'x', '")
                    .append(key).append("')\">بحث</button>");
        }
        h.append("<table id=\"BooksList\"><thead><tr><th><span>").append(heading).append("</span></th></tr></thead><tbody>");
        for (Book b : books) {
            h.append("<tr class=\"course\"><td class=\"BookName-sub\"><a href=\"/").append(b.id).append("\">")
                    .append(esc(b.title)).append("</a></td><td class=\"BookAuthor-sub\"><a href=\"/").append(b.author)
                    .append("\">").append(esc(s.authors.get(b.author))).append("</a></td><td class=\"BookVolumes-sub\">")
                    .append(b.vols).append("</td></tr>");
        }
        return h.append("</tbody></table>").toString();
    }

    private String authorList(Site s) {
        StringBuilder h = new StringBuilder(nav(s, "authors", "all", "authors"));
        h.append("<table id=\"AuthorsList\"><tbody>");
        for (Map.Entry<String, String> a : s.authors.entrySet()) {
            int n = 0;
            for (Book b : s.books) if (b.author.equals(a.getKey())) n++;
            h.append("<tr><td class=\"AuthorName-sub\"><a href=\"/").append(a.getKey()).append("\">")
                    .append(esc(a.getValue())).append("</a></td><td class=\"AuthorBooksCount\">").append(n).append("</td></tr>");
        }
        return h.append("</tbody></table>").toString();
    }

    private String authorBooks(Site s, String slug) {
        StringBuilder h = new StringBuilder(nav(s, slug, "authors", slug));
        h.append("<table id=\"AuthorBooksList\"><tr><th><span>").append(esc(s.authors.get(slug))).append("</span></th></tr>");
        for (Book b : s.books) {
            if (!b.author.equals(slug)) continue;
            h.append("<tr><td class=\"BookName-sub\"><a href=\"/").append(b.id).append("\">").append(esc(b.title))
                    .append("</a></td><td class=\"BookVolumes-sub\">").append(b.vols).append("</td></tr>");
        }
        return h.append("</table>").toString();
    }

    private String title(Site s, Book b, String vol, String page) {
        StringBuilder h = new StringBuilder("<table><tr><td class=\"Book_Title\"><span class=\"current_book_name\">")
                .append(esc(b.title)).append(" <a href=\"/").append(b.author).append("\">")
                .append(esc(s.authors.get(b.author))).append("</a></span>");
        if (vol != null) {
            h.append(" الجزء: <span class=\"current_book_Page\">").append(vol)
                    .append("</span> الصفحة: <span class=\"current_book_Page\">").append(page).append("</span>");
        }
        h.append("</td></tr></table>");
        if (b.vols > 1) {
            h.append("<select class=\"VolumeSelector\">");
            for (int v = 1; v <= b.vols; v++) {
                h.append("<option value=\"").append(v).append(String.valueOf(v).equals(vol) ? "\" selected>" : "\">")
                        .append(v).append("</option>");
            }
            h.append("</select>");
        }
        return h.toString();
    }

    private String tools(Book b, int vol) {
        return "<div class=\"Tools-index\"><a href=\"/" + b.id + "/" + vol + "/0\">الفهرس</a></div>"
                + "<div class=\"Tools-pdf\"><a href=\"/pdf/" + b.id + "/" + vol + "\">PDF</a></div>";
    }

    private String cover(Site s, Book b) {
        StringBuilder h = new StringBuilder(title(s, b, null, null));
        h.append("<form class=\"frmQuickAccess\"><a href=\"/").append(b.id).append("/1/1\" title=\"الصفحة الأولى\">«</a></form>");
        h.append(tools(b, 1)).append("<table><tr><td class=\"book-page-show\"><p><font size=\"6\">").append(esc(b.title))
                .append("</font></p><p id=\"author\">").append(esc(s.authors.get(b.author))).append("</p>");
        if (!b.editor.isEmpty()) h.append("<p>محقق: ").append(esc(b.editor)).append("</p>");
        h.append("<p>ناشر: ").append(esc(b.publisher)).append("</p><p>تعداد جلد: ").append(b.vols).append("</p>");
        return h.append("</td></tr></table>").toString();
    }

    private String page(Site s, Book b, List<String> segs) {
        int vol = segs.get(1).matches("\\d+") ? Integer.parseInt(segs.get(1)) : -1;
        int page = segs.size() > 2 && segs.get(2).matches("\\d+") ? Integer.parseInt(segs.get(2)) : 1;
        if (vol < 1 || vol > b.vols || page > b.pages) return null;
        StringBuilder h = new StringBuilder(title(s, b, String.valueOf(vol), String.valueOf(page)));
        String base = "/" + b.id + "/" + vol + "/";
        if (page == 0) {
            h.append(tools(b, vol)).append("<table><tr><td class=\"book-page-show\"><table class=\"fehresttable\">");
            for (int p = 1; p <= b.pages; p++) {
                h.append("<tr><td><div class=\"").append(p == 1 ? "fehrest1" : "fehrest2").append("\"><a href=\"")
                        .append(base).append(p).append("\">").append(p == 1 ? "الباب الأول" : "فصل " + p)
                        .append("</a></div></td><td><div class=\"tdfehrest-shomare-safhe\">").append(p).append("</div></td></tr>");
            }
            return h.append("</table></td></tr></table>").toString();
        }
        h.append("<form class=\"frmQuickAccess\"><a href=\"").append(base).append("1\" title=\"الصفحة الأولى\">«</a>");
        if (page > 1) h.append("<a href=\"").append(base).append(page - 1).append("\" title=\"الصفحة السابقة\">‹</a>");
        if (page < b.pages) h.append("<a href=\"").append(base).append(page + 1).append("\" title=\"الصفحة التالية\">›</a>");
        h.append("<a href=\"").append(base).append(b.pages).append("\" title=\"الصفحة الأخيرة\">»</a></form>");
        h.append(tools(b, vol)).append("<table><tr><td class=\"book-page-show\">");
        for (String para : text(b, vol, page)) h.append("<p>").append(esc(para)).append("</p>");
        return h.append("</td></tr></table>").toString();
    }

    /** A page's paragraphs, built from the sentences by book, volume and page. */
    List<String> text(Book b, int vol, int page) {
        int n = sentences.size(), k = Integer.parseInt(b.id) * 7 + vol * 13 + page * 5;
        List<String> out = new ArrayList<>();
        out.add("باب من " + b.title + "، الجزء " + vol + "، الصفحة " + page + ".");
        out.add(sentences.get(k % n) + " " + sentences.get((k + 3) % n));
        out.add(sentences.get((k + 7) % n) + " " + sentences.get((k + 11) % n));
        return out;
    }

    // ---- search ----------------------------------------------------------

    static List<String> terms(String s) {
        List<String> out = new ArrayList<>();
        for (String w : norm(s.replace('_', ' ')).trim().split("\\s+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private String search(Site s, List<String> segs, Map<String, List<String>> q) {
        Book only = null;
        String query = segs.get(1);
        if (segs.size() == 3) {
            only = s.byId.get(segs.get(1));
            if (only == null) return null;
            query = segs.get(2);
        }
        String key = first(q, "groupKey");
        List<String> all = terms(query);
        String next = "/search/" + (only != null ? only.id + "/" : "") + encode(query) + "?"
                + (key.isEmpty() ? "" : "groupKey=" + encode(key) + "&") + "page=";
        return results(s, only, key, t -> all.stream().allMatch(t::contains), all, page(q), next);
    }

    private String advancedForm(Site s) {
        StringBuilder h = new StringBuilder("<form method=\"post\"><select name=\"groupKey\">"
                + "<option value=\"2KzZhdmK2Lkg2KfZhNmF2KzZhdmI2LnYp9iq\" selected>جميع المجموعات</option>");
        for (String c : s.cats) {
            h.append("<option value=\"").append(groupKey(s, c)).append("\">-").append(label(c)).append("</option>");
        }
        return h.append("</select></form>").toString();
    }

    private String advancedResults(Site s, Map<String, List<String>> f) {
        List<String> and = terms(first(f, "and")), or = terms(first(f, "or")), not = terms(first(f, "not"));
        String phrase = norm(first(f, "phrase").trim());
        String key = first(f, "groupKey");
        List<String> marks = new ArrayList<>(and);
        marks.addAll(or);
        if (!phrase.isEmpty()) marks.add(phrase);
        StringBuilder next = new StringBuilder("/advanced-search?");
        for (String k : new String[]{"and", "phrase", "or", "not", "groupKey"}) {
            next.append(k).append('=').append(encode(first(f, k))).append('&');
        }
        return results(s, null, key, t -> and.stream().allMatch(t::contains) && (phrase.isEmpty() || t.contains(phrase))
                && (or.isEmpty() || or.stream().anyMatch(t::contains)) && not.stream().noneMatch(t::contains),
                marks, page(f), next.append("page=").toString());
    }

    static int page(Map<String, List<String>> q) {
        String p = first(q, "page");
        return p.matches("\\d+") ? Math.max(1, Integer.parseInt(p)) : 1;
    }

    private String results(Site s, Book only, String key, Predicate<String> m, List<String> marks, int pageNo, String next) {
        // A group key of one category limits the search to it; any other key (all groups) doesn't.
        String cat = null;
        for (String c : s.cats) if (groupKey(s, c).equals(key)) cat = c;
        List<String> items = new ArrayList<>();
        for (Book b : s.books) {
            if (only != null && b != only || cat != null && !b.cat.equals(cat)) continue;
            for (int v = 1; v <= b.vols; v++) {
                for (int p = 1; p <= b.pages; p++) {
                    String hit = null;
                    for (String para : text(b, v, p)) {
                        if (m.test(norm(para))) { hit = para; break; }
                    }
                    if (hit == null) continue;
                    String shown = esc(hit);
                    for (String w : marks) shown = shown.replace(esc(w), "<span class=\"hilight\">" + esc(w) + "</span>");
                    items.add("<tr><td class=\"data\"><div class=\"result\"><a href=\"/" + b.id + "/" + v + "/" + p
                            + "\">اسم الكتاب : " + esc(b.title) + " (" + esc(s.authors.get(b.author)) + ") ، الجزء : " + v
                            + " ، الصفحة : " + p + "</a></div><div class=\"preview\">" + shown + "</div></td></tr>");
                }
            }
        }
        StringBuilder h = new StringBuilder("<div>عدد النتائج: <span class=\"result_count\">").append(items.size())
                .append("</span> (0.01 ثانية)</div><table id=\"search-result\">");
        int from = (pageNo - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(items.size(), from + PAGE_SIZE); i++) h.append(items.get(i));
        h.append("</table><table class=\"pagination_links\"><tr><td class=\"current-page\">").append(pageNo).append("</td>");
        if (from + PAGE_SIZE < items.size()) {
            h.append("<td><a href=\"").append(esc(next)).append(pageNo + 1).append("\">").append(pageNo + 1).append("</a></td>");
        }
        return h.append("</tr></table>").toString();
    }

    private String suggestions(Site s, String query) {
        String q = norm(query.trim());
        StringBuilder h = new StringBuilder("<ul>");
        int n = 0;
        for (Book b : s.books) {
            if (n < 12 && norm(b.title).contains(q)) {
                h.append("<li title=\"/").append(b.id).append("\"><span>").append(esc(b.title)).append("</span></li>");
                n++;
            }
        }
        for (Map.Entry<String, String> a : s.authors.entrySet()) {
            if (n < 12 && norm(a.getValue()).contains(q)) {
                h.append("<li title=\"/").append(a.getKey()).append("\"><span>").append(esc(a.getValue())).append("</span></li>");
                n++;
            }
        }
        return h.append("</ul>").toString();
    }

    // ---- live channel --------------------------------------------------------

    private void channel(HttpExchange ex, String path) throws IOException {
        if (path.equals("/")) {
            send(ex, 200, "text/html", "<html><body><video id=\"live\"></video><script>var source = "
                    + "\"https://channel.example/hls/live/index.m3u8\";</script></body></html>");
        } else if (path.equals("/hls/live/index.m3u8")) {
            StringBuilder p = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n");
            long seq = System.currentTimeMillis() / 6000;
            p.append("#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
            for (int i = 0; i < 3; i++) p.append("#EXTINF:6.0,\nsegment").append(seq + i).append(".ts\n");
            send(ex, 200, "application/vnd.apple.mpegurl", p.toString());
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    // ---- translation -----------------------------------------------------

    /** Word by word through the word list; unknown words are kept. */
    String translate(String text, boolean english) {
        StringBuilder out = new StringBuilder();
        Matcher m = Pattern.compile("[\\p{L}\\p{M}]+|[^\\p{L}\\p{M}]+").matcher(text);
        while (m.find()) {
            String t = m.group();
            String[] w = words.get(norm(t));
            if (w == null && t.length() > 2 && t.startsWith("ال")) w = words.get(norm(t.substring(2)));
            if (w == null && t.length() > 1 && "وف".indexOf(t.charAt(0)) >= 0) {
                String[] rest = words.get(norm(t.substring(1)));
                if (rest != null) w = new String[]{"اور " + rest[0], "and " + rest[1]};
            }
            String word = w == null ? t : w[english ? 1 : 0];
            out.append(english ? word.replace('،', ',').replace('؛', ';').replace('؟', '?') : word);
        }
        return out.toString();
    }

    private void gemini(HttpExchange ex, String path, String body) throws IOException {
        String key = String.valueOf(ex.getRequestHeaders().getFirst("x-goog-api-key"));
        if (!keys.contains(key)) {
            send(ex, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"API key not valid. Please pass a valid API key.\","
                    + "\"status\":\"INVALID_ARGUMENT\",\"details\":[{\"reason\":\"API_KEY_INVALID\"}]}}");
            return;
        }
        if (!path.startsWith("/v1beta/models/") || !path.endsWith(":streamGenerateContent")) {
            send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"status\":\"NOT_FOUND\"}}");
            return;
        }
        Object req = Json.parse(body);
        String system = String.valueOf(Json.at(req, "systemInstruction", "parts", 0, "text"));
        String user = String.valueOf(Json.at(req, "contents", 0, "parts", 0, "text"));
        String done = translate(user, system.contains("into English"));
        int half = done.length() / 2;
        String sse = event(done.substring(0, half), null) + event(done.substring(half), "STOP");
        send(ex, 200, "text/event-stream", sse);
    }

    static String event(String text, String finish) {
        return "data: {\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":" + Json.quote(text) + "}]}"
                + (finish == null ? "" : ",\"finishReason\":\"" + finish + "\"") + "}]}\n\n";
    }

    private void translatePa(HttpExchange ex, String body) throws IOException {
        Object req = Json.parse(body);
        List<?> pieces = (List<?>) Json.at(req, 0, 0);
        boolean english = "en".equals(Json.at(req, 0, 2));
        List<String> out = new ArrayList<>();
        for (Object p : pieces) {
            String t = String.valueOf(p).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            out.add(esc(translate(t, english)));
        }
        send(ex, 200, "application/json", "[" + Json.list(out) + "]");
    }

    private void clients5(HttpExchange ex, Map<String, List<String>> q, Map<String, List<String>> form) throws IOException {
        boolean english = "en".equals(first(q, "tl"));
        List<String> out = new ArrayList<>();
        for (String p : form.getOrDefault("q", new ArrayList<>())) out.add(translate(p, english));
        send(ex, 200, "application/json", out.size() == 1 ? Json.quote(out.get(0)) : Json.list(out));
    }

    private void gtx(HttpExchange ex, Map<String, List<String>> q, Map<String, List<String>> form) throws IOException {
        boolean english = "en".equals(first(q, "tl"));
        String[] src = first(form, "q").split("\n", -1);
        StringBuilder h = new StringBuilder("[[");
        for (int i = 0; i < src.length; i++) {
            String nl = i < src.length - 1 ? "\n" : "";
            if (i > 0) h.append(',');
            h.append('[').append(Json.quote(translate(src[i], english) + nl)).append(',')
                    .append(Json.quote(src[i] + nl)).append(",null,null,10]");
        }
        send(ex, 200, "application/json", h.append("],null,\"ar\"]").toString());
    }
}
