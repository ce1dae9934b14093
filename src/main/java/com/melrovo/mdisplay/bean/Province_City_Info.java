package com.melrovo.mdisplay.bean;

/**
 * One row of the province, city or district lists: its id in data.db and its name.
 */
public class Province_City_Info {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
