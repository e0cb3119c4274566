/*
 * Stores one record of 22 text values and a selection flag, with a get and set pair for each. The
 * text falls into trip details, adult, child and infant prices, a manual trip code, a vehicle
 * charge, time and date, and a VAT percentage and amount for each of adults, children, infants and
 * vehicles. Nothing is parsed, checked or derived: each getter returns exactly what the
 * constructor or setter last stored, null included.
 */
package com.velnotro.nfc.model;

public class ArrivalDest {

    /**
     * Trip values such as seats or vehicle limit are text, so they keep the form they were given;
     * if compared as text, "10" sorts before "9".
     */
    private String ship_trip_code;
    private String ship_code;
    private String ship_start_end_time;
    private String ship_seats;
    private String ship_vehicle_limit;
    private String ship_total_time;
    private String ship_passenger;

    /**
     * Prices are kept unparsed, so a caller that totals fares must parse each one first; joining
     * two with + on String gives "10" and "5" as "105", not 15.
     */
    private String ship_adult_price;
    private String ship_children_price;
    private String ship_infant_price;

    private String ship_trip_code_manual;
    private String ship_vehicle_charge;
    /**
     * Time and date are free text with no pattern enforced here, so the format depends entirely on
     * whoever sets them.
     */
    private String ship_time;
    private String ship_date;


    // varible for Vat
    private String adultsVatPer;
    /**
     * Each VAT group is a separate percentage and amount pair; nothing here checks that an amount
     * matches its percentage of the matching price.
     */
    private String adultsVatAmount;
    private String childVatPer;
    private String childVatAmount;
    private String infantVatPer;
    private String infantVatAmount;
    private String vehicleVatPer;
    private String vehicleVatAmount;


    /**
     * The only field with a default: it starts false unless the full constructor passes true.
     */
    private boolean isSelected= false;




    /**
     * Leaves all 22 text fields null and the flag false, so a caller filling the object through
     * setters gets null from any getter whose setter it skipped.
     */
    public ArrivalDest() {
    }

    /**
     * Takes the 22 text values in field declaration order, then the flag. Because they are all
     * String, two swapped arguments still compile and land silently in the wrong fields, so every
     * call must match this order exactly.
     */
    public ArrivalDest(String ship_trip_code, String ship_code, String ship_start_end_time, String ship_seats, String ship_vehicle_limit, String ship_total_time, String ship_passenger, String ship_adult_price, String ship_children_price, String ship_infant_price, String ship_trip_code_manual, String ship_vehicle_charge, String ship_time, String ship_date, String adultsVatPer, String adultsVatAmount, String childVatPer, String childVatAmount, String infantVatPer, String infantVatAmount, String vehicleVatPer, String vehicleVatAmount, boolean isSelected) {
        this.ship_trip_code = ship_trip_code;
        this.ship_code = ship_code;
        this.ship_start_end_time = ship_start_end_time;
        this.ship_seats = ship_seats;
        this.ship_vehicle_limit = ship_vehicle_limit;
        this.ship_total_time = ship_total_time;
        this.ship_passenger = ship_passenger;
        this.ship_adult_price = ship_adult_price;
        this.ship_children_price = ship_children_price;
        this.ship_infant_price = ship_infant_price;
        this.ship_trip_code_manual = ship_trip_code_manual;
        this.ship_vehicle_charge = ship_vehicle_charge;
        this.ship_time = ship_time;
        this.ship_date = ship_date;
        this.adultsVatPer = adultsVatPer;
        this.adultsVatAmount = adultsVatAmount;
        this.childVatPer = childVatPer;
        this.childVatAmount = childVatAmount;
        this.infantVatPer = infantVatPer;
        this.infantVatAmount = infantVatAmount;
        this.vehicleVatPer = vehicleVatPer;
        this.vehicleVatAmount = vehicleVatAmount;
        this.isSelected = isSelected;
    }

    public String getShip_trip_code() {
        return ship_trip_code;
    }

    public void setShip_trip_code(String ship_trip_code) {
        this.ship_trip_code = ship_trip_code;
    }

