package service;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The replacement booking service's bookings (IbharMemberList, the booking POST AddBooking, GetLink
 * and the ticket and receipt pages it links to, on the address the request came to) and the payment
 * page, a stand-in for the billing service that always answers unpaid (Payment, BookingDoneError).
 */
public final class BookingApi {

    private BookingApi() {
    }

    /** The passengers of a card: its holder, then the members of the user who holds it. */
    public static Object IbharMemberList(Map<String, String> fields) {
        List<Map<String, Object>> passengers = new ArrayList<>();
        Map<String, Object> card = Store.find("cards", "CardNumber", fields.get("CardNumber"));
        if (card == null) {
            return passengers;
        }
        passengers.add(passenger(card.get("IDCardNo"), card.get("Name"), card.get("BirthDate"),
                card.get("NationalityID"), card.get("IDCardType"), card.get("Gender")));
        String holder = String.valueOf(card.get("UserName"));
        if (!holder.isEmpty()) {
            for (Map<String, Object> member : Store.where("members", "UserName", holder)) {
                passengers.add(passenger(member.get("IDCardNo"), member.get("MemberName"), member.get("BirthDate"),
                        member.get("NationalityID"), member.get("IDCardType"), member.get("Gender")));
            }
        }
        return passengers;
    }

    private static Map<String, Object> passenger(Object idCardNo, Object name, Object birthDate,
                                                 Object nationalityId, Object idCardType, Object gender) {
        Map<String, Object> passenger = new LinkedHashMap<>();
        passenger.put("IDCardNo", idCardNo);
        passenger.put("PassengerName", name);
        passenger.put("BirthDate", birthDate);
        passenger.put("NationalityID", nationalityId);
        passenger.put("IDCardType", idCardType);
        passenger.put("Gender", gender);
        return passenger;
    }

    /**
     * Records a booking as PaymentActivity sends it (ContactDetails' four JSON parts): the trips
     * must still have the seats (adults and children) and, for a vehicle, the vehicle places; they
     * are held, and the booking waits for its payment, with the outbound surcharge it was charged.
     * Answers the payment page's link.
     */
    public static synchronized Object AddBooking(Map<String, String> fields) {
        Map<String, Object> details = object(fields.get("jsonObjectBD"));
        Map<String, Object> vehicle = object(fields.get("jsonObjectBH"));
        Map<String, Object> contact = object(fields.get("jsonObjectBT"));
        List<Object> passengers = list(fields.get("jsonObjectBK"));

        int seats = number(details.get("Adults")) + number(details.get("Children"));
        boolean withVehicle = number(vehicle.get("VehicleTypeID")) > 0;
        String vehicleTrip = String.valueOf(vehicle.get("TravellingTrip"));
        Map<String, Object> origin = Store.find("trips", "TripID", details.get("OriginTripCodeManual"));
        Map<String, Object> back = "Return".equals(details.get("TripType"))
                ? Store.find("trips", "TripID", details.get("ReturnTripCodeManual")) : null;
        if (origin == null || ("Return".equals(details.get("TripType")) && back == null)) {
            return BookingService.status(0, "This trip can no longer be booked");
        }
        int originVehicles = withVehicle && !vehicleTrip.equals("Return") ? 1 : 0;
        int backVehicles = withVehicle && !vehicleTrip.equals("Origin") ? 1 : 0;
        if (!hasRoom(origin, "Seats", seats) || (back != null && !hasRoom(back, "Seats", seats))) {
            return BookingService.status(0, "Not enough seats left on this trip");
        }
        if (!hasRoom(origin, "Vehicles", originVehicles) || (back != null && !hasRoom(back, "Vehicles", backVehicles))) {
            return BookingService.status(0, "No place left for a vehicle on this trip");
        }
        hold(origin, back, seats, originVehicles, backVehicles);

        List<Map<String, Object>> names = new ArrayList<>();
        for (Object item : passengers) {
            Map<?, ?> passenger = (Map<?, ?>) item;
            Map<String, Object> name = new LinkedHashMap<>();
            name.put("Name", passenger.get("PassengerName"));
            name.put("IDCardType", passenger.get("IDCardType"));
            name.put("IDCardNo", passenger.get("IDCard"));
            names.add(name);
        }
        // bookings are never removed, so their count numbers them
        Map<String, Object> booking = new LinkedHashMap<>();
        booking.put("BookingNo", "BK" + (1001 + Store.table("bookings").size()));
        booking.put("ReceiptNo", "");
        booking.put("UserName", fields.get("UserName"));
        booking.put("Status", "Pending");
        booking.put("TripID", origin.get("TripID"));
        booking.put("ReturnTripID", back == null ? "" : back.get("TripID"));
        booking.put("TripDate", details.get("OriginTripDate"));
        booking.put("ReturnTripDate", back == null ? "" : details.get("ReturnTripDate"));
        booking.put("FromCity", city(fields.get("fromCityBus"), origin.get("FromCityID")));
        booking.put("ToCity", city(fields.get("toCityBus"), origin.get("ToCityID")));
        booking.put("TripType", details.get("TripType"));
        Map<String, Object> serviceClass = Store.find("classes", "id", details.get("ServiceClassID"));
        booking.put("ServiceClassName", serviceClass == null ? "" : serviceClass.get("name"));
        booking.put("Adults", details.get("Adults"));
        booking.put("Children", details.get("Children"));
        booking.put("Infants", details.get("Infants"));
        booking.put("SurchargeID", details.get("SurchargeID"));
        booking.put("OriginSurchargeAmount", details.get("OriginSurchargeAmount"));
        booking.put("Amount", String.format(Locale.ENGLISH, "%.3f", Double.parseDouble(String.valueOf(details.get("Amount")))));
        booking.put("VehicleNumber", vehicle.get("VehicleNumber"));
        booking.put("Vehicles", originVehicles);
        booking.put("ReturnVehicles", backVehicles);
        booking.put("Name", contact.get("Name"));
        booking.put("GSM", contact.get("GSM"));
        booking.put("Email", contact.get("EmailAddress"));
        booking.put("Passengers", names);
        Store.table("bookings").add(booking);

        Map<String, Object> answer = BookingService.status(1, "Booking recorded, waiting for its payment");
        answer.put("Link", fields.get("Site") + "Payment?BookingNo=" + booking.get("BookingNo"));
        return answer;
    }

