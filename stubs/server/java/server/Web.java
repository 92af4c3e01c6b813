// Stand-in for the app's other services: the magazine service, the product-filter file, the web pages it opens and the images it shows.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Web {
    private Web() {
    }

    // Magazine =====================================================================================

    /**
     * action getRecentPost, getFeaturedPost or getCategoryPost (with category); page counts from
     * 1. Answers {"status":"true","posts":[...]} or, past the last page, {"status":"false"}.
     */
    static Reply magazine(Store store, Request request) {
        String action = request.str("action", "getRecentPost");
        String category = request.str("category");
        int page = Math.max(1, request.integer("page", 1));
        int limit = Math.max(1, request.integer("limit", 9));
        if (!"getRecentPost".equals(action) && !"getFeaturedPost".equals(action) && !"getCategoryPost".equals(action)) {
            return Reply.json(Json.o("status", "false", "message", "Unknown action " + action));
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject post : store.magazine) {
            if ("getFeaturedPost".equals(action) && !post.optBoolean("featured")) {
                continue;
            }
            if ("getCategoryPost".equals(action) && (category == null || !category.equalsIgnoreCase(post.optString("category")))) {
                continue;
            }
            list.add(post);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("create_date").compareTo(a.optString("create_date"));
            }
        });
        List<JSONObject> slice = Store.page(list, (page - 1) * limit, limit);
        if (slice.isEmpty()) {
            return Reply.json(Json.o("status", "false"));
        }
        JSONArray posts = new JSONArray();
        for (JSONObject post : slice) {
            posts.put(magazineView(post));
        }
        return Reply.json(Json.o("status", "true", "posts", posts));
    }

    static JSONObject magazineView(JSONObject post) {
        JSONObject author = post.optJSONObject("author") == null ? new JSONObject() : post.optJSONObject("author");
        String thumbnail = Store.imageUrl(post.optString("thumbnail"));
        String cover = Store.imageUrl(post.optString("cover", post.optString("thumbnail")));
        return Json.o("_id", post.optString("_id"),
                "type", "post",
                "title", post.optString("title"),
                "content_short", post.optString("content_short"),
                "content", post.optString("content", post.optString("content_short")),
                "author", Json.o("name", author.optString("name"), "avatar", Store.imageUrl(author.optString("avatar"))),
                "create_date", post.optString("create_date"),
                "url_path", "magazine/" + post.optString("_id"),
                "thumbnail", thumbnail,
                "cover", cover,
                "image_url", thumbnail,
                "category", post.optString("category"),
                "featured", post.optBoolean("featured"));
    }

    // Product filter ===============================================================================

    static Reply productFilter(Store store) {
        return Reply.json(store.productFilter);
    }

    // Images =======================================================================================

    static Reply image(Store store, String name) {
        if (name.contains("/") || name.contains("..") || name.length() == 0) {
            return notFound("/images/" + name);
        }
        byte[] data = store.uploads.get(name);
        if (data == null) {
            File file = new File(new File(store.dir, "images"), name);
            if (file.isFile()) {
                try {
                    data = Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    data = null;
                }
            }
        }
        if (data == null) {
            return notFound("/images/" + name);
        }
        String lower = Store.lower(name);
        String type = lower.endsWith(".png") ? "image/png" : (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) ? "image/jpeg" : "application/octet-stream";
        return Reply.bytes(type, data);
    }

    // Pages ========================================================================================

    /** Pages on the cookie domain: /, /posts/<id>, /users/<id>, /products/<id>, /magazine/<id>, /about, /survey. */
    static Reply page(Store store, Request request) {
        String[] segments = Api.segments(request.path);
        String first = segments.length > 0 ? segments[0] : "";
        String id = segments.length > 1 ? segments[1] : "";
        if (first.length() == 0) {
            StringBuilder body = new StringBuilder("<h1>Latest posts</h1><ul>");
            for (JSONObject post : Store.page(store.visiblePosts(), 0, 20)) {
                body.append("<li><a href=\"/posts/").append(esc(post.optString("_id"))).append("\">")
                        .append(esc(post.optString("post_caption", post.optString("_id")))).append("</a></li>");
            }
            return Reply.html(200, document("Home", body.append("</ul>").toString()));
        } else if ("posts".equals(first)) {
            JSONObject post = store.posts.get(id);
            if (post == null || post.optBoolean("deleted")) {
                return notFound(request.path);
            }
            JSONObject view = store.postView(post, null);
            StringBuilder body = new StringBuilder();
            body.append("<h1>").append(esc(view.optJSONObject("created_by").optString("name"))).append("</h1>");
            body.append("<img alt=\"post\" src=\"").append(esc(view.optJSONObject("images").optString("large"))).append("\">");
            body.append("<p>").append(esc(view.optString("post_caption"))).append("</p>");
            body.append("<p>").append(view.optInt("like_count")).append(" likes, ").append(view.optInt("comment_count")).append(" comments</p><ul>");
            for (JSONObject comment : store.commentsOf(id)) {
                JSONObject author = store.users.get(comment.optString("created_by"));
                body.append("<li><b>").append(esc(author == null ? "" : Store.displayName(author))).append("</b> ").append(esc(comment.optString("comment"))).append("</li>");
            }
            return Reply.html(200, document(view.optString("post_caption", "Post"), body.append("</ul>").toString()));
        } else if ("users".equals(first)) {
            JSONObject user = store.users.get(id);
            if (user == null) {
                return notFound(request.path);
            }
            JSONObject view = store.userPublic(user, null);
            String body = "<h1>" + esc(view.optString("name")) + "</h1><img alt=\"profile\" src=\"" + esc(view.optString("social_profile_pic")) + "\">"
                    + "<p>" + view.optInt("post_count") + " posts, " + view.optInt("followers_count") + " followers, " + view.optInt("following_count") + " following</p>";
            return Reply.html(200, document(view.optString("name"), body));
        } else if ("products".equals(first)) {
            JSONObject product = store.products.get(id);
            if (product == null) {
                return notFound(request.path);
            }
            String body = "<h1>" + esc(product.optString("title")) + "</h1><img alt=\"product\" src=\"" + esc(Store.imageUrl(Store.firstImage(product))) + "\">"
                    + "<p>" + esc(product.optString("price_label")) + "</p>" + product.optString("description");
            return Reply.html(200, document(product.optString("title"), body));
        } else if ("magazine".equals(first)) {
            for (JSONObject post : store.magazine) {
                if (id.equals(post.optString("_id"))) {
                    JSONObject view = magazineView(post);
                    String body = "<h1>" + esc(view.optString("title")) + "</h1><p>" + esc(view.optJSONObject("author").optString("name")) + ", "
                            + esc(view.optString("create_date")) + "</p><img alt=\"cover\" src=\"" + esc(view.optString("cover")) + "\">" + view.optString("content");
                    return Reply.html(200, document(view.optString("title"), body));
                }
            }
            return notFound(request.path);
        } else if ("about".equals(first)) {
            return Reply.html(200, document("About us", "<h1>About us</h1><p>Share the looks you love, tag what you wear and shop it.</p>"
                    + "<p>Language: " + esc(request.str("lang", "en")) + "</p>"));
        } else if ("survey".equals(first)) {
            return survey(store, request);
        }
        return notFound(request.path);
    }

    /** GET shows the seeded survey for user_id/user_token; POST stores the answers. */
    private static Reply survey(Store store, Request request) {
        JSONObject user = store.users.get(request.str("user_id", ""));
        String token = request.str("user_token");
        if (user == null || token == null || !token.equals(user.optString("token"))) {
            return Reply.html(403, document("Survey", "<h1>Survey</h1><p>Please sign in in the app first.</p>"));
        }
        if (store.survey == null) {
            return notFound(request.path);
        }
        if ("POST".equals(request.method)) {
            JSONObject answers = new JSONObject();
            for (JSONObject question : Json.objects(store.survey.optJSONArray("questions"))) {
                String answer = request.str(question.optString("name"));
                if (answer != null) {
                    Json.put(answers, question.optString("name"), answer);
                }
            }
            store.surveyAnswers.add(Json.o("user", user.optString("_id"), "answers", answers, "time", Store.now()));
            Json.put(user, "survey_answered", true);
            return Reply.html(200, document("Survey", "<h1>Thank you</h1><p>Your answers were saved.</p>"));
        }
        StringBuilder body = new StringBuilder("<h1>").append(esc(store.survey.optString("title", "Survey"))).append("</h1>");
        body.append("<form method=\"post\" action=\"/survey\">");
        body.append("<input type=\"hidden\" name=\"user_id\" value=\"").append(esc(user.optString("_id"))).append("\">");
        body.append("<input type=\"hidden\" name=\"user_token\" value=\"").append(esc(token)).append("\">");
        for (JSONObject question : Json.objects(store.survey.optJSONArray("questions"))) {
            body.append("<fieldset><legend>").append(esc(question.optString("text"))).append("</legend>");
            for (String option : Json.strings(question.optJSONArray("options"))) {
                body.append("<label><input type=\"radio\" name=\"").append(esc(question.optString("name"))).append("\" value=\"")
                        .append(esc(option)).append("\">").append(esc(option)).append("</label><br>");
            }
            body.append("</fieldset>");
        }
        return Reply.html(200, document("Survey", body.append("<button type=\"submit\">Send</button></form>").toString()));
    }

    /** Any other web page the app opens (shop links, terms, videos): a plain page naming it. */
    static Reply other(Request request) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : request.params.entrySet()) {
            query.append("<li>").append(esc(entry.getKey())).append(" = ").append(esc(String.valueOf(entry.getValue()))).append("</li>");
        }
        String body = "<h1>" + esc(request.host) + "</h1><p>" + esc(request.path) + "</p>"
                + (query.length() == 0 ? "" : "<ul>" + query + "</ul>")
                + "<p>This page is served by the local replacement server.</p>";
        return Reply.html(200, document(request.host, body));
    }

    static Reply notFound(String path) {
        return Reply.html(404, document("Not found", "<h1>Not found</h1><p>" + esc(path) + "</p>"));
    }

    private static String document(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:1em}img{max-width:100%}</style></head><body>"
                + body + "</body></html>";
    }

    static String esc(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
