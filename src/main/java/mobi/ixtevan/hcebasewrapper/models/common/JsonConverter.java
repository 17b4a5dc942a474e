/*
 * Turns the calling object, subclass fields included, into JSON with a fresh Gson instance that
 * skips transient fields.
 */
package mobi.ixtevan.hcebasewrapper.models.common;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

public class JsonConverter {

    public String toJson() {
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create().toJson(this);
    }
}
