// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base of the v2 JSON objects: every component has an identifier. */
public class Component {
    private String identifier;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Deep copy (Gson round trip of the runtime class) keeping only the identifier and the named
     * fields; every other non-static field of the class hierarchy is nulled.
     */
    public static Component getDeepCopyWithOnlyIdentifier(Component component, String[] fieldNames) {
        Gson gson = GsonUtils.getBasicGson();
        Component copy = gson.fromJson(gson.toJson(component), component.getClass());
        List<String> kept = new ArrayList<>(Arrays.asList(fieldNames));
        kept.add("identifier");
        try {
            for (Class<?> c = copy.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType().isPrimitive()
                            || kept.contains(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(copy, null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
