// A stand-in for the app's web API server (the real one can't be had): it keeps users, categories,
// products, images, reviews and votes in memory, loaded from a seed file, and computes every answer
// from that state and the request. Only the JDK's com.sun.net.httpserver and Gson are used.
package apiserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiServer {
    static final int PER_PAGE = 10;
    static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    static final Gson OUT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    static class User { int id; String name, email, password, code; boolean verified; }
    static class Category { int id; String name, color; }
    static class Product {
        int id, categoryId, gender, ownerId;
        String name, description, approvedAt, color;
        Double price;
        List<String> barcodes = new ArrayList<>(), images = new ArrayList<>();
    }
    static class Review { int id, productId, userId, rating; String title, description, videoUrl; boolean isVideo; }
    static class Vote { int userId, productId; boolean like; }
    static class Seed {
        List<User> users = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Product> products = new ArrayList<>();
        List<Review> reviews = new ArrayList<>();
        List<Vote> votes = new ArrayList<>();
    }
    record Image(String type, byte[] bytes) { }
    record Part(String filename, String type, byte[] bytes) { }

    /** A failed request: answered with success false and this message. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String msg) { super(msg, null, false, false); }
    }

    /** A parsed request: method, path below /api/, host, query and body fields, uploaded files. */
    static class Req {
        String method, path, host;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        Map<String, Part> files = new HashMap<>();
        String opt(String k) { return form.containsKey(k) ? form.get(k) : query.get(k); }
        String get(String k) { String v = opt(k); return v == null ? "" : v.trim(); }
    }

    private final String seedFile;
    private final HttpServer http;
    private final ExecutorService pool;
    private Seed db;
    private Map<String, Integer> tokens;
    private Map<String, String> resetTokens;
    private Map<String, Image> images;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer s = start(port, args.length > 1 ? args[1] : null);
        System.out.println("Serving http://localhost:" + s.port() + "/api/");
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port); seedFile null = the class-path /seed.json. */
    public static ApiServer start(int port, String seedFile) {
        try {
            return new ApiServer(port, seedFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ApiServer(int port, String seedFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.seedFile = seedFile;
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Reloads the seed: fresh data, no logins. */
    public synchronized void reset() { load(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- state ----

    private synchronized void load() {
        try {
            String json;
            if (seedFile != null) {
                json = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = ApiServer.class.getResourceAsStream("/seed.json")) {
                    if (in == null) throw new IOException("seed.json not on the class path");
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            db = SEED_GSON.fromJson(json, Seed.class);
            tokens = new HashMap<>();
            resetTokens = new HashMap<>();
            images = new HashMap<>();
            for (Category c : db.categories) images.put("category" + c.id + ".png", new Image("image/png", png(c.color)));
            for (Product p : db.products) {
                if (p.barcodes == null) p.barcodes = new ArrayList<>();
                if (p.images == null) p.images = new ArrayList<>();
                for (String name : p.images) images.put(name, new Image("image/png", png(p.color)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Review r : db.reviews) if (r.videoUrl == null) r.videoUrl = "";
    }

    static byte[] png(String hex) throws IOException {
        int rgb = hex == null ? 0xCCCCCC : Integer.parseInt(hex.replace("#", ""), 16);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private User userByEmail(String email) {
        for (User u : db.users) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private User userById(int id) {
        for (User u : db.users) if (u.id == id) return u;
        return null;
    }

    private Product product(int id) {
        for (Product p : db.products) if (p.id == id) return p;
        return null;
    }

    private User auth(Req r) {
        Integer id = tokens.get(r.get("api_token"));
        User u = id == null ? null : userById(id);
        if (u == null) throw new Fail("Unauthenticated, please login again");
        return u;
    }

    /** A product the user may see: approved, or the user's own. */
    private Product visible(int id, User u) {
        Product p = product(id);
        if (p == null || (p.approvedAt == null && (u == null || p.ownerId != u.id))) throw new Fail("Product not found");
        return p;
    }

    private List<Product> approved(Predicate<Product> filter) {
        return db.products.stream().filter(p -> p.approvedAt != null && filter.test(p))
                .sorted(Comparator.comparingInt(p -> p.id)).collect(Collectors.toList());
    }

    private List<Review> reviewsOf(Product p) {
        return db.reviews.stream().filter(r -> r.productId == p.id).collect(Collectors.toList());
    }

    private Double rating(Product p) {
        List<Review> rs = reviewsOf(p);
        if (rs.isEmpty()) return null;
        double avg = rs.stream().mapToInt(r -> r.rating).average().orElse(0);
        return Math.round(avg * 10) / 10.0;
    }

    private int votes(Product p, boolean like) {
        return (int) db.votes.stream().filter(v -> v.productId == p.id && v.like == like).count();
    }

    private static String token() {
        byte[] b = new byte[30];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- JSON ----

    /** A JSON object from name/value pairs (values: null, numbers, strings, booleans or JSON). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], OUT.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject ok(String msg, JsonElement data) {
        JsonObject o = obj("success", true, "msg", msg);
        if (data != null) o.add("data", data);
        return o;
    }

    static JsonObject fail(String msg) { return obj("success", false, "msg", msg); }

    private static String imageUrl(Req r, String name) { return "http://" + r.host + "/images/" + name; }

    private JsonObject productJson(Product p, Req r) {
        JsonArray imgs = new JsonArray();
        for (String name : p.images) imgs.add(obj("image_url", imageUrl(r, name)));
        return obj("id", p.id, "name", p.name, "description", p.description, "price", p.price,
                "rating", rating(p), "total_reviews", reviewsOf(p).size(), "likes", votes(p, true),
                "dislikes", votes(p, false), "approved_at", p.approvedAt, "images", imgs);
    }

    private JsonObject reviewJson(Review rv) {
        User u = userById(rv.userId);
        return obj("id", rv.id, "title", rv.title, "description", rv.description, "rating", rv.rating,
                "is_video", rv.isVideo, "video_url", rv.videoUrl == null ? "" : rv.videoUrl,
                "reviewer", obj("id", rv.userId, "name", u == null ? "" : u.name));
    }

    static <T> JsonObject page(List<T> items, int page, Function<T, JsonElement> f) {
        int last = Math.max(1, (items.size() + PER_PAGE - 1) / PER_PAGE);
        JsonArray arr = new JsonArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(items.size(), page * PER_PAGE); i++) arr.add(f.apply(items.get(i)));
        return obj("current_page", page, "last_page", last, "per_page", PER_PAGE, "total", items.size(), "data", arr);
    }

    private JsonObject productPage(List<Product> items, Req r) {
        return page(items, pageNum(r), p -> productJson(p, r));
    }

    static int pageNum(Req r) {
        try {
            return Math.max(1, Integer.parseInt(r.get("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static int intId(String s, String what) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(what + " not found");
        }
    }

    static Double number(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int ratingValue(String s) {
        Double d = number(s);
        if (d == null || Math.round(d) < 1 || Math.round(d) > 5) throw new Fail("Rating must be between 1 and 5");
        return (int) Math.round(d);
    }

    static boolean flag(String s) { return s.equals("1") || s.equalsIgnoreCase("true"); }

    // ---- routes ----

    private JsonObject route(Req r) {
        String m = r.method, p = r.path;
        switch (m + " " + p) {
            case "POST login": return login(r);
            case "POST verify": return verify(r);
            case "POST password/forgot": return forgot(r);
            case "POST password/reset": return resetPassword(r);
            case "GET products/best-rated": return bestRated(r);
            case "GET user/products": return myProducts(r);
            case "GET user/reviewed": return reviewed(r);
            case "GET user/related": return related(r);
            case "POST products/like": return vote(r, true);
            case "POST products/dislike": return vote(r, false);
            case "POST reviews": return addReview(r);
            case "PUT reviews": return updateReview(r);
            case "GET categories": return categories(r);
            case "POST products/search": return search(r);
            case "POST products/add": return addProduct(r);
            default: break;
        }
        Matcher mt;
        if (m.equals("GET") && (mt = Pattern.compile("products/(\\d{1,9})").matcher(p)).matches()) {
            return details(r, Integer.parseInt(mt.group(1)), null);
        }
        if (m.equals("GET") && (mt = Pattern.compile("user/products/(\\d{1,9})").matcher(p)).matches()) {
            return details(r, Integer.parseInt(mt.group(1)), auth(r));
        }
        if (m.equals("DELETE") && (mt = Pattern.compile("reviews/(\\d{1,9})").matcher(p)).matches()) {
            return deleteReview(r, Integer.parseInt(mt.group(1)));
        }
        if (m.equals("GET") && p.startsWith("products/barcode/") && p.length() > 17) {
            return barcode(r, p.substring(17));
        }
        return null;
    }

    private JsonObject login(Req r) {
        User u = userByEmail(r.get("email"));
        if (u == null || !u.password.equals(r.opt("password"))) throw new Fail("Invalid email or password");
        if (!u.verified) throw new Fail("Please verify your account first");
        String t = token();
        tokens.put(t, u.id);
        return ok("Logged in successfully", obj("id", u.id, "name", u.name, "email", u.email, "api_token", t));
    }

    private JsonObject verify(Req r) {
        User u = userByEmail(r.get("email"));
        String code = r.get("code");
        if (u == null || code.isEmpty() || u.code == null || !u.code.equals(code)) throw new Fail("Invalid verification code");
        u.verified = true;
        return ok("Account verified successfully", null);
    }

    private JsonObject forgot(Req r) {
        User u = userByEmail(r.get("email"));
        if (u == null) throw new Fail("No account found with this email");
        String t = String.format("%06d", RANDOM.nextInt(1_000_000));
        resetTokens.put(u.email, t);
        System.out.println("Password reset token for " + u.email + ": " + t);
        return ok("Reset token sent to your email", null);
    }

    private JsonObject resetPassword(Req r) {
        User u = userByEmail(r.get("email"));
        String t = r.get("token");
        if (u == null || t.isEmpty() || !t.equals(resetTokens.get(u.email))) throw new Fail("Invalid reset token");
        String pw = r.opt("password");
        if (pw == null || pw.isEmpty()) throw new Fail("Password is required");
        u.password = pw;
        resetTokens.remove(u.email);
        return ok("Password reset successfully", null);
    }

    private JsonObject bestRated(Req r) {
        List<Product> list = approved(p -> true);
        Map<Integer, Double> ratings = new HashMap<>();
        for (Product p : list) ratings.put(p.id, rating(p));
        list.sort(Comparator.<Product, Double>comparing(p -> ratings.get(p.id),
                Comparator.nullsLast(Comparator.reverseOrder())).thenComparingInt(p -> p.id));
        return ok("Best rated products", productPage(list, r));
    }

    private JsonObject myProducts(Req r) {
        User u = auth(r);
        List<Product> list = db.products.stream().filter(p -> p.ownerId == u.id)
                .sorted(Comparator.comparingInt(p -> p.id)).collect(Collectors.toList());
        return ok("Your products", productPage(list, r));
    }

    private JsonObject reviewed(Req r) {
        User u = auth(r);
        List<Review> list = db.reviews.stream().filter(rv -> rv.userId == u.id && product(rv.productId) != null)
                .sorted(Comparator.comparingInt(rv -> rv.id)).collect(Collectors.toList());
        return ok("Your reviewed products", page(list, pageNum(r), rv -> {
            JsonObject o = productJson(product(rv.productId), r);
            o.add("review", obj("id", rv.id, "title", rv.title, "description", rv.description));
            return o;
        }));
    }

    private JsonObject related(Req r) {
        User u = auth(r);
        Set<Integer> touched = new HashSet<>();
        for (Vote v : db.votes) if (v.userId == u.id && v.like) touched.add(v.productId);
        for (Review rv : db.reviews) if (rv.userId == u.id) touched.add(rv.productId);
        Set<Integer> cats = new HashSet<>();
        for (Integer id : touched) {
            Product p = product(id);
            if (p != null && p.categoryId != 0) cats.add(p.categoryId);
        }
        List<Product> list = approved(p -> cats.contains(p.categoryId) && !touched.contains(p.id));
        if (list.isEmpty()) throw new Fail("No related products found");
        return ok("Related products", productPage(list, r));
    }

    private JsonObject details(Req r, int id, User u) {
        Product p = visible(id, u);
        JsonObject o = productJson(p, r);
        JsonArray arr = new JsonArray();
        for (Review rv : reviewsOf(p)) arr.add(reviewJson(rv));
        o.add("reviews", arr);
        return ok("Product details", o);
    }

    private JsonObject vote(Req r, boolean like) {
        User u = auth(r);
        Product p = visible(intId(r.get("product_id"), "Product"), u);
        db.votes.removeIf(v -> v.userId == u.id && v.productId == p.id);
        Vote v = new Vote();
        v.userId = u.id;
        v.productId = p.id;
        v.like = like;
        db.votes.add(v);
        return ok(like ? "You liked this product" : "You disliked this product",
                obj("likes", votes(p, true), "dislikes", votes(p, false)));
    }

    private Review newReview(User u, Product p, Req r) {
        Review rv = new Review();
        rv.id = db.reviews.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        rv.userId = u.id;
        rv.productId = p.id;
        rv.rating = ratingValue(r.get("rating"));
        rv.title = r.get("title");
        rv.description = r.get("description");
        rv.isVideo = flag(r.get("is_video"));
        rv.videoUrl = rv.isVideo ? r.get("video_url") : "";
        db.reviews.add(rv);
        return rv;
    }

    private JsonObject addReview(Req r) {
        User u = auth(r);
        Product p = visible(intId(r.get("product_id"), "Product"), u);
        Review rv = newReview(u, p, r);
        return ok("Review added successfully", reviewJson(rv));
    }

    private Review ownReview(Req r, int id, User u, String verb) {
        Review rv = db.reviews.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (rv == null) throw new Fail("Review not found");
        if (rv.userId != u.id) throw new Fail("You can only " + verb + " your own review");
        return rv;
    }

    private JsonObject updateReview(Req r) {
        User u = auth(r);
        Review rv = ownReview(r, intId(r.get("id"), "Review"), u, "edit");
        int rating = r.opt("rating") == null ? rv.rating : ratingValue(r.get("rating"));
        if (r.opt("title") != null) rv.title = r.get("title");
        if (r.opt("description") != null) rv.description = r.get("description");
        rv.rating = rating;
        if (r.opt("is_video") != null) rv.isVideo = flag(r.get("is_video"));
        if (r.opt("video_url") != null) rv.videoUrl = r.get("video_url");
        if (!rv.isVideo) rv.videoUrl = "";
        return ok("Review updated successfully", reviewJson(rv));
    }

    private JsonObject deleteReview(Req r, int id) {
        User u = auth(r);
        Review rv = ownReview(r, id, u, "delete");
        db.reviews.remove(rv);
        return ok("Review deleted successfully", null);
    }

    private JsonObject categories(Req r) {
        JsonArray arr = new JsonArray();
        for (Category c : db.categories) {
            arr.add(obj("id", c.id, "name", c.name, "image_url", imageUrl(r, "category" + c.id + ".png")));
        }
        return ok("Categories", arr);
    }

    private JsonObject search(Req r) {
        String kw = r.get("keyword").toLowerCase(Locale.ROOT);
        Double cat = number(r.get("category_id")), pMin = number(r.get("price_min")), pMax = number(r.get("price_max"));
        Double rMin = number(r.get("rating_min")), rMax = number(r.get("rating_max"));
        String gender = r.get("gender");
        List<Product> list = approved(p -> {
            if (!kw.isEmpty() && !(p.name.toLowerCase(Locale.ROOT).contains(kw)
                    || (p.description != null && p.description.toLowerCase(Locale.ROOT).contains(kw)))) return false;
            if (cat != null && cat != 0 && p.categoryId != cat.intValue()) return false;
            if (!gender.isEmpty() && !gender.equals("0") && !gender.equals(String.valueOf(p.gender))) return false;
            if (pMin != null && (p.price == null || p.price < pMin)) return false;
            if (pMax != null && (p.price == null || p.price > pMax)) return false;
            Double rt = rating(p);
            double rating = rt == null ? 0 : rt;
            return (rMin == null || rating >= rMin) && (rMax == null || rating <= rMax);
        });
        return ok("Search results", productPage(list, r));
    }

    private JsonObject barcode(Req r, String code) {
        for (Product p : approved(p -> true)) {
            if (p.barcodes.contains(code.trim())) return ok("Product found", productJson(p, r));
        }
        throw new Fail("No product found");
    }

    static Set<String> words(String s) {
        Set<String> w = new HashSet<>(Arrays.asList(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        w.remove("");
        return w;
    }

    private JsonObject addProduct(Req r) {
        User u = auth(r);
        if (r.get("name").isEmpty()) throw new Fail("Product name is required");
        ratingValue(r.get("rating"));
        Product p = new Product();
        p.id = db.products.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        p.name = r.get("name");
        p.description = r.get("description");
        p.ownerId = u.id;
        Part f = r.files.get("image");
        if (f != null && f.bytes().length > 0) {
            String fn = f.filename() == null ? "" : f.filename().toLowerCase(Locale.ROOT);
            String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.') + 1).replaceAll("[^a-z0-9]", "") : "";
            String type = f.type();
            if (type == null || type.isEmpty() || type.equals("application/octet-stream")) {
                type = ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif"
                        : ext.equals("webp") ? "image/webp" : "image/jpeg";
            }
            if (ext.isEmpty()) ext = type.startsWith("image/") ? type.substring(6).replace("jpeg", "jpg") : "bin";
            String name = "upload" + p.id + "." + ext;
            images.put(name, new Image(type, f.bytes()));
            p.images.add(name);
        }
        db.products.add(p);
        newReview(u, p, r);
        Set<String> mine = words(p.name);
        List<Product> matching = approved(x -> x.id != p.id && words(x.name).stream().anyMatch(mine::contains));
        return ok("Product added successfully",
                obj("product", productJson(p, r), "matching", page(matching, 1, x -> productJson(x, r))));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (path.startsWith("/images/") && method.equals("GET")) {
                Image img;
                synchronized (this) { img = images.get(path.substring(8)); }
                if (img == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, img.type(), img.bytes());
                return;
            }
            JsonObject res = null;
            if (path.startsWith("/api/")) {
                Req r = parse(ex, method, path.substring(5).replaceAll("/+$", ""));
                synchronized (this) {
                    try {
                        res = route(r);
                    } catch (Fail f) {
                        res = fail(f.getMessage());
                    }
                }
            }
            if (res == null) send(ex, 404, "application/json", OUT.toJson(fail("Not found")).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", OUT.toJson(res).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", OUT.toJson(fail("Server error")).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Req parse(HttpExchange ex, String method, String path) throws IOException {
        Req r = new Req();
        r.method = method;
        r.path = path;
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null || host.isEmpty() ? "localhost:" + port() : host;
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && b.find()) {
            parseMultipart(body, b.group(1), r);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), r.form);
        }
        return r;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.trim().isEmpty()) return;
        for (String pair : s.trim().split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                into.put(k, v);
            }
        }
    }

    static void parseMultipart(byte[] body, String boundary, Req r) {
        // ISO-8859-1 maps bytes 1:1 to chars, so file bytes survive the round trip.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            if (part.startsWith("--")) break;
            if (part.startsWith("\r\n")) part = part.substring(2);
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String headers = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)").matcher(headers);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                r.files.put(name.group(1), new Part(file.group(1), type.find() ? type.group(1).trim() : null, bytes));
            } else {
                r.form.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
