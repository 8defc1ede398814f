/*
 * Cached image list and the MD5 of its source body, persisted as JSON.
 */
package com.tortarix.mobile.adv_loading;

import java.util.List;

public class LocalAdvImageStore {
    List<AdvImage> images;
    String md5;
}
