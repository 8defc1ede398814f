/*
 * Plain holder pairing a numeric node id with a node type string.
 */
package com.tortarix.mobile.buz.tortarix_catalog.model;

public class NodeParam {

    public Integer id;
    public String node_type;

}
