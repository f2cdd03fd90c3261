// Stand-in for the app's own backend: the state and the answer to each ApiService call (see BackendServer).
package com.dortazo.backend;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The state and the calls of the backend stand-in (see BackendServer). Field names are those of the
 * app's models; statusCode 100 is OK, 200 an error.
 */
class Backend {

    static final Object UNAUTHORIZED = new Object();
    static final Object UNKNOWN = new Object();

    private static final int OK = 100;
    private static final int ERROR = 200;
    private static final int PAGE_SIZE = 20;
    private static final int NOTIFY_REQUEST = 1, NOTIFY_APPROVED = 2, NOTIFY_SEARCH_MATCH = 9;

    private static final Gson gson = new Gson();

    static class User {
        long id;
        String email;
        long number;
        int age;
        int dialCode;
        String image;
        String name;
        String job;
        int type;
        int gender = -1;
        String birthdate;
        boolean isPro;
        transient String token;
        transient String userCode;
        transient String pushToken;
    }

    static class Block {
        long id;
        long userId;
        long blockedUserId;
        long number;
        int dialCode;
        String imageUrl;
    }

    static class DialNumber {
        int dialCode, CountryDialCode;
        long number, Number;
    }

    private static class ContactList {
        List<ContactEntry> AddedContacts = new ArrayList<>(), UpdatedContacts = new ArrayList<>();
    }

    private static class ContactEntry {
        List<DialNumber> ContactNumbers = new ArrayList<>();
    }

    private static class PushRegistration {
        String token;
    }

    private static class Request {
        long id, fromUserId, toUserId, date;
        int type, status;
    }

    private static class Message {
        long id, localId, fromUserId, toUserId, date;
        int status;
        String message;
    }

    private static class Notification {
        long userId, date;
        int type;
    }

    private static class Feedback {
        long userId;
        String email, version, message;
    }

    private final String url;
    private long nextId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Long> phoneLogins = new HashMap<>();
    private final Map<Long, Set<String>> contacts = new HashMap<>();
    private final Map<Long, Set<Long>> friends = new HashMap<>();
    private final Map<String, Set<Long>> watchers = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<Block> blocks = new ArrayList<>();
    private final Map<Long, Message> messages = new HashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Map<String, Object>> facebookAccounts = new HashMap<>();

    Backend(String url) {
        this.url = url;
    }

    synchronized byte[] image(String name) {
        return images.get(name);
    }

    synchronized String pushToken(String token) {
        User user = tokens.get(token);
        return user == null ? null : user.pushToken;
    }

    synchronized int unacknowledged(String token, int type) {
        User user = tokens.get(token);
        int count = 0;
        for (Notification n : notifications) {
            if (user != null && n.userId == user.id && n.type == type)
                count++;
        }
        return count;
    }

    /**
     * A Facebook account that the social-login token stands for; its photo is served with the others.
     */
    synchronized void addFacebookAccount(String accessToken, Map<String, Object> fields, byte[] picture) {
        Map<String, Object> account = new HashMap<>(fields);
        String name = "fb" + nextId++;
        images.put(name, picture);
        account.put("picture", map("data", map("url", url + "images/" + name, "is_silhouette", false)));
        facebookAccounts.put(accessToken, account);
    }

