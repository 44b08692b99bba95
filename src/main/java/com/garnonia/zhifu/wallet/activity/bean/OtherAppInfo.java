/*
 * Describes an app entry read from JSON (name, icon, URL and URL type, schema, description,
 * version, parameters, index and reserved text) plus an installed flag set separately. Instances
 * order by index through Comparable, so sorting a list of them puts lower indexes first.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import org.json.JSONObject;

/**
 * Implements raw Comparable, so compareTo accepts any Object and casts it; anything other than an
 * OtherAppInfo throws ClassCastException.
 */
@SuppressWarnings("rawtypes")
public class OtherAppInfo implements Comparable {

    private String name;

    private String icon;

    private int urlType;

    private String url;

    private String schema;

    private String description;

    private String version;

    private String parameters;

    private int index;

    private String reserved;

    private boolean installed;

    @Override
    public int compareTo(Object o) {
        return compareIndex((OtherAppInfo) o);
    }

    public OtherAppInfo() {

    }

    public OtherAppInfo(JSONObject jsonObject) {
        populate(jsonObject);
    }

    /**
     * A null object leaves all fields at their defaults. Missing or JSON-null strings become
     * empty, and urltype and index become 0 when missing. The version comes from the key versoin,
     * and installed is not read from JSON.
     */
    private void populate(JSONObject jsonObject) {
        if (jsonObject != null) {
            name = jsonObject.isNull("name") ? "" : jsonObject.optString("name");
            icon = jsonObject.isNull("icon") ? "" : jsonObject.optString("icon");
            urlType = jsonObject.optInt("urltype");
            url = jsonObject.isNull("url") ? "" : jsonObject.optString("url");
            schema = jsonObject.isNull("schema") ? "" : jsonObject.optString("schema");
            description =
                    jsonObject.isNull("description") ? "" : jsonObject.optString("description");
            version = jsonObject.isNull("versoin") ? "" : jsonObject.optString("versoin");
            parameters =
                    jsonObject.isNull("parameters") ? "" : jsonObject.optString("parameters");
            index = jsonObject.optInt("index");
            reserved = jsonObject.isNull("reserved") ? "" : jsonObject.optString("reserved");
        }
    }


    public String getName() {
        return name;
    }


    public String getIcon() {
        return icon;
    }


    public int getUrlType() {
        return urlType;
    }


    public String getUrl() {
        return url;
    }


    public String getSchema() {
        return schema;
    }


    public String getDescription() {
        return description;
    }


    public int getIndex() {
        return index;
    }

    

    public boolean isInstalled() {
        return installed;
    }


    public void setInstalled(boolean installed) {
        this.installed = installed;
    }


    /**
     * Returns 1, 0 or -1 by comparing indexes, so index 3 against 5 gives -1 and equal indexes
     * give 0.
     */
    public int compareIndex(OtherAppInfo another) {
        return this.getIndex() > another.getIndex() ? 1 : this.getIndex() == another.getIndex() ? 0
                : -1;
    }


    @Override
    public String toString() {
        // Labels urlType and version as urltype and versoin, matching the JSON keys.
        return "OtherAppInfo [name=" + name + ", icon=" + icon + ", urltype=" + urlType + ", url="
                + url + ", schema=" + schema + ", description=" + description + ", versoin="
                + version + ", parameters=" + parameters + ", index=" + index + ", reserved="
                + reserved + ", installed=" + installed + "]";
    }

}
