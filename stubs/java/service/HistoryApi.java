package service;

/**
 * The replacement booking service's booking history and the card (BookingHistory, GetIbharData, UpdateIbharDetail).
 */
public final class HistoryApi {

    private HistoryApi() {
    }
}
