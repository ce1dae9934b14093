/*
 * Has only getters, so the version, package URL and description lines are set by whatever
 * deserialises the reply.
 */
package com.melrovo.mdisplay.bean;

import java.util.List;

/**
 * The reply of api/update.json.
 */
public class UpDateJson {

    private int version;
    private String package_url;
    private List<String> description;

    public int getVersion() {
        return version;
    }

    public String getPackage_url() {
        return package_url;
    }

    public List<String> getDescription() {
        return description;
    }
}