    /** A bus booking names its cities; a ferry booking's come from its trip. */
    private static Object city(String busCity, Object cityId) {
        Map<String, Object> city = Store.find("cities", "ID", cityId);
        return busCity != null && !busCity.isEmpty() ? busCity : city == null ? "" : city.get("Name");
    }

    /** A negative count means the trip has no limit. */
    private static boolean hasRoom(Map<String, Object> trip, String field, int wanted) {
        int left = number(trip.get(field));
        return left < 0 || left >= wanted;
    }

    /**
     * Holds the seats on both legs (back null on a one-way trip) and each leg's vehicle places;
     * negative counts give them back.
     */
    private static void hold(Map<String, Object> origin, Map<String, Object> back, int seats, int originVehicles, int backVehicles) {
        hold(origin, "Seats", seats);
        hold(origin, "Vehicles", originVehicles);
        if (back != null) {
            hold(back, "Seats", seats);
            hold(back, "Vehicles", backVehicles);
        }
    }

    private static void hold(Map<String, Object> trip, String field, int taken) {
        int left = number(trip.get(field));
        if (left >= 0) {
            trip.put(field, String.valueOf(left - taken));
        }
    }

    /**
     * The billing stand-in: payment is not rebuilt, so the page always answers unpaid and sends the
     * WebView on to the failure URL that WebViewPayment checks for.
     */
    public static Object Payment(Map<String, String> fields) {
        return URI.create("BookingDoneError?BookingNo=" + fields.get("BookingNo"));
    }

    /** A pending booking's payment failed: it is not paid, and its seats and vehicle places go back to its trips. */
    public static synchronized Object BookingDoneError(Map<String, String> fields) {
        Map<String, Object> booking = Store.find("bookings", "BookingNo", fields.get("BookingNo"));
        if (booking != null && "Pending".equals(booking.get("Status"))) {
            booking.put("Status", "Not paid");
            hold(Store.find("trips", "TripID", booking.get("TripID")), Store.find("trips", "TripID", booking.get("ReturnTripID")),
                    -number(booking.get("Adults")) - number(booking.get("Children")),
                    -number(booking.get("Vehicles")), -number(booking.get("ReturnVehicles")));
        }
        return page("Payment", "<p>The payment for booking " + html(fields.get("BookingNo"))
                + " was not completed.</p>");
    }

    /** The link to a recorded booking's ticket (Type "Booking", Code its number) or receipt (Type "Receipt"). */
    public static Object GetLink(Map<String, String> fields) {
        boolean ticket = "Booking".equals(fields.get("Type"));
        Map<String, Object> booking = Store.find("bookings", ticket ? "BookingNo" : "ReceiptNo", fields.get("Code"));
        if (booking == null || String.valueOf(fields.get("Code")).isEmpty()) {
            return BookingService.status(0, "No such booking");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Link", fields.get("Site") + (ticket ? "Ticket" : "Receipt") + "?Code=" + fields.get("Code"));
        return answer;
    }

    /** A booking's ticket, written from the booking. */
    public static Object Ticket(Map<String, String> fields) {
        Map<String, Object> booking = Store.find("bookings", "BookingNo", fields.get("Code"));
        if (booking == null) {
            return page("Ticket", "<p>No such booking.</p>");
        }
        StringBuilder body = new StringBuilder(rows(booking, "BookingNo", "Status", "FromCity", "ToCity", "TripDate",
                "ReturnTripDate", "VehicleNumber", "Amount"));
        body.append("<h2>Passengers</h2><ul>");
        for (Object passenger : (List<?>) booking.get("Passengers")) {
            Map<?, ?> p = (Map<?, ?>) passenger;
            body.append("<li>").append(html(p.get("Name"))).append(" (").append(html(p.get("IDCardType")))
                    .append(" ").append(html(p.get("IDCardNo"))).append(")</li>");
        }
        return page("Ticket", body.append("</ul>").toString());
    }

    /** A booking's receipt, written from the booking. */
    public static Object Receipt(Map<String, String> fields) {
        Map<String, Object> booking = Store.find("bookings", "ReceiptNo", fields.get("Code"));
        if (booking == null || String.valueOf(fields.get("Code")).isEmpty()) {
            return page("Receipt", "<p>No such receipt.</p>");
        }
        return page("Receipt", rows(booking, "ReceiptNo", "BookingNo", "Status", "Name", "GSM", "Email", "Amount"));
    }

    private static String rows(Map<String, Object> booking, String... names) {
        StringBuilder table = new StringBuilder("<table>");
        for (String name : names) {
            table.append("<tr><th>").append(name).append("</th><td>").append(html(booking.get(name))).append("</td></tr>");
        }
        return table.append("</table>").toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String html(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int number(Object value) {
        try {
            return (int) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // The JSON text the app sends

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String json) {
        return json == null ? new LinkedHashMap<>() : (Map<String, Object>) Json.read(json);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(String json) {
        return json == null ? new ArrayList<>() : (List<Object>) Json.read(json);
    }
}
