/*
 * Gson target for the server's JSON body, holding its images list.
 */
package com.tortarix.mobile.adv_loading;

import java.util.List;

public class AdvImageResponse {
    List<AdvImage> images;
}
