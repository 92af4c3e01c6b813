// Stand-in for the app's backend: the in-memory data (seeded from seed.json), its views and the activity/notification log.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all data in memory, and load reads it once from seed.json in the given directory. fill
 * copies each seeded collection, adding missing tokens, following and likes arrays, and tag ids.
 * replay then rebuilds the activity and notification logs by passing seeded follows, posts, tags,
 * likes and comments, in time order, through the same on* event methods used at run time.
 * Notifications without a read flag count as read up to notifications_read_until, and seeded
 * orders go to Checkout.replayOrder. newId joins the current second in hex to a synchronized
 * counter. The view methods build new JSON from stored records and a viewer.
 */
final class Store {
    static final String API_HOST = "http://api.service.example";
    static final String WEB_HOST = "http://viss.me";

    final File dir;
    final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> posts = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> comments = new LinkedHashMap<String, JSONObject>();
    /** Tag dictionary: {_id, name, tag_types[]}. */
    final Map<String, JSONObject> tags = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    final List<JSONObject> channels = new ArrayList<JSONObject>();
    final List<JSONObject> addresses = new ArrayList<JSONObject>();
    final List<JSONObject> paymentAccounts = new ArrayList<JSONObject>();
    final List<JSONObject> orders = new ArrayList<JSONObject>();
    /** Wishlist entries {user, product}. */
    final List<JSONObject> boxes = new ArrayList<JSONObject>();
    /** Activity log {_id, type, from, to, post, time}. */
    final List<JSONObject> activities = new ArrayList<JSONObject>();
    /** {_id, recipient, type, from, post, comment, message_args, time, read}. */
    final List<JSONObject> notifications = new ArrayList<JSONObject>();
    final List<JSONObject> feedback = new ArrayList<JSONObject>();
    final List<JSONObject> invites = new ArrayList<JSONObject>();
    final List<JSONObject> surveyAnswers = new ArrayList<JSONObject>();
    final List<JSONObject> magazine = new ArrayList<JSONObject>();
    final List<JSONObject> billingLog = new ArrayList<JSONObject>();
    JSONObject productFilter = new JSONObject();
    JSONObject survey = null;
    /** Uploaded images by file name. */
    final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();

    private long sequence = 0;
    private int accountSequence = 0;
    private int orderSequence = 1000;

