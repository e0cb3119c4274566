package service;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The replacement booking service's dropdown lists and trips (GetDropdowns, Home, CheckBoxWithIbhar, SearchFairies, CheckTripClose_Before_Hour).
 * The trips table is a weekly schedule: each trip sails on the weekdays in its Days field (1 Monday
 * to 7 Sunday), at the same time each of those days. Each price type and citizen type has a Share of
 * the trip's fares; a surcharge holds from its FirstDate to its LastDate.
 */
public final class TripApi {

    private TripApi() {
    }

    /** Every dropdown list, each in the shape its readers parse. */
    public static Object GetDropdowns(Map<String, String> fields) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("NationalityList", pick(Store.table("nationalities"), "ID", "Nationality1"));
        answer.put("IDCardList", column("idcardtypes", "IDCardType"));
        answer.put("CitizenList", column("citizens", "Citizen"));
        List<Map<String, Object>> classes = pick(Store.table("classes"), "id", "name");
        for (Map<String, Object> serviceClass : classes) {
            List<Map<String, Object>> meals = new ArrayList<>();
            for (Map<String, Object> meal : Store.table("meals")) {
                if ("".equals(meal.get("ServiceClassID")) || serviceClass.get("id").equals(meal.get("ServiceClassID"))) {
                    meals.add(meal);
                }
            }
            serviceClass.put("Mealdata", pick(meals, "MealId", "Mealname"));
        }
        answer.put("ServiceClassList", classes);
        List<Map<String, Object>> mealTypes = new ArrayList<>();
        for (Object name : column("meals", "Mealname")) {
            Map<String, Object> mealType = new LinkedHashMap<>();
            mealType.put("MealTypeName", name);
            mealTypes.add(mealType);
        }
        answer.put("MealList", mealTypes);
        answer.put("VehicleTypeList", pick(Store.table("vehicletypes"), "Id", "VehicleTypeName"));
        answer.put("BusPriceTypeList", pick(Store.where("pricetypes", "Use", "Bus"), "ID", "PriceType1"));
        answer.put("City", cities("Ferry"));
        answer.put("BusDropdown1", cities("Bus"));
        return answer;
    }

    /** The card number the user holds now; null when none. */
    public static Object Home(Map<String, String> fields) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("CardNumber", AccountApi.cardNumber(Store.find("users", "UserName", fields.get("UserName"))));
        return answer;
    }

    /** The card holders' price type (Id, PriceType) when the card is the user's; else nothing. */
    public static Object CheckBoxWithIbhar(Map<String, String> fields) {
        Map<String, Object> card = Store.find("cards", "CardNumber", fields.get("CardNumber"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (card != null && String.valueOf(card.get("UserName")).equals(fields.get("UserName"))) {
            Map<String, Object> priceType = Store.find("pricetypes", "Use", "Card");
            answer.put("Id", priceType.get("ID"));
            answer.put("PriceType", priceType.get("PriceType1"));
        }
        return answer;
    }

    /**
     * The trips of the route in the class asked, on the departing date (and back on the return
     * date for TripType Return), with the seats and vehicle places left, their fares times the
     * shares of the price type and the citizen type sent. A leg that carries the vehicle
     * (VehicleType Return, or Oneway with VehicleSubType Origin or Return) is charged the vehicle
     * type's fare. The surcharge whose dates hold the departing date goes on the outbound leg.
     */
    public static Object SearchFairies(Map<String, String> fields) {
        String vehicle = fields.get("VehicleType");
        String subType = fields.get("VehicleSubType");
        boolean vehicleOut = "Return".equals(vehicle) || "Oneway".equals(vehicle) && !"Return".equals(subType);
        boolean vehicleBack = "Return".equals(vehicle) || "Oneway".equals(vehicle) && "Return".equals(subType);
        double share = share("pricetypes", "ID", fields.get("PriceTypeId")) * share("citizens", "Citizen", fields.get("Citizen"));
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Map<String, Object>> out = trips(fields.get("FromCityId"), fields.get("ToCityId"), fields.get("DepartingDate"),
                fields.get("ServiceClassId"), vehicleOut ? fields.get("VehicleTypeId") : null, share);
        answer.put("message1", out.isEmpty() ? "No trips on " + fields.get("DepartingDate") : "");
        Map<String, Object> surcharge = surcharge(fields.get("DepartingDate"));
        answer.put("SurchargeId", surcharge == null ? "0" : surcharge.get("ID"));
        answer.put("SurchargePercent", surcharge == null ? "0" : surcharge.get("Percent"));
        answer.put("SurchargeTrip", surcharge == null ? "" : "Origin");
        answer.put("FirstTripList", table(out));
        if ("Return".equals(fields.get("TripType"))) {
            List<Map<String, Object>> back = trips(fields.get("ToCityId"), fields.get("FromCityId"), fields.get("ReturnDate"),
                    fields.get("ServiceClassId"), vehicleBack ? fields.get("VehicleTypeId") : null, share);
            answer.put("message2", back.isEmpty() ? "No return trips on " + fields.get("ReturnDate") : "");
            answer.put("SecondTripList", table(back));
        }
        return answer;
    }

    /** Status 1 while each leg sent departs more than an hour from now, else 0 with the reason. */
    public static Object CheckTripClose_Before_Hour(Map<String, String> fields) {
        String message = "";
        if (!open(fields.get("DepartureDate"), fields.get("DepartureTime"))) {
            message = "Booking for the trip at " + fields.get("DepartureTime") + " closed one hour before its departure";
        } else if ("Return".equals(fields.get("TripType")) && !open(fields.get("ReturnDate"), fields.get("ReturnTime"))) {
            message = "Booking for the return trip at " + fields.get("ReturnTime") + " closed one hour before its departure";
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Status", message.isEmpty() ? 1 : 0);
        answer.put("Message", message);
        return answer;
    }

    private static boolean open(String date, String time) {
        return LocalDateTime.now().isBefore(LocalDate.parse(date).atTime(LocalTime.parse(time)).minusHours(1));
    }

    /** The surcharge whose first and last dates (yyyy-MM-dd) hold the date, or null. */
    private static Map<String, Object> surcharge(String date) {
        for (Map<String, Object> surcharge : Store.table("surcharges")) {
            if (date.compareTo(String.valueOf(surcharge.get("FirstDate"))) >= 0
                    && date.compareTo(String.valueOf(surcharge.get("LastDate"))) <= 0) {
                return surcharge;
            }
        }
        return null;
    }

    /** The share of the fare that the record of the table with that field gives; the whole fare when none. */
    private static double share(String table, String field, String value) {
        Map<String, Object> record = Store.find(table, field, value);
        return record == null ? 1 : Double.parseDouble(String.valueOf(record.get("Share")));
    }

    /**
     * The rows of a trip list as the app reads them, their fares times the share; vehicleTypeId null
     * when no vehicle goes.
     */
    private static List<Map<String, Object>> trips(String from, String to, String date, String classId, String vehicleTypeId,
                                                    double share) {
        DayOfWeek day = LocalDate.parse(date).getDayOfWeek();
        Map<String, Object> vehicleType = vehicleTypeId == null ? null : Store.find("vehicletypes", "Id", vehicleTypeId);
        String vehicleCharge = vehicleType == null ? "0.000" : String.valueOf(vehicleType.get("Charge"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> trip : Store.where("trips", "FromCityID", from)) {
            if (!String.valueOf(trip.get("ToCityID")).equals(to) || !String.valueOf(trip.get("ServiceClassID")).equals(classId)
                    || !String.valueOf(trip.get("Days")).contains(String.valueOf(day.getValue()))) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("TripCode", trip.get("TripID"));
            row.put("Code", trip.get("Code"));
            row.put("TripCodeManual", trip.get("TripID"));
            row.put("VehicleCharge", vehicleCharge);
            row.put("PassengerLimit", trip.get("Seats"));
            row.put("VehicleLimit", trip.get("Vehicles"));
            row.put("DepartureTime", trip.get("DepartureTime"));
            row.put("ArrivalTime", trip.get("ArrivalTime"));
            row.put("TripDate", date + "T00:00:00");
            for (String who : new String[]{"Adults", "Children", "Infants"}) {
                double fare = Double.parseDouble(String.valueOf(trip.get(who + "Price"))) * share;
                vat(row, who, who + "Price", String.format(Locale.ROOT, "%.3f", fare));
            }
            vat(row, "Vehicle", null, vehicleCharge);
            rows.add(row);
        }
        return rows;
    }

    /** A fare (under priceKey, when given) with its VAT of 5 %. */
    private static void vat(Map<String, Object> row, String who, String priceKey, Object price) {
        if (priceKey != null) {
            row.put(priceKey, price);
        }
        row.put(who + "VATPer", "5");
        row.put(who + "VATAmt", String.format(Locale.ROOT, "%.3f", Double.parseDouble(String.valueOf(price)) * 0.05));
    }

    private static Map<String, Object> table(List<Map<String, Object>> rows) {
        Map<String, Object> table = new LinkedHashMap<>();
        table.put("Table", rows);
        return table;
    }

    /** The cities that the service's trips leave from, each with its destinations. */
    private static List<Map<String, Object>> cities(String service) {
        List<Map<String, Object>> cities = new ArrayList<>();
        for (Map<String, Object> city : Store.table("cities")) {
            List<Map<String, Object>> destinations = new ArrayList<>();
            for (Map<String, Object> to : Store.table("cities")) {
                for (Map<String, Object> trip : Store.where("trips", "FromCityID", city.get("ID"))) {
                    if (service.equals(trip.get("Service")) && to.get("ID").equals(trip.get("ToCityID"))) {
                        destinations.add(entry(to));
                        break;
                    }
                }
            }
            if (!destinations.isEmpty()) {
                Map<String, Object> entry = entry(city);
                entry.put("Destinations", destinations);
                cities.add(entry);
            }
        }
        return cities;
    }

    private static Map<String, Object> entry(Map<String, Object> city) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", city.get("ID"));
        entry.put("name", city.get("Name"));
        return entry;
    }

    /** Copies of the records with just the fields given. */
    private static List<Map<String, Object>> pick(List<Map<String, Object>> records, String... fields) {
        List<Map<String, Object>> picked = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (String field : fields) {
                copy.put(field, record.get(field));
            }
            picked.add(copy);
        }
        return picked;
    }

    private static List<Object> column(String table, String field) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> record : Store.table(table)) {
            values.add(record.get(field));
        }
        return values;
    }
}
