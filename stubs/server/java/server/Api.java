// Stand-in for the app's backend: the default API root (users, feed, posts, comments, notifications, activity-logs, search, feedback, survey).
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    static final int BAD_REQUEST = 400;
    static final int NOT_SIGNED_IN = 401;
    static final int FORBIDDEN = 403;
    static final int NOT_FOUND = 404;
    static final int CONFLICT = 409;
    /** Email login answers, read by LoginFragment from data.error. */
    static final int LOGIN_WRONG_PASSWORD = -1;
    static final int LOGIN_SOCIAL_ACCOUNT = -2;

    private static final int DEFAULT_LIMIT = 20;

    private Api() {
    }

    /** The caller named by session_user_id and session_token, or null. */
    static JSONObject session(Store store, Request request) {
        JSONObject user = store.users.get(request.str("session_user_id", ""));
        String token = request.str("session_token");
        return user != null && token != null && token.equals(user.optString("token")) ? user : null;
    }

    static String[] segments(String path) {
        List<String> list = new ArrayList<String>();
        for (String piece : path.split("/")) {
            if (piece.length() != 0) {
                list.add(piece);
            }
        }
        return list.toArray(new String[0]);
    }

    static Reply unknown(String object, String function) {
        return Reply.error(NOT_FOUND, "Unknown function " + object + "/" + function);
    }

    static Reply signIn() {
        return Reply.error(NOT_SIGNED_IN, "Please sign in first");
    }

    static Reply handle(Store store, Request request) {
        String[] segments = segments(request.path);
        String object = segments.length > 0 ? segments[0] : "";
        String id = segments.length > 1 ? segments[1] : null;
        String function = request.str("function", "");
        JSONObject me = session(store, request);
        if ("users".equals(object)) {
            return id == null ? users(store, request, function, me) : user(store, request, id, function, me);
        } else if ("feed".equals(object)) {
            return feed(store, request, function, me);
        } else if ("posts".equals(object)) {
            return id == null ? postsRoot(store, request, function, me) : post(store, request, id, function, me);
        } else if ("comments".equals(object)) {
            return comments(store, request, id, function, me);
        } else if ("notifications".equals(object)) {
            return notifications(store, request, function, me);
        } else if ("activity-logs".equals(object)) {
            return activities(store, request, function, me);
        } else if ("search".equals(object) && "get".equals(function)) {
            return search(store, request, me);
        } else if ("feedback".equals(object) && "add".equals(function)) {
            return feedback(store, request, me);
        } else if ("survey".equals(object) && "exists".equals(function)) {
            return Reply.data(me != null && store.survey != null && !me.optBoolean("survey_answered"));
        }
        return unknown(object, function);
    }

    // users ========================================================================================

    private static Reply users(Store store, Request request, String function, JSONObject me) {
        if ("isConnected".equals(function)) {
            return isConnected(store, request);
        } else if ("register".equals(function)) {
            return register(store, request, me);
        } else if ("follow".equals(function)) {
            return follow(store, request, me);
        }
        return unknown("users", function);
    }

    private static Reply isConnected(Store store, Request request) {
        String source = request.str("source", "");
        if ("email".equals(source)) {
            JSONObject user = store.userByEmail(request.str("email"));
            if (user == null) {
                return Reply.data(Json.o("user", JSONObject.NULL));
            }
            String password = Json.str(user, "password");
            if (password == null) {
                return Reply.data(Json.o("error", LOGIN_SOCIAL_ACCOUNT, "message", "This email signs in with a social account"));
            }
            if (!password.equals(request.str("password"))) {
                return Reply.data(Json.o("error", LOGIN_WRONG_PASSWORD, "message", "Incorrect password"));
            }
            return Reply.data(Json.o("user", store.profile(user)));
        }
        JSONObject fields = Json.parse(request.str("fields"));
        if (fields == null || source.length() == 0) {
            return Reply.error(BAD_REQUEST, "fields and source are required");
        }
        JSONObject info = fields.optJSONObject(source) != null ? fields.optJSONObject(source) : fields;
        JSONObject user = store.userBySocial(source, socialId(info));
        return Reply.data(Json.o("user", user == null ? JSONObject.NULL : store.profile(user)));
    }

    static String socialId(JSONObject info) {
        for (String key : new String[] {"id", "openid", "uid", "idstr"}) {
            String value = Json.str(info, key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String socialPicture(JSONObject info) {
        JSONObject picture = info.optJSONObject("picture");
        if (picture != null && picture.optJSONObject("data") != null) {
            return Json.str(picture.optJSONObject("data"), "url");
        }
        for (String key : new String[] {"picture", "profile_image_url", "avatar_large", "head", "avatar"}) {
            String value = Json.str(info, key);
            if (value != null && value.startsWith("http")) {
                return value;
            }
        }
        return null;
    }

    /**
     * Creates an account from fields and user_info, or with a session links the platform in
     * source to that account. Either way the answer is the profile.
     */
    private static Reply register(Store store, Request request, JSONObject me) {
        JSONObject fields = Json.parse(request.str("fields"));
        JSONObject info = Json.parse(request.str("user_info"));
        if (fields == null) {
            fields = new JSONObject();
        }
        if (info == null) {
            info = new JSONObject();
        }
        String source = request.str("source", "email");
        JSONObject nested = fields.optJSONObject(source);
        if (nested != null) {
            for (String key : Json.keys(nested)) {
                if (!info.has(key)) {
                    Json.put(info, key, nested.opt(key));
                }
            }
        }
        boolean social = !"email".equals(source);
        String socialId = social ? socialId(info) : null;
        if (social && socialId == null) {
            return Reply.error(BAD_REQUEST, "The " + source + " account has no id");
        }
        if (me != null) {
            if (!social) {
                return Reply.error(BAD_REQUEST, "Already signed in");
            }
            JSONObject other = store.userBySocial(source, socialId);
            if (other != null && other != me) {
                return Reply.error(CONFLICT, "This " + source + " account belongs to another user");
            }
            Json.put(me, source + "_id", socialId);
            if (Json.str(me, "social_profile_pic") == null && socialPicture(info) != null) {
                Json.put(me, "social_profile_pic", socialPicture(info));
            }
            return Reply.data(store.profile(me));
        }

        String email = Json.str(fields, "email") != null ? Json.str(fields, "email") : Json.str(info, "email");
        if (email == null || !email.contains("@")) {
            return Reply.error(BAD_REQUEST, "An email address is required");
        }
        email = email.trim();
        if (store.userByEmail(email) != null) {
            return Reply.error(CONFLICT, "This email is already in use");
        }
        String password = Json.str(fields, "password");
        if (!social && (password == null || password.length() < 8)) {
            return Reply.error(BAD_REQUEST, "The password needs at least 8 characters");
        }
        if (social && store.userBySocial(source, socialId) != null) {
            return Reply.error(CONFLICT, "This " + source + " account already has a user");
        }
        String first = Json.str(fields, "first_name") != null ? Json.str(fields, "first_name") : Json.str(info, "first_name");
        String last = Json.str(fields, "last_name") != null ? Json.str(fields, "last_name") : Json.str(info, "last_name");
        if (first == null) {
            String name = Json.str(fields, "name");
            for (String key : new String[] {"name", "screen_name", "nick"}) {
                if (name == null) {
                    name = Json.str(info, key);
                }
            }
            if (name == null) {
                name = email.substring(0, email.indexOf('@'));
            }
            int space = name.indexOf(' ');
            first = space > 0 ? name.substring(0, space) : name;
            if (last == null) {
                last = space > 0 ? name.substring(space + 1) : "";
            }
        }
        JSONObject user = Json.o("_id", store.newId(),
                "email", email,
                "password", social ? null : password,
                "first_name", first,
                "last_name", last == null ? "" : last,
                "gender", Json.str(fields, "gender") != null ? Json.str(fields, "gender") : Json.str(info, "gender"),
                "location", Json.str(fields, "location") != null ? Json.str(fields, "location") : "",
                "phone", Json.str(fields, "phone"),
                "social_profile_pic", social ? socialPicture(info) : null,
                "badge", "user",
                "user_points", 0,
                "token", Store.newToken(),
                "following", new JSONArray(),
                "created_time", Store.now());
        if (social) {
            Json.put(user, source + "_id", socialId);
        }
        store.users.put(user.optString("_id"), user);
        if (social) {
            for (JSONObject other : new ArrayList<JSONObject>(store.users.values())) {
                if (other != user && Json.str(other, source + "_id") != null) {
                    store.notify(other.optString("_id"), "friend-joined", user.optString("_id"), null, null, Store.now());
                }
            }
        }
        return Reply.data(store.profile(user));
    }

    private static Reply follow(Store store, Request request, JSONObject me) {
        if (me == null) {
            return signIn();
        }
        boolean follow = request.bool("follow", true);
        JSONArray following = me.optJSONArray("following");
        List<String> changed = new ArrayList<String>();
        for (String id : request.str("user_id", "").split(",")) {
            id = id.trim();
            if (id.length() == 0 || !store.users.containsKey(id) || id.equals(me.optString("_id"))) {
                continue;
            }
            List<String> current = Json.strings(following);
            if (follow && !current.contains(id)) {
                following.put(id);
                store.onFollow(me.optString("_id"), id, Store.now());
            } else if (!follow && current.contains(id)) {
                current.remove(id);
                following = Json.arr(current);
                Json.put(me, "following", following);
            }
            changed.add(id);
        }
        if (changed.isEmpty()) {
            return Reply.error(NOT_FOUND, "No such user");
        }
        return Reply.data(Json.o("user_ids", Json.arr(changed), "following", follow, "following_count", Json.strings(following).size()));
    }

    private static Reply user(Store store, Request request, String id, String function, JSONObject me) {
        JSONObject user = store.users.get(id);
        if (user == null) {
            return Reply.error(NOT_FOUND, "No such user");
        }
        int offset = request.integer("offset", 0);
        int limit = request.integer("limit", DEFAULT_LIMIT);
        if ("get".equals(function)) {
            return Reply.data(store.userPublic(user, me));
        } else if ("getFollowersList".equals(function) || "getFollowingList".equals(function)) {
            List<JSONObject> list = "getFollowersList".equals(function) ? store.followers(id) : store.following(user);
            JSONArray array = new JSONArray();
            for (JSONObject other : Store.page(list, offset, limit)) {
                array.put(store.userBrief(other, me));
            }
            return Reply.data(array);
        }
        // The functions below act on the caller's own account.
        if (me == null || me != user) {
            return signIn();
        }
        if ("logout".equals(function)) {
            Json.put(me, "token", Store.newToken());
            return Reply.data(true);
        } else if ("update".equals(function)) {
            return update(store, request, me);
        } else if ("uploadProfileImage".equals(function) || "uploadCoverImage".equals(function)) {
            byte[] photo = request.file("photo");
            if (photo == null || photo.length == 0) {
                return Reply.error(BAD_REQUEST, "The photo is missing");
            }
            boolean cover = "uploadCoverImage".equals(function);
            String name = String.format("%s-%s-%s.jpg", cover ? "cover" : "avatar", me.optString("_id"), store.newId());
            store.uploads.put(name, photo);
            Json.put(me, cover ? "profile_pic" : "social_profile_pic", name);
            return Reply.data(store.profile(me));
        } else if ("findFriends".equals(function)) {
            return findFriends(store, request, me);
        } else if ("submitInvites".equals(function)) {
            JSONObject invites = Json.parse(request.str("invites"));
            if (invites == null) {
                return Reply.error(BAD_REQUEST, "invites is not JSON");
            }
            store.invites.add(Json.o("from", me.optString("_id"), "source", request.str("source", ""), "invites", invites, "time", Store.now()));
            return Reply.data(true);
        } else if ("getInstagramPhotos".equals(function)) {
            JSONArray photos = new JSONArray();
            for (JSONObject photo : Store.page(Json.objects(me.optJSONArray("instagram_photos")), offset, limit)) {
                String url = Store.imageUrl(photo.optString("image"));
                photos.put(Json.o("width", photo.optInt("width"), "height", photo.optInt("height"), "source", url, "thumb", url));
            }
            return Reply.data(photos);
        }
        return unknown("users", function);
    }

    /** Applies the editable keys of the user object the profile screen sends. */
    private static Reply update(Store store, Request request, JSONObject me) {
        JSONObject fields = Json.parse(request.str("fields"));
        if (fields == null) {
            return Reply.error(BAD_REQUEST, "fields is not JSON");
        }
        JSONArray links = new JSONArray();
        for (String link : Json.strings(fields.optJSONArray("personal_links"))) {
            if (link.trim().length() != 0) {
                links.put(link.trim());
            }
        }
        Json.put(me, "personal_links", links);
        for (String key : new String[] {"location", "gender", "phone", "first_name", "last_name"}) {
            if (Json.str(fields, key) != null) {
                Json.put(me, key, fields.optString(key));
            }
        }
        return Reply.data(store.profile(me));
    }

    private static Reply findFriends(Store store, Request request, final JSONObject me) {
        String source = request.str("source", "viss");
        final Set<String> friendsOfFriends = new HashSet<String>();
        for (JSONObject followed : store.following(me)) {
            friendsOfFriends.addAll(Json.strings(followed.optJSONArray("following")));
        }
        boolean meOnFacebook = Json.str(me, "facebook_id") != null;
        List<JSONObject> candidates = new ArrayList<JSONObject>();
        for (JSONObject user : store.users.values()) {
            if (user == me || store.follows(me, user.optString("_id"))) {
                continue;
            }
            boolean onFacebook = meOnFacebook && Json.str(user, "facebook_id") != null;
            if ("facebook".equals(source) && !onFacebook) {
                continue;
            }
            candidates.add(user);
        }
        Collections.sort(candidates, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Boolean.compare(friendsOfFriends.contains(b.optString("_id")), friendsOfFriends.contains(a.optString("_id")));
            }
        });
        JSONArray array = new JSONArray();
        for (JSONObject user : candidates) {
            JSONObject brief = store.userBrief(user, me);
            Json.put(brief, "type", meOnFacebook && Json.str(user, "facebook_id") != null ? "fb_friend_suggest" : "vs_suggest");
            array.put(brief);
        }
        return Reply.data(array);
    }

    // feed =========================================================================================

    private static Reply feed(Store store, Request request, String function, JSONObject me) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        List<JSONObject> all = store.visiblePosts();
        if ("get".equals(function) && request.str("key") != null) {
            String key = request.str("key");
            JSONObject merchant = store.userByChannelKey(key);
            for (JSONObject channel : store.channels) {
                for (String userId : key.equals(channel.optString("key")) ? Json.strings(channel.optJSONArray("users")) : new ArrayList<String>()) {
                    JSONObject user = store.users.get(userId);
                    list.add(Json.o("_id", userId, "type", "user", "name", Store.displayName(user), "image_url", Store.imageUrl(user.optString("social_profile_pic"))));
                }
            }
            for (JSONObject post : all) {
                if (Json.strings(post.optJSONArray("channels")).contains(key)
                        || (merchant != null && isMerchantPost(store, post, merchant))) {
                    list.add(post);
                }
            }
        } else if ("get".equals(function)) {
            String scope = request.str("scope", "all");
            String tagType = request.str("tag_type", "all");
            for (JSONObject post : all) {
                if (!"all".equals(tagType) && !hasTagType(post, tagType)) {
                    continue;
                }
                if ("following".equals(scope)) {
                    String author = post.optString("created_by");
                    if (me == null || !(store.follows(me, author) || author.equals(me.optString("_id")))) {
                        continue;
                    }
                } else if ("shop".equals(scope)) {
                    if (!hasProducts(post)) {
                        continue;
                    }
                } else if ("featured".equals(scope)) {
                    if (!post.optBoolean("featured")) {
                        continue;
                    }
                }
                list.add(post);
            }
            if ("popular".equals(scope)) {
                Collections.sort(list, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Integer.compare(b.optJSONArray("likes").length(), a.optJSONArray("likes").length());
                    }
                });
            }
        } else if ("getByMerchant".equals(function)) {
            String key = request.str("key", "");
            JSONObject merchant = store.userByChannelKey(key);
            if (merchant == null) {
                return Reply.error(NOT_FOUND, "No merchant channel " + key);
            }
            for (JSONObject post : all) {
                if (isMerchantPost(store, post, merchant) || Json.strings(post.optJSONArray("channels")).contains(key)) {
                    list.add(post);
                }
            }
        } else if ("getUserPosts".equals(function)) {
            String userId = request.str("user_id", "");
            if (!store.users.containsKey(userId)) {
                return Reply.error(NOT_FOUND, "No such user");
            }
            for (JSONObject post : all) {
                if (userId.equals(post.optString("created_by"))) {
                    list.add(post);
                }
            }
        } else if ("getByTag".equals(function)) {
            String tagId = request.str("tag_id", "");
            for (JSONObject post : all) {
                for (JSONObject tag : Json.objects(post.optJSONArray("tags"))) {
                    if (tagId.equals(tag.optString("tag"))) {
                        list.add(post);
                        break;
                    }
                }
            }
        } else {
            return unknown("feed", function);
        }
        JSONArray array = new JSONArray();
        for (JSONObject post : Store.page(list, request.integer("offset", 0), request.integer("limit", DEFAULT_LIMIT))) {
            array.put("user".equals(post.optString("type")) ? post : store.postView(post, me));
        }
        return Reply.data(array);
    }

    private static boolean hasTagType(JSONObject post, String tagType) {
        for (JSONObject tag : Json.objects(post.optJSONArray("tags"))) {
            if (tagType.equals(tag.optString("tag_type"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasProducts(JSONObject post) {
        if (Json.strings(post.optJSONArray("products")).size() > 0) {
            return true;
        }
        for (JSONObject tag : Json.objects(post.optJSONArray("tags"))) {
            if (Json.strings(tag.optJSONArray("products")).size() > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMerchantPost(Store store, JSONObject post, JSONObject merchant) {
        String merchantId = merchant.optString("_id");
        if (merchantId.equals(post.optString("created_by"))) {
            return true;
        }
        List<String> productIds = new ArrayList<String>(Json.strings(post.optJSONArray("products")));
        for (JSONObject tag : Json.objects(post.optJSONArray("tags"))) {
            productIds.addAll(Json.strings(tag.optJSONArray("products")));
        }
        for (String productId : productIds) {
            JSONObject product = store.products.get(productId);
            if (product != null && merchantId.equals(product.optString("merchant"))) {
                return true;
            }
        }
        return false;
    }

    // posts ========================================================================================

    private static Reply postsRoot(Store store, Request request, String function, JSONObject me) {
        if (!"upload".equals(function)) {
            return unknown("posts", function);
        }
        if (me == null) {
            return signIn();
        }
        byte[] photo = request.file("photo");
        if (photo == null || photo.length == 0) {
            return Reply.error(BAD_REQUEST, "The photo is missing");
        }
        String postId = store.newId();
        String imageName = "post-" + postId + ".jpg";
        store.uploads.put(imageName, photo);
        long now = Store.now();
        JSONObject post = Json.o("_id", postId,
                "created_by", me.optString("_id"),
                "created_time", now,
                "post_type", request.str("post_type", "regular"),
                "post_caption", request.str("post_caption", ""),
                "image", imageName,
                "likes", new JSONArray(),
                "tags", new JSONArray(),
                "shared_to", Json.parseArray(request.str("social")) == null ? new JSONArray() : Json.parseArray(request.str("social")));
        describeImage(post, photo);
        store.posts.put(postId, post);
        store.onPostAdded(me.optString("_id"), postId, now);
        JSONArray tags = Json.parseArray(request.str("tags"));
        for (JSONObject input : Json.objects(tags)) {
            JSONObject tag = newTag(store, me, input, now);
            post.optJSONArray("tags").put(tag);
            store.onTagAdded(me.optString("_id"), post, tag, now);
        }
        return Reply.data(store.postView(post, me));
    }

    /** src_size and a colour palette from the picture, when it decodes. */
    private static void describeImage(JSONObject post, byte[] photo) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(photo));
        } catch (IOException e) {
            image = null;
        } catch (RuntimeException e) {
            image = null;
        }
        if (image == null) {
            Json.put(post, "src_size", Json.o("width", 480, "height", 640));
            return;
        }
        Json.put(post, "src_size", Json.o("width", image.getWidth(), "height", image.getHeight()));
        Map<String, Integer> counts = new java.util.HashMap<String, Integer>();
        int stepX = Math.max(1, image.getWidth() / 16);
        int stepY = Math.max(1, image.getHeight() / 16);
        int total = 0;
        for (int y = 0; y < image.getHeight(); y += stepY) {
            for (int x = 0; x < image.getWidth(); x += stepX) {
                int rgb = image.getRGB(x, y);
                // Colours are binned to 3 bits per channel so near shades count together.
                String hex = String.format("%02x%02x%02x", (rgb >> 16 & 0xe0) | 0x10, (rgb >> 8 & 0xe0) | 0x10, (rgb & 0xe0) | 0x10);
                counts.put(hex, counts.containsKey(hex) ? counts.get(hex) + 1 : 1);
                total++;
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        JSONObject palette = new JSONObject();
        for (Map.Entry<String, Integer> entry : entries.subList(0, Math.min(5, entries.size()))) {
            Json.put(palette, entry.getKey(), Math.max(1, entry.getValue() * 100 / Math.max(1, total)));
        }
        Json.put(post, "palette", palette);
    }

    /** Undoes the app's backslash escaping of tag names (TextUtil.JSONValueEscape). */
    private static String unescape(String name) {
        return name.replace("\\\\", "\\").replace("\\\"", "\"");
    }

    /** A stored tag from the app's {info:{position, tag_type, tag_value}}. */
    private static JSONObject newTag(Store store, JSONObject me, JSONObject input, long now) {
        JSONObject info = input.optJSONObject("info") != null ? input.optJSONObject("info") : input;
        String type = info.optString("tag_type", "other");
        JSONObject value = info.optJSONObject("tag_value");
        if (value == null) {
            value = Json.o("name", info.optString("tag_value"));
        }
        String name = unescape(value.optString("name")).trim();
        String valueId = Json.str(value, "_id");
        String tagRef;
        if (valueId != null && store.users.containsKey(valueId)) {
            tagRef = valueId;
            type = "user".equals(type) || "person".equals(type) ? type : "user";
            name = Store.displayName(store.users.get(valueId));
        } else if (valueId != null && store.tags.containsKey(valueId)) {
            tagRef = valueId;
            name = store.tags.get(valueId).optString("name");
        } else {
            JSONObject entry = null;
            for (JSONObject candidate : store.tags.values()) {
                if (candidate.optString("name").equalsIgnoreCase(name)) {
                    entry = candidate;
                }
            }
            if (entry == null) {
                entry = Json.o("_id", store.newId(), "name", name, "tag_types", new JSONArray());
                store.tags.put(entry.optString("_id"), entry);
            }
            tagRef = entry.optString("_id");
        }
        JSONObject entry = store.tags.get(tagRef);
        if (entry != null && !Json.strings(entry.optJSONArray("tag_types")).contains(type)) {
            entry.optJSONArray("tag_types").put(type);
        }
        return Json.o("_id", store.newId(),
                "created_by", me.optString("_id"),
                "created_time", now,
                "tag_type", type,
                "tag", tagRef,
                "name", name,
                "position", info.optJSONObject("position") == null ? new JSONObject() : info.optJSONObject("position"),
                "products", new JSONArray());
    }

    private static Reply post(Store store, Request request, String id, String function, JSONObject me) {
        JSONObject post = store.posts.get(id);
        if (post == null || post.optBoolean("deleted")) {
            return Reply.error(NOT_FOUND, "No such post");
        }
        if ("get".equals(function)) {
            return Reply.data(store.postView(post, me));
        }
        if (me == null) {
            return signIn();
        }
        String myId = me.optString("_id");
        if ("like".equals(function)) {
            boolean like = request.bool("like", true);
            List<String> likes = Json.strings(post.optJSONArray("likes"));
            if (like && !likes.contains(myId)) {
                post.optJSONArray("likes").put(myId);
                store.onLike(myId, id, Store.now());
            } else if (!like && likes.contains(myId)) {
                likes.remove(myId);
                Json.put(post, "likes", Json.arr(likes));
                store.onUnlike(myId, id);
            }
            return Reply.data(Json.o("liked", like, "like_count", post.optJSONArray("likes").length()));
        } else if ("updateTags".equals(function)) {
            JSONArray added = Json.parseArray(request.str("add_tags", "[]"));
            JSONArray removed = Json.parseArray(request.str("remove_tags", "[]"));
            if (added == null || removed == null) {
                return Reply.error(BAD_REQUEST, "add_tags and remove_tags must be JSON arrays");
            }
            boolean owner = myId.equals(post.optString("created_by"));
            List<String> removeIds = Json.strings(removed);
            JSONArray kept = new JSONArray();
            for (JSONObject tag : Json.objects(post.optJSONArray("tags"))) {
                if (removeIds.contains(tag.optString("_id"))) {
                    if (!owner && !myId.equals(tag.optString("created_by"))) {
                        return Reply.error(FORBIDDEN, "Only the post's author or the tag's author can remove a tag");
                    }
                } else {
                    kept.put(tag);
                }
            }
            Json.put(post, "tags", kept);
            long now = Store.now();
            for (JSONObject input : Json.objects(added)) {
                JSONObject tag = newTag(store, me, input, now);
                kept.put(tag);
                store.onTagAdded(myId, post, tag, now);
            }
            return Reply.data(store.postView(post, me));
        } else if ("delete".equals(function)) {
            if (!myId.equals(post.optString("created_by"))) {
                return Reply.error(FORBIDDEN, "Only the author can delete a post");
            }
            Json.put(post, "deleted", true);
            return Reply.data(Json.o("_id", id, "deleted", true));
        }
        return unknown("posts", function);
    }

    // comments =====================================================================================

    private static Reply comments(Store store, Request request, String id, String function, JSONObject me) {
        if (id == null && "get".equals(function)) {
            String postId = request.str("post_id", "");
            JSONObject post = store.posts.get(postId);
            if (post == null || post.optBoolean("deleted")) {
                return Reply.error(NOT_FOUND, "No such post");
            }
            JSONArray array = new JSONArray();
            for (JSONObject comment : Store.page(store.commentsOf(postId), request.integer("offset", 0), request.integer("limit", DEFAULT_LIMIT))) {
                array.put(store.commentView(comment, me));
            }
            return Reply.data(array);
        } else if (id == null && "add".equals(function)) {
            if (me == null) {
                return signIn();
            }
            JSONObject post = store.posts.get(request.str("post_id", ""));
            if (post == null || post.optBoolean("deleted")) {
                return Reply.error(NOT_FOUND, "No such post");
            }
            String text = request.str("comment", "").trim();
            if (text.length() == 0) {
                return Reply.error(BAD_REQUEST, "A comment cannot be empty");
            }
            long now = Store.now();
            JSONObject comment = Json.o("_id", store.newId(), "post", post.optString("_id"), "created_by", me.optString("_id"),
                    "created_time", now, "comment", text, "likes", new JSONArray());
            store.comments.put(comment.optString("_id"), comment);
            store.onComment(me.optString("_id"), comment, now);
            return Reply.data(store.commentView(comment, me));
        } else if (id != null && "like".equals(function)) {
            JSONObject comment = store.comments.get(id);
            if (comment == null) {
                return Reply.error(NOT_FOUND, "No such comment");
            }
            if (me == null) {
                return signIn();
            }
            String myId = me.optString("_id");
            boolean like = request.bool("like", true);
            List<String> likes = Json.strings(comment.optJSONArray("likes"));
            if (like && !likes.contains(myId)) {
                comment.optJSONArray("likes").put(myId);
                store.onCommentLike(myId, comment, Store.now());
            } else if (!like && likes.contains(myId)) {
                likes.remove(myId);
                Json.put(comment, "likes", Json.arr(likes));
            }
            return Reply.data(Json.o("liked", like, "like_count", comment.optJSONArray("likes").length()));
        }
        return unknown("comments", function);
    }

    // notifications and activity-logs ==============================================================

    private static Reply notifications(Store store, Request request, String function, JSONObject me) {
        if ("get".equals(function)) {
            JSONArray array = new JSONArray();
            if (me == null) {
                return Reply.data(array);
            }
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject notification : store.notifications) {
                if (me.optString("_id").equals(notification.optString("recipient"))) {
                    mine.add(notification);
                }
            }
            Collections.sort(mine, Store.byTime("time", true));
            for (JSONObject notification : mine) {
                JSONObject view = store.notificationView(notification, me);
                if (view != null) {
                    array.put(view);
                }
            }
            JSONArray paged = new JSONArray();
            int offset = request.integer("offset", 0);
            int limit = request.integer("limit", 50);
            for (int i = offset; i < array.length() && i < offset + limit; i++) {
                paged.put(array.opt(i));
            }
            return Reply.data(paged);
        } else if ("readAll".equals(function)) {
            if (me == null) {
                return signIn();
            }
            for (JSONObject notification : store.notifications) {
                if (me.optString("_id").equals(notification.optString("recipient"))) {
                    Json.put(notification, "read", true);
                }
            }
            return Reply.data(true);
        }
        return unknown("notifications", function);
    }

    private static Reply activities(Store store, Request request, String function, JSONObject me) {
        String userId = request.str("user_id", me == null ? "" : me.optString("_id"));
        JSONObject user = store.users.get(userId);
        if (user == null) {
            return Reply.error(NOT_FOUND, "No such user");
        }
        Set<String> from = new HashSet<String>();
        if ("get".equals(function)) {
            from.add(userId);
        } else if ("getFollowing".equals(function)) {
            from.addAll(Json.strings(user.optJSONArray("following")));
        } else {
            return unknown("activity-logs", function);
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject activity : store.activities) {
            if (from.contains(activity.optString("from"))) {
                list.add(activity);
            }
        }
        Collections.sort(list, Store.byTime("time", true));
        List<JSONObject> views = new ArrayList<JSONObject>();
        for (JSONObject activity : list) {
            JSONObject view = store.activityView(activity, me);
            if (view != null) {
                views.add(view);
            }
        }
        return Reply.data(Json.arr(Store.page(views, request.integer("offset", 0), request.integer("limit", DEFAULT_LIMIT))));
    }

    // search, feedback =============================================================================

    private static Reply search(Store store, Request request, JSONObject me) {
        String query = Store.lower(request.str("query", "")).trim();
        JSONArray array = new JSONArray();
        if (query.length() == 0) {
            return Reply.data(array);
        }
        for (JSONObject user : store.users.values()) {
            if (Store.lower(Store.displayName(user)).contains(query)) {
                JSONObject brief = store.userBrief(user, me);
                Json.put(brief, "result_type", "user");
                Json.put(brief, "tag_types", Json.arr("person"));
                array.put(brief);
            }
        }
        for (JSONObject tag : store.tags.values()) {
            if (Store.lower(tag.optString("name")).contains(query)) {
                array.put(Json.o("_id", tag.optString("_id"), "name", tag.optString("name"),
                        "tag_types", tag.optJSONArray("tag_types"), "result_type", "tag"));
            }
        }
        return Reply.data(array);
    }

    private static Reply feedback(Store store, Request request, JSONObject me) {
        String message = request.str("message", "").trim();
        if (message.length() == 0) {
            return Reply.error(BAD_REQUEST, "Feedback cannot be empty");
        }
        JSONObject entry = Json.o("_id", store.newId(), "from", me == null ? null : me.optString("_id"),
                "message", message, "locale", request.str("locale"), "time", Store.now());
        store.feedback.add(entry);
        return Reply.data(Json.o("_id", entry.optString("_id")));
    }
}
