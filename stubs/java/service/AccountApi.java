package service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The replacement booking service's sign-in, registration, version and card search (CheckVersion, Login, Register, IbharSearch).
 * Users are kept in the table users, card holders in cards, the current app version per device type in versions.
 */
public final class AccountApi {

    private AccountApi() {
    }

    /** Status true when VersionNumber is the current version for the DeviceType. */
    public static Object CheckVersion(Map<String, String> fields) {
        Map<String, Object> version = Store.find("versions", "DeviceType", fields.get("DeviceType"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (version != null && version.get("VersionNumber").equals(fields.get("VersionNumber"))) {
            answer.put("Status", true);
        } else {
            answer.put("Status", false);
            answer.put("Message", "This version of the app is out of date. Please install the latest version.");
            answer.put("MessageArabic", "هذا الإصدار من التطبيق قديم. يرجى تثبيت أحدث إصدار.");
        }
        return answer;
    }

    /** Status 1 with the user's details when Password is the user's, else Status 0. */
    public static Object Login(Map<String, String> fields) {
        Map<String, Object> user = Store.find("users", "UserName", fields.get("UserName"));
        if (user == null || !String.valueOf(user.get("Password")).equals(fields.get("Password"))) {
            return BookingService.status(0, "Wrong e-mail address or password.");
        }
        return signedIn(user, "Signed in successfully.");
    }

    /** RegStatus "Ibhar" registers against the card CardNumber2 and links it to the user; "None" without a card. */
    public static Object Register(Map<String, String> fields) {
        String userName = fields.get("UserName");
        if (Store.find("users", "UserName", userName) != null) {
            return BookingService.status(0, "This e-mail address is already registered.");
        }
        Map<String, Object> card = null;
        if ("Ibhar".equals(fields.get("RegStatus"))) {
            card = card(fields.get("CardNumber2"), fields);
            if (card == null) {
                return BookingService.status(0, "No free Ibhar card matches these details.");
            }
        }
        Map<String, Object> user = new LinkedHashMap<>();
        for (String field : new String[]{"UserName", "Password", "Name", "Gender", "BirthDate", "NationalityID",
                "MobileNo", "IDCardType", "IDCardNo", "IDCardExpiryDate"}) {
            user.put(field, fields.get(field));
        }
        user.put("CardNumber", card == null ? "" : card.get("CardNumber"));
        Store.table("users").add(user);
        if (card != null) {
            card.put("UserName", userName);
        }
        return signedIn(user, "Registered successfully.");
    }

    /** The holder of the card CardNumber with the ID card sent, in the forms RegisterActivity reads. */
    public static Object IbharSearch(Map<String, String> fields) {
        Map<String, Object> card = card(fields.get("CardNumber"), fields);
        if (card == null) {
            return BookingService.status(0, "No free Ibhar card matches these details.");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Status", 1);
        answer.put("Name", card.get("Name"));
        answer.put("Gender", card.get("Gender"));
        answer.put("BirthDate", LocalDate.parse(String.valueOf(card.get("BirthDate")))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        answer.put("Nationality", nationality(card.get("NationalityID")));
        answer.put("UserName", card.get("EmailAddress"));
        answer.put("MobileNo", card.get("MobileNo"));
        return answer;
    }

    /** The card with that number and the ID card sent, while no user holds it; else null. */
    private static Map<String, Object> card(String cardNumber, Map<String, String> fields) {
        Map<String, Object> card = Store.find("cards", "CardNumber", cardNumber);
        if (card == null || !String.valueOf(card.get("UserName")).isEmpty()) {
            return null;
        }
        for (String field : new String[]{"IDCardNo", "IDCardExpiryDate", "IDCardType"}) {
            if (!String.valueOf(card.get(field)).equals(fields.get(field))) {
                return null;
            }
        }
        return card;
    }

    /** The nationality's name, as GetDropdowns lists it, or null. */
    static Object nationality(Object id) {
        Map<String, Object> nationality = Store.find("nationalities", "ID", id);
        return nationality == null ? null : nationality.get("Nationality1");
    }

    private static Map<String, Object> signedIn(Map<String, Object> user, String msg) {
        Map<String, Object> answer = BookingService.status(1, msg);
        answer.put("UserName", user.get("UserName"));
        answer.put("Name", user.get("Name"));
        answer.put("GSM", user.get("MobileNo"));
        answer.put("Email", user.get("UserName"));
        answer.put("CardNumber", cardNumber(user));
        return answer;
    }

    /** The card number the user holds; null when none. */
    static Object cardNumber(Map<String, Object> user) {
        Object card = user == null ? null : user.get("CardNumber");
        return card == null || card.toString().isEmpty() ? null : card;
    }
}
