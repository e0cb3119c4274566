/*
 * Holds one booking as seven text values and a float net amount, set either all at once by the
 * full constructor or one by one through setters; nothing is parsed or checked.
 */
package com.velnotro.nfc.model;

public class BookHistory {
    private String book_number;
    private String book_date;
    private String book_trip_type;
    private String book_class;
    /**
     * Passenger counts are text, not numbers: a caller adding adults, children and infants must
     * parse each, and nothing checks that they hold digits.
     */
    private String book_adults_no;
    private String book_children_no;
    private String book_infants_no;
    /**
     * A float keeps about seven significant digits, so 1234567.89 is stored as 1234567.875, and
     * 0.1 is not exact, so sums of many amounts can drift by small fractions.
     */
    private float book_net_amount;

    /**
     * Leaves the text fields null and the net amount 0.0.
     */
    public BookHistory() {
    }

    public BookHistory(String book_number, String book_date, String book_trip_type, String book_class, String book_adults_no, String book_children_no, String book_infants_no, float book_net_amount) {
        this.book_number = book_number;
        this.book_date = book_date;
        this.book_trip_type = book_trip_type;
        this.book_class = book_class;
        this.book_adults_no = book_adults_no;
        this.book_children_no = book_children_no;
        this.book_infants_no = book_infants_no;
        this.book_net_amount = book_net_amount;
    }

    public String getBook_number() {
        return book_number;
    }

    public void setBook_number(String book_number) {
        this.book_number = book_number;
    }

    public String getBook_date() {
        return book_date;
    }

    public void setBook_date(String book_date) {
        this.book_date = book_date;
    }

    public String getBook_trip_type() {
        return book_trip_type;
    }

    public void setBook_trip_type(String book_trip_type) {
        this.book_trip_type = book_trip_type;
    }

    public String getBook_class() {
        return book_class;
    }

    public void setBook_class(String book_class) {
        this.book_class = book_class;
    }

    public String getBook_adults_no() {
        return book_adults_no;
    }

    public void setBook_adults_no(String book_adults_no) {
        this.book_adults_no = book_adults_no;
    }

    public String getBook_children_no() {
        return book_children_no;
    }

    public void setBook_children_no(String book_children_no) {
        this.book_children_no = book_children_no;
    }

    public String getBook_infants_no() {
        return book_infants_no;
    }

    public void setBook_infants_no(String book_infants_no) {
        this.book_infants_no = book_infants_no;
    }

    public float getBook_net_amount() {
        return book_net_amount;
    }

    public void setBook_net_amount(float book_net_amount) {
        this.book_net_amount = book_net_amount;
    }
}