    /**
     * Facebook's Graph "me": the asked fields of the token's account, null for an unknown token.
     */
    synchronized Map<String, Object> graphMe(BackendServer.Input in) {
        // An unknown token yields null here, where Graph answers with an OAuth error. Fields are
        // matched by exact name only, so an expanded field such as picture.type(large) is dropped.
        // id comes back only when it is asked for, whereas Graph always includes it.
        Map<String, Object> account = facebookAccounts.get(in.text("access_token"));
        if (account == null)
            return null;
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String field : in.text("fields").split(",")) {
            if (account.containsKey(field.trim()))
                answer.put(field.trim(), account.get(field.trim()));
        }
        return answer;
    }

    /**
     * Graph's user search ("search", q): the accounts whose name holds q, null for an unknown token.
     */
    synchronized Map<String, Object> graphSearch(BackendServer.Input in) {
        // Unlike Graph, the search ignores limit and paging parameters and returns every match at
        // once, with no paging cursors.
        if (!facebookAccounts.containsKey(in.text("access_token")))
            return null;
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> account : facebookAccounts.values()) {
            if (String.valueOf(account.get("name")).toLowerCase(Locale.ROOT).contains(in.text("q").toLowerCase(Locale.ROOT)))
                found.add(map("id", account.get("id"), "name", account.get("name")));
        }
        return map("data", found);
    }

    /**
     * Graph's "{id}/picture" without redirect: the picture of the account with that id, null if none.
     */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> graphPicture(BackendServer.Input in, String id) {
        // Size parameters such as type, width and height are ignored: the one stored picture is
        // returned whatever size Graph would have been asked for.
        if (!facebookAccounts.containsKey(in.text("access_token")))
            return null;
        for (Map<String, Object> account : facebookAccounts.values()) {
            if (id.equals(account.get("id")))
                return (Map<String, Object>) account.get("picture");
        }
        return null;
    }

    synchronized int messagesTo(long userId) {
        int count = 0;
        for (Message message : messages.values()) {
            if (message.toUserId == userId)
                count++;
        }
        return count;
    }

    synchronized String feedback() {
        return gson.toJson(feedback);
    }

    synchronized Object answer(String call, BackendServer.Input in) {
        if (call.equals("getAccountKitInfo") || call.equals("createProfile")) {
            String accessToken = in.header("AccessToken");
            if (accessToken == null || accessToken.isEmpty())
                return UNAUTHORIZED;
            return call.equals("createProfile") ? createProfile(accessToken, in) : accountInfo(accessToken);
        }
        User me = tokens.get(in.header("auth"));
        if (me == null)
            return UNAUTHORIZED;
        int dialCode = (int) in.number("dialCode");
        long number = in.number("number");
        switch (call) {
            case "updateUser":
                edit(me, in);
                return ok("user", me, "accessToken", me.token);
            case "getUser":
                return getUser(me, in.number("userId"), dialCode, number);
            case "getMutualContacts":
                return mutualContacts(me, users.get(in.number("userId")));
            case "deleteUser":
                deleteUser(me);
                return ok();
            case "lookupContact":
                return lookup(me, (int) in.number("countryCode"), in.number("nationalNumber"));
            case "searchUsers":
            case "searchAllUsers":
                return search(me, call.equals("searchUsers") ? in.text("query") : in.text("email"), call.equals("searchAllUsers"), (int) in.number("page"));
            case "uploadMultiContacts":
                return uploadContacts(me, gson.fromJson(in.body, DialNumber[].class));
            case "sendContacts":
                ContactList sent = gson.fromJson(in.body, ContactList.class);
                for (List<ContactEntry> list : Arrays.asList(sent.AddedContacts, sent.UpdatedContacts))
                    for (ContactEntry contact : list)
                        for (DialNumber entry : contact.ContactNumbers)
                            contactsOf(me.id).add(key(entry.CountryDialCode, entry.Number));
                return ok();
            case "getPossibleNumbers":
                return possibleNumbers(me, byNumber((int) in.number("countryCode"), in.number("nationalNumber")));
            case "addSearchNotification":
                watchers.computeIfAbsent(key(dialCode, number), k -> new HashSet<>()).add(me.id);
                return ok();
            case "removeSearchNotification":
                watchers.getOrDefault(key(dialCode, number), new HashSet<>()).remove(me.id);
                return ok();
            case "getFriends":
                return friendList(me);
            case "getRequests":
                return requestList(me, (int) in.number("type"), (int) in.number("page"));
            case "sendRequest":
                return sendRequest(me, (int) in.number("type"), users.get(in.number("userId")));
            case "updateRequest":
                return updateRequest(me, in.number("requestId"), (int) in.number("action"));
            case "deleteRequest":
                long requestId = in.number("requestId");
                requests.removeIf(request -> request.id == requestId && (request.fromUserId == me.id || request.toUserId == me.id));
                return ok();
            case "sendChatMessage":
                return sendMessage(me, in.number("localId"), users.get(in.number("toUserId")), in.text("message"));
            case "updateMessageStatus":
                Message message = messages.get(in.number("messageId"));
                if (message == null || (message.toUserId != me.id && message.fromUserId != me.id))
                    return status(ERROR);
                message.status = (int) in.number("status");
                return ok();
            case "sendTypingStatus":
                return status(users.containsKey(in.number("toUserId")) ? OK : ERROR);
            case "updateNotifications":
                int type = (int) in.number("type");
                notifications.removeIf(n -> n.userId == me.id && n.type == type);
                return ok();
            case "getBlockedUsers":
                return map("blockList", blocksOf(me));
            case "blockUser":
            case "blockUserByNumber":
                return block(me, in.number("userId"), dialCode, number);
            case "unblockUser":
            case "unblockNumber":
                long userId = in.number("userId");
                blocks.removeIf(b -> b.userId == me.id && ((userId > 0 && userId != me.id && b.blockedUserId == userId)
                        || (number > 0 && b.dialCode == dialCode && b.number == number)));
                return ok();
            case "verifySubscription":
            case "sendSubscription":
                if (!BackendServer.validPurchaseTokens.contains(in.text("purchaseToken")))
                    return status(ERROR);
                me.isPro = true;
                return ok();
            case "checkAuthentication":
                me.pushToken = gson.fromJson(in.body, PushRegistration.class).token;
                return ok("user", me, "blockList", blocksOf(me), "verificationRequired", false);
            case "sendFeedback":
                return sendFeedback(me, in.text("email"), in.text("version"), in.text("message"));
            default:
                return UNKNOWN;
        }
    }

    private Object accountInfo(String accessToken) {
        Long id = phoneLogins.get(accessToken);
        User user = id == null ? null : users.get(id);
        return user == null ? status(ERROR) : ok("user", user);
    }

    /**
     * The phone-login token stands for the verified number the caller sends.
     */
    private Object createProfile(String accessToken, BackendServer.Input in) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String country = in.text("countryCode").trim();
        Phonenumber.PhoneNumber phone;
        try {
            String region = country.matches("\\+?\\d{1,3}") ? util.getRegionCodeForCountryCode(Integer.parseInt(country.replace("+", ""))) : country.toUpperCase(Locale.ROOT);
            phone = util.parse(in.text("number"), region);
        } catch (NumberParseException e) {
            return status(ERROR);
        }
        User user = byNumber(phone.getCountryCode(), phone.getNationalNumber());
        if (user == null) {
            user = new User();
            user.id = nextId++;
            user.dialCode = phone.getCountryCode();
            user.number = phone.getNationalNumber();
            user.userCode = UUID.randomUUID().toString();
            users.put(user.id, user);
            Set<Long> watching = watchers.remove(key(user.dialCode, user.number));
            if (watching != null) {
                for (long watcher : watching)
                    notify(watcher, NOTIFY_SEARCH_MATCH);
            }
        }
        edit(user, in);
        tokens.remove(user.token);
        user.token = UUID.randomUUID().toString();
        tokens.put(user.token, user);
        phoneLogins.put(accessToken, user.id);
        return ok("token", user.token, "userCode", user.userCode, "user", user, "blockList", blocksOf(user));
    }

    private void edit(User user, BackendServer.Input in) {
        if (!in.text("name").isEmpty())
            user.name = in.text("name");
        if (!in.text("job").isEmpty())
            user.job = in.text("job");
        if (!in.text("email").isEmpty())
            user.email = in.text("email");
        if (!in.text("birthdate").isEmpty())
            user.birthdate = in.text("birthdate");
        if (!in.text("gender").isEmpty())
            user.gender = (int) in.number("gender");
        if (in.text("imageRemoved").equals("true"))
            user.image = null;
        byte[] image = in.part("image");
        if (image != null && image.length > 0) {
            String name = "u" + user.id + "-" + nextId++;
            images.put(name, image);
            user.image = url + "images/" + name;
        }
    }

    private Object getUser(User me, long userId, int dialCode, long number) {
        User user = userId > 0 ? users.get(userId) : byNumber(dialCode, number);
        if (user == null)
            return status(ERROR);
        Request pending = pendingRequest(me, user);
        return ok("requestId", pending == null ? 0 : pending.id, "user", view(me, user));
    }

    private Object mutualContacts(User me, User other) {
        if (other == null)
            return status(ERROR);
        List<Object> mutual = new ArrayList<>();
        for (String key : contactsOf(me.id)) {
            if (contactsOf(other.id).contains(key)) {
                String[] parts = key.split(":");
                User user = byNumber(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
                mutual.add(map("userId", user == null ? 0 : user.id, "number", Long.parseLong(parts[1]),
                        "dialCode", Integer.parseInt(parts[0]), "imageUrl", user == null ? null : user.image));
            }
        }
        return ok("mutualContacts", mutual, "count", mutual.size());
    }

    private void deleteUser(User me) {
        users.remove(me.id);
        tokens.remove(me.token);
        phoneLogins.values().removeIf(id -> id == me.id);
        contacts.remove(me.id);
        friends.remove(me.id);
        for (Set<Long> set : friends.values())
            set.remove(me.id);
        for (Set<Long> set : watchers.values())
            set.remove(me.id);
        requests.removeIf(request -> request.fromUserId == me.id || request.toUserId == me.id);
        blocks.removeIf(b -> b.userId == me.id);
        notifications.removeIf(n -> n.userId == me.id);
    }

    private Object lookup(User me, int dialCode, long number) {
        User user = byNumber(dialCode, number);
        Map<String, Object> answer = user == null ? map("error", "No match") : match(user);
        answer.put("searchNotification", watchers.getOrDefault(key(dialCode, number), Collections.emptySet()).contains(me.id));
        return answer;
    }

    private Object search(User me, String text, boolean byEmail, int page) {
        String query = text.toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (User user : users.values()) {
            String value = byEmail ? user.email : user.name;
            if (user != me && value != null && value.toLowerCase(Locale.ROOT).contains(query))
                found.add(view(me, user));
        }
        return ok("users", page(found, page));
    }

    private Object uploadContacts(User me, DialNumber[] numbers) {
        List<Object> matches = new ArrayList<>();
        for (DialNumber number : numbers) {
            contactsOf(me.id).add(key(number.dialCode, number.number));
            User user = byNumber(number.dialCode, number.number);
            if (user != null)
                matches.add(match(user));
        }
        return map("matches", matches);
    }

    /**
     * Other registered users with the same name as the one at the number; for a caller who is not Pro, their count
     * alone.
     */
    private Object possibleNumbers(User me, User owner) {
        List<Object> found = new ArrayList<>();
        for (User user : users.values()) {
            if (owner != null && user != owner && owner.name != null && owner.name.equalsIgnoreCase(user.name))
                found.add(map("name", user.name, "imageUrl", user.image, "userId", user.id, "number", user.number, "dialCode", user.dialCode));
        }
        return ok("possibleNumbers", me.isPro ? found : new ArrayList<>(), "count", found.size());
    }

    private Object friendList(User me) {
        List<Object> list = new ArrayList<>();
        for (long id : friendsOf(me.id)) {
            User user = users.get(id);
            list.add(map("userId", user.id, "number", user.number, "dialCode", user.dialCode, "imageUrl", user.image));
        }
        return map("friends", list);
    }

    /**
     * type 0: received, type 1: sent; newest first.
     */
    private Object requestList(User me, int type, int page) {
        List<Object> list = new ArrayList<>();
        for (int i = requests.size() - 1; i >= 0; i--) {
            Request request = requests.get(i);
            User other = users.get(type == 0 ? (request.toUserId == me.id ? request.fromUserId : 0) : (request.fromUserId == me.id ? request.toUserId : 0));
            if (other != null)
                list.add(map("id", request.id, "userId", other.id, "type", request.type, "date", request.date, "status", request.status,
                        "userName", other.name, "userImage", other.image));
        }
        return ok("requests", page(list, page));
    }

    private Object sendRequest(User me, int type, User to) {
        if (to == null || to == me || friendsOf(me.id).contains(to.id) || hasBlocked(to, me))
            return status(ERROR);
        Request request = pendingRequest(me, to);
        if (request == null) {
            request = new Request();
            request.id = nextId++;
            request.fromUserId = me.id;
            request.toUserId = to.id;
            request.type = type;
            request.date = System.currentTimeMillis();
            requests.add(request);
            notify(to.id, NOTIFY_REQUEST);
        }
        return ok("requestId", request.id);
    }

    /**
     * action 1 accepts (both become friends), 2 ignores.
     */
    private Object updateRequest(User me, long requestId, int action) {
        for (Request request : requests) {
            if (request.id == requestId && request.toUserId == me.id) {
                request.status = action;
                if (action == 1) {
                    friendsOf(me.id).add(request.fromUserId);
                    friendsOf(request.fromUserId).add(me.id);
                    notify(request.fromUserId, NOTIFY_APPROVED);
                }
                return ok();
            }
        }
        return status(ERROR);
    }

    /**
     * A message sent again (same sender, receiver and local id) is the one already held.
     */
    private Object sendMessage(User me, long localId, User to, String text) {
        if (to == null || hasBlocked(to, me))
            return status(ERROR);
        for (Message held : messages.values()) {
            if (held.fromUserId == me.id && held.toUserId == to.id && held.localId == localId)
                return ok("messageId", held.id, "date", held.date);
        }
        Message message = new Message();
        message.id = nextId++;
        message.localId = localId;
        message.fromUserId = me.id;
        message.toUserId = to.id;
        message.message = text;
        message.date = System.currentTimeMillis();
        message.status = 1;
        messages.put(message.id, message);
        return ok("messageId", message.id, "date", message.date);
    }

    private Object block(User me, long userId, int dialCode, long number) {
        User target = userId > 0 ? users.get(userId) : null;
        if (target == null)
            target = byNumber(dialCode, number);
        if (target != null) {
            dialCode = target.dialCode;
            number = target.number;
        }
        if (number == 0)
            return status(ERROR);
        for (Block b : blocks) {
            if (b.userId == me.id && b.dialCode == dialCode && b.number == number)
                return ok("blockedUser", b);
        }
        Block b = new Block();
        b.id = nextId++;
        b.userId = me.id;
        b.blockedUserId = target == null ? 0 : target.id;
        b.dialCode = dialCode;
        b.number = number;
        b.imageUrl = target == null ? null : target.image;
        blocks.add(b);
        return ok("blockedUser", b);
    }

    private Object sendFeedback(User me, String email, String version, String message) {
        if (message.trim().isEmpty())
            return status(ERROR);
        Feedback entry = new Feedback();
        entry.userId = me.id;
        entry.email = email;
        entry.version = version;
        entry.message = message;
        feedback.add(entry);
        return ok();
    }

    private User byNumber(int dialCode, long number) {
        for (User user : users.values()) {
            if (user.dialCode == dialCode && user.number == number)
                return user;
        }
        return null;
    }

    /**
     * A copy of the profile with type 1 when the viewer and the user are friends, else 0.
     */
    private User view(User me, User user) {
        User copy = gson.fromJson(gson.toJson(user), User.class);
        copy.type = friendsOf(me.id).contains(user.id) ? 1 : 0;
        return copy;
    }

    private Map<String, Object> match(User user) {
        return map("id", user.id, "name", user.name, "job", user.job, "number", "+" + user.dialCode + user.number,
                "email", user.email, "imageUrl", user.image, "userId", user.id, "birthdate", user.birthdate,
                "gender", user.gender, "isPro", user.isPro, "dialCode", user.dialCode, "nationalNumber", user.number, "type", 1);
    }

    private Request pendingRequest(User from, User to) {
        for (Request request : requests) {
            if (request.fromUserId == from.id && request.toUserId == to.id && request.status == 0)
                return request;
        }
        return null;
    }

    private boolean hasBlocked(User blocker, User user) {
        for (Block b : blocks) {
            if (b.userId == blocker.id && (b.blockedUserId == user.id || (b.dialCode == user.dialCode && b.number == user.number)))
                return true;
        }
        return false;
    }

    private List<Block> blocksOf(User user) {
        List<Block> list = new ArrayList<>();
        for (Block b : blocks) {
            if (b.userId == user.id)
                list.add(b);
        }
        return list;
    }

    private Set<String> contactsOf(long userId) {
        return contacts.computeIfAbsent(userId, k -> new HashSet<>());
    }

    private Set<Long> friendsOf(long userId) {
        return friends.computeIfAbsent(userId, k -> new HashSet<>());
    }

    private void notify(long userId, int type) {
        Notification notification = new Notification();
        notification.userId = userId;
        notification.type = type;
        notification.date = System.currentTimeMillis();
        notifications.add(notification);
    }

    private static String key(int dialCode, long number) {
        return dialCode + ":" + number;
    }

    private static List<Object> page(List<Object> list, int page) {
        int from = Math.min(Math.max(page - 1, 0) * PAGE_SIZE, list.size());
        return new ArrayList<>(list.subList(from, Math.min(from + PAGE_SIZE, list.size())));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, Object> status(int code) {
        return map("statusCode", code);
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> map = status(OK);
        map.putAll(map(keysAndValues));
        return map;
    }
}