    public String getShip_code() {
        return ship_code;
    }

    public void setShip_code(String ship_code) {
        this.ship_code = ship_code;
    }

    public String getShip_start_end_time() {
        return ship_start_end_time;
    }

    public void setShip_start_end_time(String ship_start_end_time) {
        this.ship_start_end_time = ship_start_end_time;
    }

    public String getShip_total_time() {
        return ship_total_time;
    }

    public void setShip_total_time(String ship_total_time) {
        this.ship_total_time = ship_total_time;
    }

    public String getShip_seats() {
        return ship_seats;
    }

    public void setShip_seats(String ship_seats) {
        this.ship_seats = ship_seats;
    }

    public String getShip_vehicle_limit() {
        return ship_vehicle_limit;
    }

    public void setShip_vehicle_limit(String ship_vehicle_limit) {
        this.ship_vehicle_limit = ship_vehicle_limit;
    }

    public String getShip_passenger() {
        return ship_passenger;
    }

    public void setShip_passenger(String ship_passenger) {
        this.ship_passenger = ship_passenger;
    }

    public String getShip_adult_price() {
        return ship_adult_price;
    }

    public void setShip_adult_price(String ship_adult_price) {
        this.ship_adult_price = ship_adult_price;
    }

    public String getShip_children_price() {
        return ship_children_price;
    }

    public void setShip_children_price(String ship_children_price) {
        this.ship_children_price = ship_children_price;
    }

    public String getShip_infant_price() {
        return ship_infant_price;
    }

    public void setShip_infant_price(String ship_infant_price) {
        this.ship_infant_price = ship_infant_price;
    }

    public String getShip_trip_code_manual() {
        return ship_trip_code_manual;
    }

    public void setShip_trip_code_manual(String ship_trip_code_manual) {
        this.ship_trip_code_manual = ship_trip_code_manual;
    }

    public String getShip_vehicle_charge() {
        return ship_vehicle_charge;
    }

    public void setShip_vehicle_charge(String ship_vehicle_charge) {
        this.ship_vehicle_charge = ship_vehicle_charge;
    }

    public String getShip_time() {
        return ship_time;
    }

    public void setShip_time(String ship_time) {
        this.ship_time = ship_time;
    }

    public String getShip_date() {
        return ship_date;
    }

    public void setShip_date(String ship_date) {
        this.ship_date = ship_date;
    }

    public String getAdultsVatPer() {
        return adultsVatPer;
    }

    public void setAdultsVatPer(String adultsVatPer) {
        this.adultsVatPer = adultsVatPer;
    }

    public String getAdultsVatAmount() {
        return adultsVatAmount;
    }

    public void setAdultsVatAmount(String adultsVatAmount) {
        this.adultsVatAmount = adultsVatAmount;
    }

    public String getChildVatPer() {
        return childVatPer;
    }

    public void setChildVatPer(String childVatPer) {
        this.childVatPer = childVatPer;
    }

    public String getChildVatAmount() {
        return childVatAmount;
    }

    public void setChildVatAmount(String childVatAmount) {
        this.childVatAmount = childVatAmount;
    }

    public String getInfantVatPer() {
        return infantVatPer;
    }

    public void setInfantVatPer(String infantVatPer) {
        this.infantVatPer = infantVatPer;
    }

    public String getInfantVatAmount() {
        return infantVatAmount;
    }

    public void setInfantVatAmount(String infantVatAmount) {
        this.infantVatAmount = infantVatAmount;
    }

    public String getVehicleVatPer() {
        return vehicleVatPer;
    }

    public void setVehicleVatPer(String vehicleVatPer) {
        this.vehicleVatPer = vehicleVatPer;
    }

    public String getVehicleVatAmount() {
        return vehicleVatAmount;
    }

    public void setVehicleVatAmount(String vehicleVatAmount) {
        this.vehicleVatAmount = vehicleVatAmount;
    }

    /**
     * These accessors follow bean naming for a property called selected, while the field itself is
     * named isSelected; the setter needs no this. because its parameter name differs from the
     * field.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
