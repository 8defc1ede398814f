package com.tortarix.mobile.preload;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-serialized list of cached preload entries, stored as one JSON value.
 */
public class LocalPreloadData {
    public List<PreloadData> data = new ArrayList<PreloadData>();
}
