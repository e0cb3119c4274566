package service;

/**
 * The replacement booking service's bookings and the payment stand-in (IbharMemberList, the booking POST, the payment page, GetLink).
 */
public final class BookingApi {

    private BookingApi() {
    }
}