    private Store(File dir) {
        this.dir = dir;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    synchronized String newId() {
        return String.format("%08x%016x", now(), ++sequence);
    }

    synchronized int nextAccountId() {
        return ++accountSequence;
    }

    synchronized String nextOrderNumber() {
        return "VS" + (++orderSequence);
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Loading ======================================================================================

    static Store load(File dir) throws IOException {
        Store store = new Store(dir);
        String text = new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8);
        JSONObject seed = Json.parse(text);
        if (seed == null) {
            throw new IOException("seed.json is not a JSON object");
        }
        store.fill(seed);
        return store;
    }

    private void fill(JSONObject seed) {
        for (JSONObject user : Json.objects(seed.optJSONArray("users"))) {
            JSONObject copy = Json.copy(user);
            if (Json.str(copy, "token") == null) {
                Json.put(copy, "token", newToken());
            }
            if (copy.optJSONArray("following") == null) {
                Json.put(copy, "following", new JSONArray());
            }
            users.put(copy.optString("_id"), copy);
        }
        for (JSONObject channel : Json.objects(seed.optJSONArray("channels"))) {
            channels.add(Json.copy(channel));
        }
        for (JSONObject tag : Json.objects(seed.optJSONArray("tags"))) {
            tags.put(tag.optString("_id"), Json.copy(tag));
        }
        for (JSONObject product : Json.objects(seed.optJSONArray("products"))) {
            products.put(product.optString("_id"), Json.copy(product));
        }
        for (JSONObject post : Json.objects(seed.optJSONArray("posts"))) {
            JSONObject copy = Json.copy(post);
            if (copy.optJSONArray("likes") == null) {
                Json.put(copy, "likes", new JSONArray());
            }
            for (JSONObject tag : Json.objects(copy.optJSONArray("tags"))) {
                if (Json.str(tag, "_id") == null) {
                    Json.put(tag, "_id", newId());
                }
                if (Json.str(tag, "created_by") == null) {
                    Json.put(tag, "created_by", copy.optString("created_by"));
                }
                if (!tag.has("created_time")) {
                    Json.put(tag, "created_time", copy.optLong("created_time"));
                }
            }
            posts.put(copy.optString("_id"), copy);
        }
        for (JSONObject comment : Json.objects(seed.optJSONArray("comments"))) {
            JSONObject copy = Json.copy(comment);
            if (copy.optJSONArray("likes") == null) {
                Json.put(copy, "likes", new JSONArray());
            }
            comments.put(copy.optString("_id"), copy);
        }
        for (JSONObject address : Json.objects(seed.optJSONArray("addresses"))) {
            addresses.add(Json.copy(address));
        }
        for (JSONObject account : Json.objects(seed.optJSONArray("payment_accounts"))) {
            JSONObject copy = Json.copy(account);
            accountSequence = Math.max(accountSequence, copy.optInt("account_id"));
            paymentAccounts.add(copy);
        }
        for (JSONObject box : Json.objects(seed.optJSONArray("boxes"))) {
            boxes.add(Json.copy(box));
        }
        for (JSONObject post : Json.objects(seed.optJSONArray("magazine"))) {
            magazine.add(Json.copy(post));
        }
        if (seed.optJSONObject("product_filter") != null) {
            productFilter = Json.copy(seed.optJSONObject("product_filter"));
        }
        survey = Json.copy(seed.optJSONObject("survey"));
        replay(seed);
    }

    /** Writes the activity and notification entries that the seeded actions would have written. */
    private void replay(JSONObject seed) {
        long readUntil = seed.optLong("notifications_read_until");
        for (JSONObject follow : Json.objects(seed.optJSONArray("follows"))) {
            JSONObject from = users.get(follow.optString("from"));
            if (from != null && users.containsKey(follow.optString("to"))) {
                from.optJSONArray("following").put(follow.optString("to"));
                onFollow(follow.optString("from"), follow.optString("to"), follow.optLong("time"));
            }
        }
        List<JSONObject> ordered = new ArrayList<JSONObject>(posts.values());
        Collections.sort(ordered, byTime("created_time", false));
        for (JSONObject post : ordered) {
            String postId = post.optString("_id");
            long time = post.optLong("created_time");
            onPostAdded(post.optString("created_by"), postId, time);
            for (JSONObject tag : Json.objects(post.optJSONArray("tags"))) {
                onTagAdded(tag.optString("created_by"), post, tag, time + 60);
            }
            List<String> likes = Json.strings(post.optJSONArray("likes"));
            for (int i = 0; i < likes.size(); i++) {
                onLike(likes.get(i), postId, time + 600L * (i + 1));
            }
        }
        List<JSONObject> orderedComments = new ArrayList<JSONObject>(comments.values());
        Collections.sort(orderedComments, byTime("created_time", false));
        for (JSONObject comment : orderedComments) {
            onComment(comment.optString("created_by"), comment, comment.optLong("created_time"));
            List<String> likes = Json.strings(comment.optJSONArray("likes"));
            for (int i = 0; i < likes.size(); i++) {
                onCommentLike(likes.get(i), comment, comment.optLong("created_time") + 300L * (i + 1));
            }
        }
        for (JSONObject extra : Json.objects(seed.optJSONArray("notifications"))) {
            JSONObject copy = Json.copy(extra);
            Json.put(copy, "_id", newId());
            notifications.add(copy);
        }
        for (JSONObject notification : notifications) {
            if (!notification.has("read")) {
                Json.put(notification, "read", notification.optLong("time") <= readUntil);
            }
        }
        for (JSONObject order : Json.objects(seed.optJSONArray("orders"))) {
            Checkout.replayOrder(this, order);
        }
    }

    // Events =======================================================================================

    void addActivity(String type, String from, String to, String postId, long time) {
        activities.add(Json.o("_id", newId(), "type", type, "from", from, "to", to, "post", postId, "time", time));
    }

    void notify(String recipient, String type, String from, String postId, String commentId, long time) {
        if (recipient == null || recipient.equals(from) || !users.containsKey(recipient)) {
            return;
        }
        notifications.add(Json.o("_id", newId(), "recipient", recipient, "type", type, "from", from,
                "post", postId, "comment", commentId, "time", time));
    }

    void onFollow(String from, String to, long time) {
        addActivity("is-following", from, to, null, time);
        notify(to, "followed", from, null, null, time);
    }

    void onPostAdded(String author, String postId, long time) {
        addActivity("add-a-post", author, null, postId, time);
    }

    void onTagAdded(String tagger, JSONObject post, JSONObject tag, long time) {
        String author = post.optString("created_by");
        if (tagger != null && !tagger.equals(author)) {
            addActivity("add-a-tag", tagger, author, post.optString("_id"), time);
        }
        String taggedUser = tagUserId(tag);
        if (taggedUser != null) {
            notify(taggedUser, "tagged", tagger, post.optString("_id"), null, time);
        }
    }

    void onLike(String from, String postId, long time) {
        JSONObject post = posts.get(postId);
        String author = post == null ? null : post.optString("created_by");
        addActivity("like-a-post", from, author, postId, time);
        notify(author, "liked", from, postId, null, time);
    }

    void onUnlike(String from, String postId) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            JSONObject activity = activities.get(i);
            if ("like-a-post".equals(activity.optString("type")) && from.equals(activity.optString("from")) && postId.equals(activity.optString("post"))) {
                activities.remove(i);
            }
        }
        for (int i = notifications.size() - 1; i >= 0; i--) {
            JSONObject notification = notifications.get(i);
            if ("liked".equals(notification.optString("type")) && from.equals(notification.optString("from")) && postId.equals(notification.optString("post"))) {
                notifications.remove(i);
            }
        }
    }

    void onComment(String from, JSONObject comment, long time) {
        String postId = comment.optString("post");
        JSONObject post = posts.get(postId);
        String author = post == null ? null : post.optString("created_by");
        addActivity("add-a-comment", from, author, postId, time);
        notify(author, "commented", from, postId, comment.optString("_id"), time);
    }

    void onCommentLike(String from, JSONObject comment, long time) {
        notify(comment.optString("created_by"), "like-a-comment", from, comment.optString("post"), comment.optString("_id"), time);
    }

    /** The user a tag names, when its tag value is a user. */
    String tagUserId(JSONObject tag) {
        String valueId = tag.optString("tag");
        if (("user".equals(tag.optString("tag_type")) || "person".equals(tag.optString("tag_type"))) && users.containsKey(valueId)) {
            return valueId;
        }
        return null;
    }

    // Lookups ======================================================================================

    JSONObject userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (JSONObject user : users.values()) {
            if (email.trim().equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    JSONObject userBySocial(String source, String socialId) {
        if (socialId == null || socialId.length() == 0) {
            return null;
        }
        for (JSONObject user : users.values()) {
            if (socialId.equals(user.optString(source + "_id"))) {
                return user;
            }
        }
        return null;
    }

    JSONObject userByChannelKey(String key) {
        for (JSONObject user : users.values()) {
            JSONObject channel = user.optJSONObject("profile_channel");
            if (channel != null && key != null && key.equals(channel.optString("key"))) {
                return user;
            }
        }
        return null;
    }

    JSONObject userByMerchantId(String merchantId) {
        for (JSONObject user : users.values()) {
            if (merchantId != null && merchantId.equals(user.optString("profile_merchant_id"))) {
                return user;
            }
        }
        return null;
    }

    boolean follows(JSONObject user, String otherId) {
        return user != null && Json.strings(user.optJSONArray("following")).contains(otherId);
    }

    List<JSONObject> followers(String userId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject user : users.values()) {
            if (follows(user, userId)) {
                list.add(user);
            }
        }
        return list;
    }

    List<JSONObject> following(JSONObject user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String id : Json.strings(user.optJSONArray("following"))) {
            if (users.containsKey(id)) {
                list.add(users.get(id));
            }
        }
        return list;
    }

    /** Posts not deleted, newest first. */
    List<JSONObject> visiblePosts() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject post : posts.values()) {
            if (!post.optBoolean("deleted")) {
                list.add(post);
            }
        }
        Collections.sort(list, byTime("created_time", true));
        return list;
    }

    List<JSONObject> commentsOf(String postId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject comment : comments.values()) {
            if (postId.equals(comment.optString("post"))) {
                list.add(comment);
            }
        }
        Collections.sort(list, byTime("created_time", false));
        return list;
    }

    /** The product an inventory id belongs to, or null. */
    JSONObject productOfInventory(int inventoryId) {
        for (JSONObject product : products.values()) {
            for (JSONObject inventory : Json.objects(product.optJSONArray("inventories"))) {
                if (inventory.optInt("id") == inventoryId) {
                    return product;
                }
            }
        }
        return null;
    }

    static Comparator<JSONObject> byTime(final String field, final boolean newestFirst) {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int result = Long.compare(a.optLong(field), b.optLong(field));
                if (result == 0) {
                    result = a.optString("_id").compareTo(b.optString("_id"));
                }
                return newestFirst ? -result : result;
            }
        };
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        if (offset < 0) {
            offset = 0;
        }
        if (limit < 0) {
            limit = 0;
        }
        if (offset >= list.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(list.subList(offset, (int) Math.min((long) list.size(), (long) offset + limit)));
    }

    // Views ========================================================================================

    static String imageUrl(String reference) {
        if (reference == null || reference.length() == 0) {
            return "";
        }
        if (reference.startsWith("http://") || reference.startsWith("https://")) {
            return reference;
        }
        return API_HOST + "/images/" + reference;
    }

    static String displayName(JSONObject user) {
        String name = Json.str(user, "name");
        if (name != null) {
            return name;
        }
        return (user.optString("first_name") + " " + user.optString("last_name")).trim();
    }

    JSONObject channelView(JSONObject channel) {
        if (channel == null) {
            return null;
        }
        JSONObject view = Json.copy(channel);
        String banner = Json.str(channel, "banner");
        view.remove("banner");
        Json.put(view, "banner_image", Json.o("retina", Json.o("url", imageUrl(banner)), "standard", Json.o("url", imageUrl(banner))));
        if (!view.has("android_ad_placement_id")) {
            Json.put(view, "android_ad_placement_id", "");
        }
        return view;
    }

    JSONObject userBrief(JSONObject user, JSONObject viewer) {
        if (user == null) {
            return new JSONObject();
        }
        return Json.o("_id", user.optString("_id"),
                "name", displayName(user),
                "social_profile_pic", imageUrl(user.optString("social_profile_pic")),
                "location", user.optString("location"),
                "is_following", follows(viewer, user.optString("_id")));
    }

    JSONObject userPublic(JSONObject user, JSONObject viewer) {
        JSONObject view = userBrief(user, viewer);
        String userId = user.optString("_id");
        int postCount = 0;
        for (JSONObject post : visiblePosts()) {
            if (userId.equals(post.optString("created_by"))) {
                postCount++;
            }
        }
        Json.put(view, "badge", user.optString("badge").toUpperCase(Locale.ROOT));
        Json.put(view, "profile_pic", imageUrl(user.optString("profile_pic")));
        Json.put(view, "personal_links", user.optJSONArray("personal_links") == null ? new JSONArray() : user.optJSONArray("personal_links"));
        Json.put(view, "following_count", following(user).size());
        Json.put(view, "followers_count", followers(userId).size());
        Json.put(view, "post_count", postCount);
        Json.put(view, "user_points", user.optInt("user_points"));
        Json.put(view, "gender", user.optString("gender"));
        if (Json.str(user, "profile_merchant_id") != null) {
            Json.put(view, "profile_merchant_id", user.optString("profile_merchant_id"));
            Json.put(view, "profile_channel", channelView(user.optJSONObject("profile_channel")));
        }
        return view;
    }

    /** The signed-in user's own profile, as the app stores it. */
    JSONObject profile(JSONObject user) {
        return Json.o("user_id", user.optString("_id"),
                "user_token", user.optString("token"),
                "email", user.optString("email"),
                "first_name", user.optString("first_name"),
                "last_name", user.optString("last_name"),
                "name", displayName(user),
                "gender", user.optString("gender"),
                "location", user.optString("location"),
                "locationCode3", user.optString("locationCode3"),
                "badge", user.optString("badge").toUpperCase(Locale.ROOT),
                "user_points", user.optInt("user_points"),
                "phone", user.optString("phone"),
                "profile_pic", imageUrl(user.optString("profile_pic")),
                "social_profile_pic", imageUrl(user.optString("social_profile_pic")),
                "personal_links", user.optJSONArray("personal_links") == null ? new JSONArray() : user.optJSONArray("personal_links"),
                "facebook_id", user.optString("facebook_id"),
                "weibo_id", user.optString("weibo_id"),
                "tencent_id", user.optString("tencent_id"),
                "twitter_id", user.optString("twitter_id"),
                "instagram_id", user.optString("instagram_id"));
    }

    JSONObject images(String reference) {
        String url = imageUrl(reference);
        return Json.o("thumb", url, "small", url, "medium", url, "large", url, "src", url, "original", url);
    }

    JSONObject productBrief(JSONObject product) {
        String thumb = imageUrl(firstImage(product));
        return Json.o("_id", product.optString("_id"),
                "product_id", product.optString("_id"),
                "title", product.optString("title"),
                "price", product.optString("price_label"),
                "price_label", product.optString("price_label"),
                "link", productLink(product),
                "images", Json.o("thumb", Json.o("url", thumb), "large", Json.o("url", thumb)));
    }

    static String productLink(JSONObject product) {
        String link = Json.str(product, "link");
        return link != null ? link : WEB_HOST + "/products/" + product.optString("_id");
    }

    static String firstImage(JSONObject product) {
        JSONArray media = product.optJSONArray("media");
        return media != null && media.length() > 0 ? media.optString(0) : null;
    }

    JSONObject productView(JSONObject product, JSONObject viewer) {
        JSONObject view = Json.copy(product);
        String productId = product.optString("_id");
        JSONArray media = new JSONArray();
        for (String image : Json.strings(product.optJSONArray("media"))) {
            String url = imageUrl(image);
            media.put(Json.o("images", Json.o("large", Json.o("url", url), "thumb", Json.o("url", url), "source", Json.o("url", url))));
        }
        JSONObject youtube = product.optJSONObject("youtube");
        if (youtube != null) {
            String thumb = imageUrl(youtube.optString("thumb"));
            media.put(Json.o("youtube", Json.o("id", youtube.optString("id"), "images", Json.o("thumb", Json.o("url", thumb)))));
            view.remove("youtube");
        }
        Json.put(view, "media", media);
        String thumb = imageUrl(firstImage(product));
        Json.put(view, "images", Json.o("thumb", Json.o("url", thumb), "large", Json.o("url", thumb)));
        Json.put(view, "product_id", productId);
        Json.put(view, "link", productLink(product));
        JSONObject merchant = users.get(product.optString("merchant"));
        if (merchant != null) {
            Json.put(view, "merchant", Json.o("_id", merchant.optString("_id"),
                    "merchant_id", merchant.optString("profile_merchant_id"),
                    "name", displayName(merchant),
                    "shipping_fees", merchant.optJSONArray("shipping_fees") == null ? new JSONArray() : merchant.optJSONArray("shipping_fees")));
        }
        boolean wishlisted = false;
        if (viewer != null) {
            for (JSONObject box : boxes) {
                if (viewer.optString("_id").equals(box.optString("user")) && productId.equals(box.optString("product"))) {
                    wishlisted = true;
                }
            }
        }
        Json.put(view, "wishlisted", wishlisted);
        return view;
    }

    JSONObject tagView(JSONObject tag, JSONObject viewer) {
        JSONObject entry = tags.get(tag.optString("tag"));
        String name = entry != null ? entry.optString("name") : users.containsKey(tag.optString("tag")) ? displayName(users.get(tag.optString("tag"))) : tag.optString("name");
        JSONObject value = Json.o("_id", entry != null ? entry.optString("_id") : tag.optString("tag"), "name", name);
        if (users.containsKey(tag.optString("tag"))) {
            Json.put(value, "_id", tag.optString("tag"));
        }
        JSONObject view = Json.o("_id", tag.optString("_id"),
                "created_by", userBrief(users.get(tag.optString("created_by")), viewer),
                "created_time", tag.optLong("created_time"),
                "status", "active",
                "info", Json.o("tag_type", tag.optString("tag_type"), "tag_value", value, "position", tag.optJSONObject("position")),
                "tag_type", tag.optString("tag_type"),
                "tag_value", name);
        JSONArray tagProducts = new JSONArray();
        for (String productId : Json.strings(tag.optJSONArray("products"))) {
            if (products.containsKey(productId)) {
                tagProducts.put(productBrief(products.get(productId)));
            }
        }
        Json.put(view, "products", tagProducts);
        if (Json.str(tag, "buy_now") != null) {
            Json.put(view, "buy_now", Json.o("url", tag.optString("buy_now")));
        } else if (tagProducts.length() > 0) {
            Json.put(view, "buy_now", Json.o("url", tagProducts.optJSONObject(0).optString("link")));
        }
        return view;
    }

    JSONObject postView(JSONObject post, JSONObject viewer) {
        String postId = post.optString("_id");
        JSONObject author = users.get(post.optString("created_by"));
        List<String> likes = Json.strings(post.optJSONArray("likes"));
        List<JSONObject> postComments = commentsOf(postId);
        String viewerId = viewer == null ? null : viewer.optString("_id");

        JSONArray likeUsers = new JSONArray();
        for (int i = likes.size() - 1; i >= 0 && likeUsers.length() < 20; i--) {
            if (users.containsKey(likes.get(i))) {
                likeUsers.put(userBrief(users.get(likes.get(i)), viewer));
            }
        }
        Set<String> commenters = new LinkedHashSet<String>();
        for (JSONObject comment : postComments) {
            commenters.add(comment.optString("created_by"));
        }
        JSONArray commentUsers = new JSONArray();
        for (String commenter : commenters) {
            commentUsers.put(userBrief(users.get(commenter), viewer));
        }
        JSONArray tagViews = new JSONArray();
        for (JSONObject tag : Json.objects(post.optJSONArray("tags"))) {
            tagViews.put(tagView(tag, viewer));
        }
        Set<String> productIds = new LinkedHashSet<String>(Json.strings(post.optJSONArray("products")));
        for (JSONObject tag : Json.objects(post.optJSONArray("tags"))) {
            productIds.addAll(Json.strings(tag.optJSONArray("products")));
        }
        JSONArray productViews = new JSONArray();
        for (String productId : productIds) {
            if (products.containsKey(productId)) {
                productViews.put(productBrief(products.get(productId)));
            }
        }

        JSONObject view = Json.o("_id", postId,
                "type", "post",
                "post_type", post.optString("post_type", "regular"),
                "created_time", post.optLong("created_time"),
                "created_by", userBrief(author, viewer),
                "post_caption", post.optString("post_caption"),
                "images", images(post.optString("image")),
                "src_size", post.optJSONObject("src_size"),
                "tags", tagViews,
                "products", productViews,
                "has_products", productViews.length() > 0,
                "liked", viewerId != null && likes.contains(viewerId),
                "like_count", likes.size(),
                "likes", likeUsers,
                "comment_count", postComments.size(),
                "commented", viewerId != null && commenters.contains(viewerId),
                "comments", commentUsers,
                "url", WEB_HOST + "/posts/" + postId);
        JSONObject palette = post.optJSONObject("palette");
        if (palette != null && palette.length() > 0) {
            Json.put(view, "palette", palette);
        }
        if (Json.str(post, "buy_now") != null) {
            Json.put(view, "buy_now", Json.o("url", post.optString("buy_now")));
        } else if (productViews.length() > 0) {
            Json.put(view, "buy_now", Json.o("url", productViews.optJSONObject(0).optString("link")));
        }
        JSONObject youtube = post.optJSONObject("youtube");
        if (youtube != null) {
            Json.put(view, "youtube", Json.o("id", youtube.optString("id"), "images", Json.o("thumb", Json.o("url", imageUrl(youtube.optString("thumb"))))));
        }
        return view;
    }

    JSONObject commentView(JSONObject comment, JSONObject viewer) {
        List<String> likes = Json.strings(comment.optJSONArray("likes"));
        return Json.o("_id", comment.optString("_id"),
                "post_id", comment.optString("post"),
                "created_by", userBrief(users.get(comment.optString("created_by")), viewer),
                "created_time", comment.optLong("created_time"),
                "comment", comment.optString("comment"),
                "liked", viewer != null && likes.contains(viewer.optString("_id")),
                "like_count", likes.size());
    }

    /** Null when the entry points at a deleted post. */
    JSONObject activityView(JSONObject activity, JSONObject viewer) {
        JSONObject view = Json.o("_id", activity.optString("_id"),
                "type", activity.optString("type"),
                "from", userBrief(users.get(activity.optString("from")), viewer),
                "created_time", activity.optLong("time"));
        if (Json.str(activity, "to") != null) {
            Json.put(view, "to", userBrief(users.get(activity.optString("to")), viewer));
        }
        String postId = Json.str(activity, "post");
        if (postId != null) {
            JSONObject post = posts.get(postId);
            if (post == null || post.optBoolean("deleted")) {
                return null;
            }
            Json.put(view, "item", Json.o("post", postView(post, viewer)));
        }
        return view;
    }

    JSONObject notificationView(JSONObject notification, JSONObject viewer) {
        JSONObject from = users.get(notification.optString("from"));
        JSONArray args = notification.optJSONArray("message_args");
        if (args == null) {
            args = Json.arr(from == null ? "" : displayName(from));
        }
        JSONObject items = new JSONObject();
        if (from != null) {
            Json.put(items, "user", from.optString("_id"));
        }
        String postId = Json.str(notification, "post");
        if (postId != null) {
            JSONObject post = posts.get(postId);
            if (post == null || post.optBoolean("deleted")) {
                return null;
            }
            Json.put(items, "post", postView(post, viewer));
        }
        JSONObject view = Json.o("_id", notification.optString("_id"),
                "type", notification.optString("type"),
                "message_args", args,
                "time", notification.optLong("time"),
                "read", notification.optBoolean("read"),
                "items", items);
        if (from != null) {
            Json.put(view, "from", userBrief(from, viewer));
        }
        return view;
    }

    static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }
}
