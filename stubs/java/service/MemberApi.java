package service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement booking service's profile, password and members (ProfileUser, ChangeProfile, ChangePassWord, ViewMember, AddMember, UpdateMember, DeleteMember).
 */
public final class MemberApi {

    private static final String[] PROFILE_FIELDS = {
            "Name", "Gender", "BirthDate", "NationalityID", "MobileNo", "IDCardType", "IDCardNo", "IDCardExpiryDate"};

    private static final String[] MEMBER_FIELDS = {
            "MemberName", "BirthDate", "Gender", "AgeType", "NationalityID", "IDCardType", "IDCardNo"};

    private MemberApi() {
    }

    /** The user's profile: a list of the one user named, empty when there is none. */
    public static Object ProfileUser(Map<String, String> fields) {
        List<Map<String, Object>> profile = new ArrayList<>();
        Map<String, Object> user = Store.find("users", "UserName", fields.get("UserName"));
        if (user != null) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Name", user.get("Name"));
            item.put("Gender", user.get("Gender"));
            item.put("BirthDate", user.get("BirthDate"));
            item.put("Nationality", AccountApi.nationality(user.get("NationalityID")));
            item.put("EmailAddress", user.get("UserName"));
            item.put("MobileNo", user.get("MobileNo"));
            item.put("IDCardType", user.get("IDCardType"));
            item.put("IDCardNo", user.get("IDCardNo"));
            item.put("IDCardExpiryDate", user.get("IDCardExpiryDate"));
            profile.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Profile", profile);
        return answer;
    }

    /**
     * Changes the profile of the user named OldUserName, its user name (the e-mail) too, which its
     * members, card and bookings then carry.
     */
    public static Object ChangeProfile(Map<String, String> fields) {
        Map<String, Object> user = Store.find("users", "UserName", fields.get("OldUserName"));
        if (user == null) {
            return BookingService.status(0, "No such user");
        }
        for (String field : PROFILE_FIELDS) {
            user.put(field, fields.get(field));
        }
        for (String table : new String[]{"members", "cards", "bookings"}) {
            for (Map<String, Object> record : Store.where(table, "UserName", fields.get("OldUserName"))) {
                record.put("UserName", fields.get("UserName"));
            }
        }
        user.put("UserName", fields.get("UserName"));
        return BookingService.status(1, "Your profile has been updated");
    }

    public static Object ChangePassWord(Map<String, String> fields) {
        Map<String, Object> user = Store.find("users", "UserName", fields.get("UserName"));
        if (user == null || !String.valueOf(user.get("Password")).equals(fields.get("OldPassword"))) {
            return BookingService.status(0, "The old password is wrong");
        }
        user.put("Password", fields.get("NewPassword"));
        return BookingService.status(1, "Your password has been changed. Please sign in again.");
    }

    /** The members of the user named; one may be deleted while no booking lists its ID card. */
    public static Object ViewMember(Map<String, String> fields) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> member : Store.where("members", "UserName", fields.get("UserName"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("MemberCode", member.get("MemberCode"));
            item.put("IDCardNo", member.get("IDCardNo"));
            item.put("MemberName", member.get("MemberName"));
            item.put("Birthdate", member.get("BirthDate"));
            item.put("Nationality", AccountApi.nationality(member.get("NationalityID")));
            item.put("NationalityID", member.get("NationalityID"));
            item.put("IDCardType", member.get("IDCardType"));
            item.put("Gender", member.get("Gender"));
            item.put("AgeType", member.get("AgeType"));
            item.put("IsDelete", onBooking(member) ? "0" : "1");
            list.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("MemberList", list);
        return answer;
    }

    public static Object AddMember(Map<String, String> fields) {
        Map<String, Object> member = new LinkedHashMap<>();
        int id = Store.nextId("members");
        member.put("ID", String.valueOf(id));
        member.put("MemberCode", "M" + id);
        member.put("UserName", fields.get("UserName"));
        for (String field : MEMBER_FIELDS) {
            member.put(field, fields.get(field));
        }
        Store.table("members").add(member);
        return BookingService.status(1, "The member has been added");
    }

    public static Object UpdateMember(Map<String, String> fields) {
        Map<String, Object> member = Store.find("members", "MemberCode", fields.get("MemberCode"));
        if (member == null) {
            return BookingService.status(0, "No such member");
        }
        for (String field : MEMBER_FIELDS) {
            member.put(field, fields.get(field));
        }
        return BookingService.status(1, "The member has been updated");
    }

    public static Object DeleteMember(Map<String, String> fields) {
        Map<String, Object> member = Store.find("members", "MemberCode", fields.get("MemberCode"));
        if (member == null) {
            return BookingService.status(0, "No such member");
        }
        if (onBooking(member)) {
            return BookingService.status(0, "The member is on a booking and cannot be deleted");
        }
        Store.table("members").remove(member);
        return BookingService.status(1, "The member has been deleted");
    }

    /** Whether a booking lists a passenger with the member's ID card. */
    private static boolean onBooking(Map<String, Object> member) {
        for (Map<String, Object> booking : Store.table("bookings")) {
            Object passengers = booking.get("Passengers");
            if (passengers instanceof List) {
                for (Object passenger : (List<?>) passengers) {
                    if (String.valueOf(member.get("IDCardNo")).equals(String.valueOf(((Map<?, ?>) passenger).get("IDCardNo")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
