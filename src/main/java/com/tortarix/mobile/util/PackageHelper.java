package com.tortarix.mobile.util;

import android.content.Context;

/**
 * Looks resources up by name and type in the package of the given context.
 */
public class PackageHelper {
    Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return this.context.getPackageName();
    }

    public int resource(String name, String type) {
        return this.context.getResources().getIdentifier(name, type, this.getPackageName());
    }

    public int layout(String name) {
        return this.resource(name, "layout");
    }

    public int id(String name) {
        return this.resource(name, "id");
    }

    public int drawable(String name) {
        return this.resource(name, "drawable");
    }

    public int integer(String name) {
        return this.resource(name, "integer");
    }

    public int dimen(String name) {
        return this.resource(name, "dimen");
    }

    public int anim(String name) {
        return this.resource(name, "anim");
    }

    public int string(String name) {
        return this.resource(name, "string");
    }

    /**
     * The text of the string resource, or null when the package has no string of that name.
     */
    public String stringText(String name) {
        int id = this.string(name);
        return id == 0 ? null : this.context.getString(id);
    }
}
