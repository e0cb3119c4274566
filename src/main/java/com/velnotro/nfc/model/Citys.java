package com.velnotro.nfc.model;

/**
 * One city of a city picker: its id, its name and the whole entry's JSON as text.
 */
public class Citys {

    private String city_id;
    private String city;
    private String city_json;

    public Citys() {
    }

    public String getCity_id() {
        return city_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity_json() {
        return city_json;
    }

    public void setCity_json(String city_json) {
        this.city_json = city_json;
    }
}
