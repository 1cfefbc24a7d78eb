/*
 * Pairs a city name with its province number, both set once in the constructor; the fields are
 * package-visible, so code in the same package can still change them.
 */
package com.elreto.retention.utils;

/**
 * Plain holder for a cities row. getProvNumber is the prov_id of the city's province.
 */
public class City {
    String _name;
    int _prov_num;

    // constructor
    public City(String name, int provNumber) {
        this._name = name;
        this._prov_num = provNumber;
    }

    // getting name
    public String getName() {
        return this._name;
    }

    // getting province number
    public int getProvNumber() {
        return this._prov_num;
    }
}
