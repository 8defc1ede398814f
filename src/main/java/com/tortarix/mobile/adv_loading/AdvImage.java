/*
 * One advertisement entry; its image string is passed to ContentNode.
 */
package com.tortarix.mobile.adv_loading;

public class AdvImage {
    public String image;
}
