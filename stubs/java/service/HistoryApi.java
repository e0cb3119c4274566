package service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The replacement booking service's booking history and the card (BookingHistory, GetIbharData, UpdateIbharDetail).
 * Bookings are read from the table bookings, cards kept in cards and on their holders in users.
 */
public final class HistoryApi {

    private HistoryApi() {
    }

    /**
     * The user's bookings split by trip date: trips from today on in BookingHistory, filtered by Type and
     * Value (the app's upcoming segment reads that array), earlier ones in UpcomingBooking, filtered by Type2
     * and Value2 (read by its history segment).
     */
    public static Object BookingHistory(Map<String, String> fields) {
        String today = LocalDate.now().toString();
        List<Map<String, Object>> upcoming = new ArrayList<>();
        List<Map<String, Object>> past = new ArrayList<>();
        for (Map<String, Object> booking : Store.where("bookings", "UserName", fields.get("UserName"))) {
            if (String.valueOf(booking.get("TripDate")).compareTo(today) >= 0) {
                if (matches(booking, fields.get("Type"), fields.get("Value"))) {
                    upcoming.add(row(booking));
                }
            } else if (matches(booking, fields.get("Type2"), fields.get("Value2"))) {
                past.add(row(booking));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("BookingHistory", upcoming);
        answer.put("UpcomingBooking", past);
        return answer;
    }

    /** Whether the booking has the value in the option's field; an empty value matches every booking. */
    @SuppressWarnings("unchecked")
    private static boolean matches(Map<String, Object> booking, String type, String value) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        value = value.trim();
        switch (String.valueOf(type)) {
            case "BookingCode":
                return value.equalsIgnoreCase(String.valueOf(booking.get("BookingNo")));
            case "GSM":
                return value.equals(String.valueOf(booking.get("GSM")));
            case "IDCard":
            case "PassengerName":
                for (Map<String, Object> passenger : (List<Map<String, Object>>) booking.get("Passengers")) {
                    if (type.equals("IDCard") ? value.equalsIgnoreCase(String.valueOf(passenger.get("IDCardNo")))
                            : String.valueOf(passenger.get("Name")).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /** A booking as a history row. */
    private static Map<String, Object> row(Map<String, Object> booking) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("BookingCode", booking.get("BookingNo"));
        row.put("BookingDate", booking.get("TripDate"));
        row.put("TripType", booking.get("TripType"));
        row.put("ServiceClassName", booking.get("ServiceClassName"));
        row.put("Adults", booking.get("Adults"));
        row.put("Children", booking.get("Children"));
        row.put("Infants", booking.get("Infants"));
        row.put("NetAmount", String.valueOf(booking.get("Amount")));
        return row;
    }

    /** The card CardNumber in a one-element array when the user UserName holds it, else an empty array. */
    public static Object GetIbharData(Map<String, String> fields) {
        List<Map<String, Object>> answer = new ArrayList<>();
        Map<String, Object> card = Store.find("cards", "CardNumber", fields.get("CardNumber"));
        if (card != null && String.valueOf(card.get("UserName")).equals(fields.get("UserName"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("CardNumber", card.get("CardNumber"));
            for (String field : new String[]{"IDCardType", "IDCardNo", "IDCardExpiryDate"}) {
                String value = String.valueOf(card.get(field));
                if (!value.isEmpty() && !value.equals("null")) {
                    // the app reads the expiry date as "MMM dd yyyy"
                    item.put(field, field.equals("IDCardExpiryDate") ? LocalDate.parse(value)
                            .format(DateTimeFormatter.ofPattern("MMM dd yyyy", Locale.ENGLISH)) : value);
                }
            }
            answer.add(item);
        }
        return answer;
    }

    /**
     * Stores the ID card sent on the user's card and on the user. A user without a card gets a new card,
     * numbered one past the largest card number; a card holder must send their own card number.
     */
    public static Object UpdateIbharDetail(Map<String, String> fields) {
        Map<String, Object> user = Store.find("users", "UserName", fields.get("UserName"));
        if (user == null) {
            return BookingService.status(0, "Unknown user.");
        }
        Object held = user.get("CardNumber");
        Map<String, Object> card;
        if (held == null || held.toString().isEmpty()) {
            long number = 1000000000L;
            for (Map<String, Object> other : Store.table("cards")) {
                number = Math.max(number, Long.parseLong(String.valueOf(other.get("CardNumber"))));
            }
            card = new LinkedHashMap<>();
            card.put("CardNumber", String.valueOf(number + 1));
            card.put("UserName", user.get("UserName"));
            card.put("Name", user.get("Name"));
            card.put("Gender", user.get("Gender"));
            card.put("BirthDate", user.get("BirthDate"));
            card.put("NationalityID", user.get("NationalityID"));
            card.put("EmailAddress", user.get("UserName"));
            card.put("MobileNo", user.get("MobileNo"));
            Store.table("cards").add(card);
            user.put("CardNumber", card.get("CardNumber"));
        } else {
            card = Store.find("cards", "CardNumber", fields.get("CardNumber"));
            if (card == null || !held.toString().equals(card.get("CardNumber"))) {
                return BookingService.status(0, "This card number is not yours.");
            }
        }
        for (String field : new String[]{"IDCardType", "IDCardNo", "IDCardExpiryDate"}) {
            card.put(field, fields.get(field));
            user.put(field, fields.get(field));
        }
        Map<String, Object> answer = BookingService.status(1, "Card details saved.");
        answer.put("CardNumber", card.get("CardNumber"));
        return answer;
    }
}
