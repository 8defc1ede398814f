package com.tortarix.mobile.buz.tortarix_catalog.model;

/**
 * One catalog entry as data.json lists it: image URL, name, target url and its params.
 */
public class CatalogNode {

    String image;
    String name;
    String url;
    NodeParam params;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public NodeParam getParams() {
        return params;
    }
}
