package service;

/**
 * The replacement booking service's dropdown lists and trips (GetDropdowns, Home, CheckBoxWithIbhar, SearchFairies, CheckTripClose_Before_Hour).
 */
public final class TripApi {

    private TripApi() {
    }
}
