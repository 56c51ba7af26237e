/*
 * Network stand-in: the hosts that the app's code names (Google Drive downloads, the word-book catalogue, dictionary
 * and sentence pages, translation, web voices, KanjiVG stroke files) answered on this machine. A local HTTP server on
 * 127.0.0.1 (a free port) computes each answer from the request and the data in stubs/network/data; a java.net.URL
 * handler sends every http(s) URL for another host to it. Started by the tests and by ./start: NetworkStandIn.start().
 */
package network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class NetworkStandIn {
    /** JVM-wide marker: Robolectric may load this class once per sandbox, the URL handler is set once per JVM. */
    public static final String PORT_PROPERTY = "network.standin.port";
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");
    private static final Pattern NUMBERED = Pattern.compile("(\\s*\\d+\\s*=\\s*)(.*)");
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z']+|\\s+|[^A-Za-z'\\s]");

    private final File data;

    private NetworkStandIn(File data) {
        this.data = data;
    }

    /**
     * Starts the server and installs the URL handler, once per JVM; returns the server's port. The data folder is
     * the system property network.data, else stubs/network/data under the working directory.
     */
    public static int start() throws IOException {
        synchronized (URL.class) {
            String running = System.getProperty(PORT_PROPERTY);
            if (running != null)
                return Integer.parseInt(running);
            File data = new File(System.getProperty("network.data", "stubs/network/data")).getAbsoluteFile();
            if (!new File(data, "drive.txt").isFile())
                throw new IOException("no network stand-in data in " + data);
            NetworkStandIn standIn = new NetworkStandIn(data);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", standIn::serve);
            server.setExecutor(Executors.newCachedThreadPool(job -> {
                Thread thread = new Thread(job, "network-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            // The server's dispatcher thread takes the daemon flag of the thread that starts it, so it never
            // keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            int port = server.getAddress().getPort();
            installHandler(port);
            System.setProperty(PORT_PROPERTY, String.valueOf(port));
            return port;
        }
    }

    /**
     * http(s)://HOST/PATH?Q for any HOST but this machine becomes a plain http request for http://HOST/PATH?Q sent
     * through the stand-in as an HTTP proxy, so the connection still reports the host it was asked for. Only JDK
     * classes are used here, since the handler outlives the class loader that installs it.
     */
    private static void installHandler(int port) throws IOException {
        final URL directHttp = new URL("http://127.0.0.1/");
        final URL directHttps = new URL("https://127.0.0.1/");
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                String host = u.getHost().toLowerCase(Locale.ROOT);
                if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
                    // A URL made with a context of the same protocol takes the context's (JDK) handler.
                    URL direct = new URL("https".equals(u.getProtocol()) ? directHttps : directHttp, u.toExternalForm());
                    return p == null ? direct.openConnection() : direct.openConnection(p);
                }
                return new URL(directHttp, "http://" + u.getAuthority() + u.getFile()).openConnection(proxy);
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol) ? handler : null);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // The server

    /** One answer: its body and content type. */
    private static final class Answer {
        final byte[] body;
        final String type;

        Answer(byte[] body, String type) {
            this.body = body;
            this.type = type;
        }

        Answer(String text, String type) {
            this(text.getBytes(StandardCharsets.UTF_8), type + "; charset=UTF-8");
        }
    }

    /**
     * Takes both an absolute request (GET http://HOST/PATH, as a proxy gets it) and a path request
     * (GET /HOST/PATH, as in http://127.0.0.1:PORT/HOST/PATH).
     */
    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if (host == null) {
                int slash = path.indexOf('/', 1);
                host = slash < 0 ? path.substring(1) : path.substring(1, slash);
                path = slash < 0 ? "/" : path.substring(slash);
            }
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            Answer answer = answer(host.toLowerCase(Locale.ROOT), path, query);
            if (answer == null)
                send(exchange, 404, new Answer("not found: " + host + path + "\n", "text/plain"));
            else
                send(exchange, 200, answer);
        } catch (Exception e) {
            send(exchange, 500, new Answer(e + "\n", "text/plain"));
        }
    }

    private static void send(HttpExchange exchange, int status, Answer answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(status, answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    /** The answer for HOST/PATH?QUERY, or null for what the stand-in doesn't have (a 404). */
    private Answer answer(String host, String path, Map<String, String> query) throws IOException {
        Matcher m;
        switch (host) {
            case "drive.google.com": // FileDownloader: /uc?export=download&id=ID
                return path.equals("/uc") ? driveFile(query.get("id")) : null;
            case "maptable.example": // drive_main_list: /files/filemaptable, filecnmaptable, filehkmaptable
                return path.startsWith("/files/") ? textFile("maptable", path.substring(7)) : null;
            case "content.example": // drive_storage_activity: /memo/master/FILE
                return path.startsWith("/memo/master/") ? textFile("memo", path.substring(13)) : null;
            case "raw.githubusercontent.com": // KanjiPathLoader: /KanjiVG/kanjivg/master/kanji/%05x.svg
                m = Pattern.compile("/KanjiVG/kanjivg/master/kanji/([0-9a-f]{5})\\.svg").matcher(path);
                if (!m.matches())
                    return null;
                String svg = letterSvg(Integer.parseInt(m.group(1), 16));
                return svg == null ? null : new Answer(svg, "image/svg+xml");
            case "translate.example": // TranslationService: /translate?sl=FROM&tl=TO&q=TEXT
                if (!path.equals("/translate") || query.get("q") == null)
                    return null;
                String translated = translate(query.get("sl"), query.get("tl"), query.get("q"));
                return translated == null ? null : new Answer(translated, "text/plain");
            case "ichacha.net": // quiz_hdlsentence_activity, to_web_activity: /m/WORD.html
            case "tw.ichacha.net":
                m = Pattern.compile("/m/(.+)\\.html").matcher(path);
                return m.matches() ? page("ichacha", m.group(1), host.startsWith("tw.") ? 2 : 3) : null;
            case "www.dreye.com": // /mws/dict.php?ua=dc_cont&w=WORD; SpeechHelper: /dict/audio/L/WORD.mp3
            case "www.dreye.com.cn":
                if (path.equals("/mws/dict.php") && query.get("w") != null)
                    return page("dreye", query.get("w"), host.endsWith(".cn") ? 3 : 2);
                m = Pattern.compile("/dict/audio/([A-Z])/(.+)\\.mp3").matcher(path);
                if (m.matches() && m.group(2).toUpperCase(Locale.ROOT).charAt(0) == m.group(1).charAt(0))
                    return voice("us", m.group(2));
                return null;
            case "wap.iciba.com": // quiz_hdlsentence_activity, TranslationService: /cword/WORD
                return path.startsWith("/cword/") ? page("iciba", path.substring(7), 3) : null;
            case "www.websaru.net": // quiz_hdlsentence_activity: /WORD.html
            case "tw.websaru.com":
                m = Pattern.compile("/(.+)\\.html").matcher(path);
                return m.matches() ? page("websaru", m.group(1), host.startsWith("tw.") ? 2 : 3) : null;
            case "wordpattern.example": // WebDictConfig: /search?q=PATTERN, ? for one letter
                return path.equals("/search") && query.get("q") != null ? wordPattern(query.get("q")) : null;
            case "s.yimg.com": // SpeechHelper web voices from here on
                m = Pattern.compile("/bg/dict/ox/mp3/v1/(.+)@_us_1\\.mp3").matcher(path);
                return m.matches() ? voice("us", m.group(1)) : null;
            case "translate.google.com": // /translate_tts?...&tl=en-us|en-uk&q=WORD
                if (!path.equals("/translate_tts"))
                    return null;
                return voice(voiceOf(query.get("tl"), "en-us", "en-uk"), query.get("q"));
            case "tts.baidu.com": // /text2audio?lan=en|uk&ie=UTF-8&text=WORD
                if (!path.equals("/text2audio"))
                    return null;
                return voice(voiceOf(query.get("lan"), "en", "uk"), query.get("text"));
            case "api.microsofttranslator.com": // /V2/Http.svc/Speak?...&language=en-US|en-GB&text=WORD
                if (!path.equals("/V2/Http.svc/Speak"))
                    return null;
                return voice(voiceOf(query.get("language"), "en-us", "en-gb"), query.get("text"));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Data

    /** The lines of a data text file without its # comment lines, or null if there is no such file. */
    private List<String> lines(String dir, String name) throws IOException {
        if (name == null || !NAME.matcher(name).matches())
            return null;
        File file = dir == null ? new File(data, name) : new File(new File(data, dir), name);
        if (!file.isFile())
            return null;
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#"))
                lines.add(line);
        }
        return lines;
    }

    private Answer textFile(String dir, String name) throws IOException {
        List<String> lines = lines(dir, name);
        return lines == null ? null : new Answer(String.join("\n", lines) + "\n", "text/plain");
    }

    /** drive.txt maps a Drive id to a file under the data folder, or to svg.zip, built from letters.txt. */
    private Answer driveFile(String id) throws IOException {
        for (String line : lines(null, "drive.txt")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 2 || !parts[0].equals(id))
                continue;
            if (parts[1].equals("svg.zip"))
                return new Answer(svgZip(), "application/zip");
            File file = new File(data, parts[1]);
            if (!file.isFile())
                return null;
            return new Answer(Files.readAllBytes(file.toPath()), parts[1].endsWith(".png") ? "image/png"
                    : "application/octet-stream");
        }
        return null;
    }

    /** letters.txt: "L: STROKE | STROKE", by letter. */
    private Map<Character, String[]> letters() throws IOException {
        Map<Character, String[]> letters = new LinkedHashMap<>();
        for (String line : lines(null, "letters.txt")) {
            if (line.length() > 3 && line.charAt(1) == ':')
                letters.put(line.charAt(0), line.substring(2).trim().split("\\s*\\|\\s*"));
        }
        return letters;
    }

    /** A KanjiVG-style file of the letter's strokes, one path each in writing order; full-width letters too. */
    private String letterSvg(int code) throws IOException {
        int letter = (code >= 0xFF21 && code <= 0xFF3A) || (code >= 0xFF41 && code <= 0xFF5A) ? code - 0xFEE0 : code;
        String[] strokes = letter < 0x80 ? letters().get((char) letter) : null;
        if (strokes == null)
            return null;
        StringBuilder svg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"109\" height=\"109\" viewBox=\"0 0 109 109\">\n")
                .append(String.format("<g id=\"kvg:StrokePaths_%05x\" style=\"fill:none;stroke:#000000;stroke-width:3;"
                        + "stroke-linecap:round;stroke-linejoin:round;\">\n", code));
        for (int i = 0; i < strokes.length; i++)
            svg.append(String.format("<path id=\"kvg:%05x-s%d\" d=\"%s\"/>\n", code, i + 1, strokes[i]));
        return svg.append("</g>\n</svg>\n").toString();
    }

    /** kanji/%05x.svg for every letter of letters.txt and its full-width form. */
    private byte[] svgZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (char letter : letters().keySet()) {
                for (int code : new int[]{letter, letter + 0xFEE0}) {
                    zip.putNextEntry(new ZipEntry(String.format("kanji/%05x.svg", code)));
                    zip.write(letterSvg(code).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** translations.txt rows: English, traditional, simplified. */
    private List<String[]> table() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : lines(null, "translations.txt")) {
            String[] row = line.split("\\|", -1);
            if (row.length == 3)
                rows.add(row);
        }
        return rows;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Translation (translate.example)

    /**
     * Line for line; a leading "N= " stays. Text with Chinese goes to English, other text to Chinese (column of
     * zh-TW or zh-CN), phrase by phrase, longest first; what the table lacks stays as it is. Null when nothing at all
     * could be translated, or for a language pair other than English-Chinese.
     */
    private String translate(String from, String to, String text) throws IOException {
        boolean toEnglish;
        int column;
        if ("en".equals(from) && ("zh-TW".equals(to) || "zh-CN".equals(to))) {
            toEnglish = false;
            column = "zh-TW".equals(to) ? 1 : 2;
        } else if ("en".equals(to) && ("zh-TW".equals(from) || "zh-CN".equals(from))) {
            toEnglish = true;
            column = 0;
        } else
            return null;
        List<String[]> table = table();
        int[] found = {0};
        StringBuilder out = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0)
                out.append('\n');
            Matcher m = NUMBERED.matcher(lines[i]);
            String prefix = m.matches() ? m.group(1) : "";
            String body = m.matches() ? m.group(2) : lines[i];
            out.append(prefix).append(toEnglish ? toEnglish(table, body, found) : toChinese(table, column, body, found));
        }
        return found[0] == 0 ? null : out.toString();
    }

    private static String toChinese(List<String[]> table, int column, String text, int[] found) {
        Map<String, String> words = new HashMap<>();
        for (String[] row : table)
            words.putIfAbsent(row[0].toLowerCase(Locale.ROOT), row[column]);
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find())
            tokens.add(m.group());
        StringBuilder out = new StringBuilder();
        boolean lastLatin = false, space = false;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (Character.isWhitespace(token.charAt(0))) {
                space = true;
                continue;
            }
            if (!Character.isLetter(token.charAt(0))) {
                int at = ".,?!;:".indexOf(token.charAt(0));
                out.append(at < 0 ? token : String.valueOf("。，？！；：".charAt(at)));
                lastLatin = false;
                space = false;
                continue;
            }
            // The longest phrase of up to three words that the table has, then a plural's singular.
            String chinese = null;
            int used = 1;
            for (int n = 3; n >= 1 && chinese == null; n--) {
                StringBuilder phrase = new StringBuilder(token);
                int j = i, count = 1;
                while (count < n && j + 2 < tokens.size() && tokens.get(j + 1).trim().isEmpty()
                        && Character.isLetter(tokens.get(j + 2).charAt(0))) {
                    j += 2;
                    count++;
                    phrase.append(' ').append(tokens.get(j));
                }
                if (count == n) {
                    chinese = words.get(phrase.toString().toLowerCase(Locale.ROOT));
                    used = j - i + 1;
                }
            }
            String lower = token.toLowerCase(Locale.ROOT);
            if (chinese == null && lower.endsWith("s") && lower.length() > 3)
                chinese = words.get(lower.substring(0, lower.length() - (lower.endsWith("es")
                        && words.containsKey(lower.substring(0, lower.length() - 2)) ? 2 : 1)));
            if (chinese != null) {
                if (!chinese.isEmpty())
                    found[0]++;
                out.append(chinese);
                lastLatin = false;
                i += used - 1;
            } else {
                if (space && lastLatin)
                    out.append(' ');
                out.append(token);
                lastLatin = true;
            }
            space = false;
        }
        return out.toString();
    }

    private static String toEnglish(List<String[]> table, String text, int[] found) {
        Map<String, String> words = new HashMap<>();
        int longest = 1;
        for (String[] row : table) {
            for (int column = 1; column <= 2; column++) {
                if (row[column].isEmpty())
                    continue;
                words.putIfAbsent(row[column], row[0]);
                longest = Math.max(longest, row[column].length());
            }
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String english = null;
            int n = Math.min(longest, text.length() - i);
            while (n > 0 && (english = words.get(text.substring(i, i + n))) == null)
                n--;
            if (english != null) {
                found[0]++;
                if (out.length() > 0 && Character.isLetter(out.charAt(out.length() - 1)))
                    out.append(' ');
                out.append(english);
                i += n;
                continue;
            }
            char ch = text.charAt(i++);
            int at = "。，？！；：".indexOf(ch);
            out.append(at < 0 ? ch : ".,?!;:".charAt(at));
        }
        return out.toString();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Dictionary pages (ichacha, dreye, iciba, websaru) and word pattern search

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The word's page in the markup each source's readers select, with its sentences from sentences.txt and its
     * meaning from translations.txt; column 2 for traditional, 3 for simplified Chinese. Null if it has neither.
     */
    private Answer page(String source, String word, int column) throws IOException {
        word = word.trim();
        String meaning = null;
        for (String[] row : table()) {
            if (row[0].equalsIgnoreCase(word) && !row[1].isEmpty()) {
                meaning = column == 2 ? row[1] : row[2];
                break;
            }
        }
        String tag = source.equals("ichacha") ? "em" : source.equals("dreye") ? "span" : "b";
        List<String[]> sentences = new ArrayList<>();
        for (String line : lines(null, "sentences.txt")) {
            String[] row = line.split("\\|", -1);
            if (row.length == 4 && row[0].equalsIgnoreCase(word))
                sentences.add(new String[]{html(row[1]).replaceAll("\\*(.+?)\\*", "<" + tag + ">$1</" + tag + ">"),
                        html(row[column])});
        }
        if (meaning == null && sentences.isEmpty())
            return null;
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(word)).append("</title></head><body>\n<h1>").append(html(word)).append("</h1>\n");
        if (meaning != null)
            page.append("<div class=\"base\">").append(html(meaning)).append("</div>\n");
        if (!sentences.isEmpty()) {
            switch (source) {
                case "ichacha":
                    page.append("<section class=\"jkbox\"><ul>\n");
                    for (String[] s : sentences)
                        page.append("<li>").append(s[0]).append("<br>").append(s[1]).append("</li>\n");
                    page.append("</ul></section>\n");
                    break;
                case "dreye": // pairs: the sentence, then its translation
                    for (String[] s : sentences)
                        page.append("<div id=\"dropdownid\">").append(s[0]).append("</div>\n<div id=\"dropdownid\">")
                                .append(s[1]).append("</div>\n");
                    break;
                case "iciba":
                    page.append("<div class=\"box j\"><ul>\n");
                    for (int i = 0; i < sentences.size(); i++)
                        page.append("<li><dl><dt>").append(i + 1).append(". ").append(sentences.get(i)[0])
                                .append(" <a class=\"voice\"></a></dt><dd>").append(sentences.get(i)[1])
                                .append("</dd></dl></li>\n");
                    page.append("</ul></div>\n");
                    break;
                default: // websaru: the translation in dt, the sentence in dd
                    page.append("<dl>\n");
                    for (String[] s : sentences)
                        page.append("<dt>").append(s[1]).append("</dt><dd>").append(s[0]).append("</dd>\n");
                    page.append("</dl>\n");
            }
        }
        return new Answer(page.append("</body></html>\n").toString(), "text/html");
    }

    /** The stand-in's English words (translations.txt, sentences.txt) that match PATTERN: ? one letter, * any. */
    private Answer wordPattern(String pattern) throws IOException {
        Pattern match = Pattern.compile(Pattern.quote(pattern.trim().toLowerCase(Locale.ROOT))
                .replace("?", "\\E[a-z]\\Q").replace("*", "\\E[a-z]*\\Q"));
        TreeSet<String> words = new TreeSet<>();
        for (String[] row : table())
            words.add(row[0].toLowerCase(Locale.ROOT));
        for (String line : lines(null, "sentences.txt"))
            words.add(line.split("\\|")[0].toLowerCase(Locale.ROOT));
        StringBuilder page = new StringBuilder();
        for (String word : words) {
            if (match.matcher(word).matches())
                page.append("<li>").append(html(word)).append("</li>\n");
        }
        if (page.length() == 0)
            return null;
        return new Answer("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(pattern)
                + "</title></head><body>\n<ul>\n" + page + "</ul>\n</body></html>\n", "text/html");
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Web voices (voice/us, voice/uk: WORD.mp3)

    /** "us" or "uk" for the language parameter, or null for another language. */
    private static String voiceOf(String language, String us, String uk) {
        if (language == null)
            return null;
        return language.equalsIgnoreCase(us) ? "us" : language.equalsIgnoreCase(uk) ? "uk" : null;
    }

    private Answer voice(String accent, String word) throws IOException {
        if (accent == null || word == null)
            return null;
        word = word.trim().toLowerCase(Locale.ROOT);
        if (!word.matches("[a-z]+"))
            return null;
        File file = new File(data, "voice/" + accent + "/" + word + ".mp3");
        return file.isFile() ? new Answer(Files.readAllBytes(file.toPath()), "audio/mpeg") : null;
    }
}
