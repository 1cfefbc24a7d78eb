/*
 * Holds a province's numeric id and name. The name-only constructor leaves the id at 0, and
 * DatabaseHandler.addProvince stores only the name and lets the table assign the id.
 */
package com.elreto.retention.utils;

public class Province {
    int _id;
    String _name;

    // Empty constructor
    public Province() {

    }

    // constructor
    public Province(int id, String name) {
        this._id = id;
        this._name = name;
    }

    // constructor
    public Province(String name) {
        this._name = name;
    }

    // getting ID
    public int getID() {
        return this._id;
    }

    // setting id
    public void setID(int id) {
        this._id = id;
    }

    // getting name
    public String getProvince() {
        return this._name;
    }

    // setting name
    public void setProvince(String province) {
        this._name = province;
    }
}
