// Stand-in for the app's backend: the checkout API root (channels, settings, users' likes, products, boxes, addresses, payment_accounts, orders).
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Checkout {
    /** Order error codes, as ProductCheckoutFragment maps them. */
    static final int ORDER_OTHER = -1;
    static final int ORDER_INVENTORY = -2;
    static final int ORDER_PAYMENT_ACCOUNT = -3;
    static final int ORDER_USER_INFO = -4;
    static final int ORDER_PAYMENT = -5;
    static final int ORDER_EMAIL = -6;

    private Checkout() {
    }

    static Reply handle(Store store, Request request) {
        String[] segments = Api.segments(request.path);
        String object = segments.length > 0 ? segments[0] : "";
        String id = segments.length > 1 ? segments[1] : null;
        String function = request.str("function", "");
        JSONObject me = Api.session(store, request);
        if ("channels".equals(object) && "get".equals(function)) {
            JSONArray array = new JSONArray();
            for (JSONObject channel : store.channels) {
                array.put(store.channelView(channel));
            }
            return Reply.data(array);
        } else if ("settings".equals(object) && "getFeaturedMerchantUsers".equals(function)) {
            JSONArray array = new JSONArray();
            for (JSONObject user : store.users.values()) {
                if (user.optBoolean("featured_merchant")) {
                    array.put(store.userPublic(user, me));
                }
            }
            return Reply.data(array);
        } else if ("users".equals(object) && "getLikes".equals(function)) {
            return likes(store, request, id, me);
        } else if ("products".equals(object)) {
            return products(store, request, id, function, me);
        } else if ("boxes".equals(object)) {
            return boxes(store, request, function, me);
        } else if ("addresses".equals(object) && "get".equals(function)) {
            return ownList(store, request, me, store.addresses);
        } else if ("payment_accounts".equals(object) && "get".equals(function)) {
            return ownList(store, request, me, store.paymentAccounts);
        } else if ("orders".equals(object) && "get".equals(function)) {
            return ownList(store, request, me, store.orders);
        } else if ("orders".equals(object) && "create".equals(function)) {
            return createOrder(store, request, me);
        }
        return Api.unknown(object, function);
    }

    private static Reply likes(Store store, Request request, String id, JSONObject me) {
        String userId = id != null ? id : request.str("id", "");
        if (!store.users.containsKey(userId)) {
            return Reply.error(Api.NOT_FOUND, "No such user");
        }
        List<JSONObject> liked = new ArrayList<JSONObject>();
        for (JSONObject post : store.visiblePosts()) {
            if (Json.strings(post.optJSONArray("likes")).contains(userId)) {
                liked.add(post);
            }
        }
        JSONArray array = new JSONArray();
        for (JSONObject post : Store.page(liked, request.integer("offset", 0), request.integer("limit", 20))) {
            array.put(store.postView(post, me));
        }
        return Reply.data(array);
    }

    private static Reply products(Store store, Request request, String id, String function, JSONObject me) {
        if ("get".equals(function)) {
            String productId = id != null ? id : request.str("id", "");
            JSONObject product = store.products.get(productId);
            if (product == null) {
                return Reply.error(Api.NOT_FOUND, "No such product");
            }
            return Reply.data(store.productView(product, me));
        } else if ("getByMerchant".equals(function)) {
            JSONObject merchant = store.userByMerchantId(request.str("merchant_id"));
            if (merchant == null) {
                merchant = store.users.get(request.str("merchant_id", ""));
            }
            if (merchant == null) {
                return Reply.error(Api.NOT_FOUND, "No such merchant");
            }
            List<String> codeKeys = request.list("code_keys");
            Map<String, String> priceRange = request.object("price_range");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject product : store.products.values()) {
                if (!merchant.optString("_id").equals(product.optString("merchant"))) {
                    continue;
                }
                if (!Json.strings(product.optJSONArray("code_keys")).containsAll(codeKeys)) {
                    continue;
                }
                int cents = product.optJSONObject("price") == null ? 0 : product.optJSONObject("price").optInt("cents");
                if (priceRange.containsKey("gte") && cents < parse(priceRange.get("gte"), Integer.MIN_VALUE)) {
                    continue;
                }
                if (priceRange.containsKey("lte") && cents > parse(priceRange.get("lte"), Integer.MAX_VALUE)) {
                    continue;
                }
                list.add(product);
            }
            Collections.sort(list, Store.byTime("created_time", true));
            JSONArray array = new JSONArray();
            for (JSONObject product : Store.page(list, request.integer("offset", 0), request.integer("limit", 20))) {
                array.put(store.productView(product, me));
            }
            return Reply.data(array);
        }
        return Api.unknown("products", function);
    }

    private static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Entries of the signed-in user named by user_id. */
    private static Reply ownList(Store store, Request request, JSONObject me, List<JSONObject> entries) {
        if (me == null || !me.optString("_id").equals(request.str("user_id"))) {
            return Api.signIn();
        }
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject entry : entries) {
            if (me.optString("_id").equals(entry.optString("user"))) {
                mine.add(entry);
            }
        }
        Collections.sort(mine, Store.byTime("time", true));
        JSONArray array = new JSONArray();
        for (JSONObject entry : mine) {
            JSONObject view = Json.copy(entry);
            view.remove("user");
            array.put(view);
        }
        return Reply.data(array);
    }

    private static Reply boxes(Store store, Request request, String function, JSONObject me) {
        if (me == null || !me.optString("_id").equals(request.str("user_id"))) {
            return Api.signIn();
        }
        String myId = me.optString("_id");
        if ("getElements".equals(function)) {
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject box : store.boxes) {
                if (myId.equals(box.optString("user")) && store.products.containsKey(box.optString("product"))) {
                    mine.add(box);
                }
            }
            Collections.sort(mine, Store.byTime("time", true));
            JSONArray array = new JSONArray();
            for (JSONObject box : mine) {
                array.put(store.productView(store.products.get(box.optString("product")), me));
            }
            return Reply.data(array);
        } else if ("addElement".equals(function) || "removeElement".equals(function)) {
            String productId = request.str("item_id", "");
            JSONObject product = store.products.get(productId);
            if (product == null) {
                return Reply.error(Api.NOT_FOUND, "No such product");
            }
            for (int i = store.boxes.size() - 1; i >= 0; i--) {
                JSONObject box = store.boxes.get(i);
                if (myId.equals(box.optString("user")) && productId.equals(box.optString("product"))) {
                    store.boxes.remove(i);
                }
            }
            if ("addElement".equals(function)) {
                store.boxes.add(Json.o("user", myId, "product", productId, "type", request.str("type", "product"), "time", Store.now()));
            }
            return Reply.data(store.productView(product, me));
        }
        return Api.unknown("boxes", function);
    }

    // orders =======================================================================================

    /**
     * Prices the order from the stored product and shipping fee (the client's total is not
     * trusted), checks the buyer, then takes payment: cash on delivery completes at once, a card
     * goes through the billing stand-in.
     */
    private static Reply createOrder(Store store, Request request, JSONObject me) {
        Map<String, String> order = request.object("order");
        Map<String, String> card = request.object("credit_card");

        int inventoryId = parse(value(order, "product_inventory_id"), 0);
        JSONObject product = store.productOfInventory(inventoryId);
        if (product == null) {
            return Reply.error(ORDER_OTHER, "This product is no longer available");
        }
        JSONObject inventory = null;
        for (JSONObject candidate : Json.objects(product.optJSONArray("inventories"))) {
            if (candidate.optInt("id") == inventoryId) {
                inventory = candidate;
            }
        }
        int quantity = Math.max(1, parse(value(order, "product_quantity"), 1));
        if (inventory.optInt("quantity") < quantity) {
            return Reply.error(ORDER_INVENTORY, "Out of stock");
        }
        String first = value(order, "customer_first_name");
        String last = value(order, "customer_last_name");
        String email = value(order, "customer_email");
        String phone = value(order, "customer_phone");
        if (first.length() == 0 || last.length() == 0 || phone.length() == 0 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.error(ORDER_USER_INFO, "Name, email and phone are required");
        }
        String customerId = value(order, "customer_id");
        JSONObject customer = null;
        if (customerId.length() != 0) {
            if (me == null || !customerId.equals(me.optString("_id"))) {
                return Reply.error(ORDER_OTHER, "Please sign in again");
            }
            customer = me;
        } else if (me != null) {
            customer = me;
        } else if (store.userByEmail(email) != null) {
            return Reply.error(ORDER_EMAIL, "This email is already in use");
        }
        JSONObject merchant = store.users.get(product.optString("merchant"));
        JSONObject fee = null;
        for (JSONObject candidate : Json.objects(merchant == null ? null : merchant.optJSONArray("shipping_fees"))) {
            if (candidate.optString("_id").equals(value(order, "shipping_fee_id"))) {
                fee = candidate;
            }
        }
        if (fee == null) {
            return Reply.error(ORDER_OTHER, "Please choose a shipping method");
        }
        if (fee.optBoolean("requires_shipping")
                && (value(order, "shipping_address_1").length() == 0 || value(order, "shipping_city").length() == 0 || value(order, "shipping_country").length() == 0)) {
            return Reply.error(ORDER_OTHER, "Please add a shipping address");
        }
        String method = Json.strings(fee.optJSONArray("payment_method_keys")).isEmpty() ? "" : Json.strings(fee.optJSONArray("payment_method_keys")).get(0);
        JSONObject price = product.optJSONObject("price");
        int total = price.optInt("cents") * quantity + (fee.optJSONObject("fee") == null ? 0 : fee.optJSONObject("fee").optInt("cents"));
        String currency = price.optString("currency_iso");

        if (!"cod".equalsIgnoreCase(method)) {
            JSONObject account = null;
            if (!card.isEmpty()) {
                String number = value(card, "number").replaceAll("\\s", "");
                if (number.length() < 12 || value(card, "security_code").length() < 3 || value(card, "holder_name").length() == 0) {
                    return Reply.error(ORDER_PAYMENT_ACCOUNT, "The card details are incomplete");
                }
                account = Json.o("account_id", store.nextAccountId(),
                        "account_type", value(card, "account_type"),
                        "account", number.substring(0, 6) + "******" + number.substring(number.length() - 4),
                        "holder_name", value(card, "holder_name"),
                        "expiry_month", value(card, "expiry_month"),
                        "expiry_year", value(card, "expiry_year"),
                        "time", Store.now());
            } else {
                int accountId = parse(value(order, "paydollar_account_id"), 0);
                for (JSONObject candidate : store.paymentAccounts) {
                    if (customer != null && candidate.optInt("account_id") == accountId && customer.optString("_id").equals(candidate.optString("user"))) {
                        account = candidate;
                    }
                }
                if (account == null) {
                    return Reply.error(ORDER_PAYMENT_ACCOUNT, "Please choose a card");
                }
            }
            // In this stub Billing.charge always answers "unpaid", so every card order returns
            // ORDER_PAYMENT here. The card is never saved to paymentAccounts, and only
            // cash-on-delivery orders reach place(). A real card billing service can also answer
            // "paid", and then the order goes on to be stored.
            JSONObject charge = Billing.charge(store, account, total, currency);
            if (!"paid".equals(charge.optString("status"))) {
                return Reply.error(ORDER_PAYMENT, charge.optString("message"));
            }
            if (customer != null && !card.isEmpty() && "true".equalsIgnoreCase(value(card, "save_payment_method"))) {
                Json.put(account, "user", customer.optString("_id"));
                store.paymentAccounts.add(account);
            }
        }

        String newUserToken = null;
        if (customer == null) {
            customer = Json.o("_id", store.newId(), "email", email.trim(), "first_name", first, "last_name", last, "phone", phone,
                    "badge", "user", "user_points", 0, "token", Store.newToken(), "following", new JSONArray(), "created_time", Store.now());
            store.users.put(customer.optString("_id"), customer);
            newUserToken = customer.optString("token");
        }
        JSONObject saved = place(store, customer, product, inventory, quantity, fee, method, total, order);
        JSONObject view = Json.copy(saved);
        view.remove("user");
        if (newUserToken != null) {
            Json.put(view, "new_user_token", newUserToken);
        }
        return Reply.data(view);
    }

    private static String value(Map<String, String> map, String key) {
        String value = map.get(key);
        return value == null ? "" : value.trim();
    }

    /** Stores a paid (or cash-on-delivery) order, its address, and takes the stock. */
    private static JSONObject place(Store store, JSONObject customer, JSONObject product, JSONObject inventory, int quantity,
            JSONObject fee, String method, int total, Map<String, String> order) {
        String customerId = customer.optString("_id");
        String addressId = "-1";
        if (fee.optBoolean("requires_shipping")) {
            JSONObject address = null;
            for (JSONObject candidate : store.addresses) {
                if (customerId.equals(candidate.optString("user"))
                        && candidate.optString("shipping_address_1").equals(value(order, "shipping_address_1"))
                        && candidate.optString("shipping_city").equals(value(order, "shipping_city"))) {
                    address = candidate;
                }
            }
            if (address == null) {
                address = Json.o("_id", store.newId(), "user", customerId, "time", Store.now());
                for (String key : new String[] {"shipping_address_1", "shipping_address_2", "shipping_city", "shipping_postcode", "shipping_country", "shipping_country_code"}) {
                    Json.put(address, key, value(order, key));
                }
                store.addresses.add(address);
            }
            addressId = address.optString("_id");
        }
        Json.put(inventory, "quantity", inventory.optInt("quantity") - quantity);
        long now = Store.now();
        JSONObject saved = Json.o("_id", store.newId(),
                "user", customerId,
                "time", now,
                "order_number", store.nextOrderNumber(),
                "order_status_key", "cod".equalsIgnoreCase(method) ? "processing" : "paid",
                "created_at", Json.o("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now * 1000L))),
                "payment_method", method,
                "customer_id", customerId,
                "customer_first_name", value(order, "customer_first_name").length() != 0 ? value(order, "customer_first_name") : customer.optString("first_name"),
                "customer_last_name", value(order, "customer_last_name").length() != 0 ? value(order, "customer_last_name") : customer.optString("last_name"),
                "customer_email", value(order, "customer_email").length() != 0 ? value(order, "customer_email") : customer.optString("email"),
                "customer_phone", value(order, "customer_phone").length() != 0 ? value(order, "customer_phone") : customer.optString("phone"),
                "shipping_address_id", addressId,
                "shipping_fee_id", fee.optString("_id"),
                "total_cents", total,
                "currency_iso", product.optJSONObject("price").optString("currency_iso"),
                "products", Json.arr(line(store, customer, product, inventory, quantity)));
        for (String key : new String[] {"shipping_address_1", "shipping_address_2", "shipping_city", "shipping_postcode", "shipping_country", "shipping_country_code"}) {
            Json.put(saved, key, value(order, key));
        }
        store.orders.add(saved);
        return saved;
    }

    /** One item of an order, with the product as the buyer sees it. */
    private static JSONObject line(Store store, JSONObject customer, JSONObject product, JSONObject inventory, int quantity) {
        return Json.o("product_id", product.optString("_id"),
                "product_inventory_id", inventory.optInt("id"),
                "product_inventory_name", inventory.optString("name"),
                "product_quantity", quantity,
                "price_label", product.optString("price_label"),
                "product_data", store.productView(product, customer));
    }

    /**
     * A seeded cash-on-delivery order: {customer_id, inventory_id, fee_id, time, address{...}},
     * and more_inventory_ids[] for the further items of an order that holds several.
     */
    static void replayOrder(Store store, JSONObject seedOrder) {
        JSONObject customer = store.users.get(seedOrder.optString("customer_id"));
        JSONObject product = store.productOfInventory(seedOrder.optInt("inventory_id"));
        if (customer == null || product == null) {
            return;
        }
        JSONObject inventory = null;
        for (JSONObject candidate : Json.objects(product.optJSONArray("inventories"))) {
            if (candidate.optInt("id") == seedOrder.optInt("inventory_id")) {
                inventory = candidate;
            }
        }
        JSONObject merchant = store.users.get(product.optString("merchant"));
        JSONObject fee = null;
        for (JSONObject candidate : Json.objects(merchant == null ? null : merchant.optJSONArray("shipping_fees"))) {
            if (candidate.optString("_id").equals(seedOrder.optString("fee_id"))) {
                fee = candidate;
            }
        }
        if (fee == null) {
            return;
        }
        Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
        JSONObject address = seedOrder.optJSONObject("address");
        for (String key : Json.keys(address)) {
            fields.put(key, address.optString(key));
        }
        int total = product.optJSONObject("price").optInt("cents") + (fee.optJSONObject("fee") == null ? 0 : fee.optJSONObject("fee").optInt("cents"));
        JSONObject saved = place(store, customer, product, inventory, 1, fee, "cod", total, fields);
        long time = seedOrder.optLong("time", saved.optLong("time"));
        Json.put(saved, "time", time);
        Json.put(saved, "created_at", Json.o("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000L))));
        Json.put(saved, "order_status_key", seedOrder.optString("status", "delivered"));
        JSONArray more = seedOrder.optJSONArray("more_inventory_ids");
        for (int i = 0; more != null && i < more.length(); i++) {
            JSONObject other = store.productOfInventory(more.optInt(i));
            for (JSONObject candidate : Json.objects(other == null ? null : other.optJSONArray("inventories"))) {
                if (candidate.optInt("id") == more.optInt(i)) {
                    saved.optJSONArray("products").put(line(store, customer, other, candidate, 1));
                    Json.put(saved, "total_cents", saved.optInt("total_cents") + other.optJSONObject("price").optInt("cents"));
                    Json.put(candidate, "quantity", candidate.optInt("quantity") - 1);
                }
            }
        }
    }
}
