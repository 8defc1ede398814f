/*
 * Drives the local-storage plugin the way the Cordova host does, by calling execute with an action
 * name and a JSONArray of arguments, then reads the outcome off the CallbackContext. Text saved
 * and read back must match, also through a fresh JLocalStorage, and a save lacking its text must
 * fail without storing anything.
 */
package com.tortarix.mobile.plugins;

import com.tortarix.mobile.util.JLocalStorage;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Local storage: save and get through the plugin's execute, as the Cordova host calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class JLocalStoragePluginTest {

    /**
     * The varargs become the argument array in order, so call("save", name, text) sends [name,
     * text]; the returned context holds whatever the plugin answered.
     */
    private CallbackContext call(String action, Object... args) {
        CallbackContext cb = new CallbackContext(null, null);
        new JLocalStoragePlugin().execute(action, new JSONArray(Arrays.asList(args)), cb);
        return cb;
    }

    @Test
    public void savedTextIsReadBackByName() {
        assertTrue(call("save", "greeting", "hello 你好").isOk());
        CallbackContext got = call("get", "greeting");
        assertTrue(got.isOk());
        assertEquals("hello 你好", got.getMessage());
        assertEquals("hello 你好", new JLocalStorage().get("greeting"));

        // A name never saved is not an error: the answer is ok with a null message.
        CallbackContext unknown = call("get", "never_saved");
        assertTrue(unknown.isOk());
        assertNull(unknown.getMessage());
    }

    @Test
    public void missingTextAnswersJsonError() {
        // Only the name is passed, so reading the second argument fails inside the plugin.
        CallbackContext cb = call("save", "greeting");
        assertFalse(cb.isOk());
        assertEquals("JSON Error", cb.getMessage());
        assertNull(new JLocalStorage().get("greeting"));
    }
}
