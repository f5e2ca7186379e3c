package com.elnoto.api.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;

/**
 * A message of the agent API: its data are the properties of the wrapped JsonObject.
 */
public class ElnotoJson
{
    private static final String TYPE = "type";

    protected JsonObject json;

    public ElnotoJson()
    {
        this(new JsonObject());
    }

    public ElnotoJson(JsonObject json)
    {
        this.json = json;
    }

    public JsonElement get(String memberName)
    {
        return json.get(memberName);
    }

    public boolean has(String memberName)
    {
        return json.has(memberName);
    }

    public void addProperty(String property, String value)
    {
        json.addProperty(property, value);
    }

    public void addProperty(String property, Number value)
    {
        json.addProperty(property, value);
    }

    public void addProperty(String property, Boolean value)
    {
        json.addProperty(property, value);
    }

    public void add(String property, JsonElement value)
    {
        json.add(property, value);
    }

    /**
     * An instance of type (built with its no-arg constructor, which may be non-public) over the object.
     */
    public static <T extends ElnotoJson> T create(Class<T> type, JsonObject json)
    {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T instance = constructor.newInstance();
            instance.json = json;
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + type.getName(), e);
        }
    }

    /**
     * Reads the JSON text as the ElnotoJson class named by its "type", or as a JsonResponse when that is unknown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ElnotoJson> T fromJson(String text)
    {
        JsonObject object = JsonParser.parseString(text).getAsJsonObject();
        Class<? extends ElnotoJson> type = JsonResponse.class;
        if (object.has(TYPE)) {
            try {
                Class<?> named = Class.forName(object.get(TYPE).getAsString(), false, ElnotoJson.class.getClassLoader());
                if (ElnotoJson.class.isAssignableFrom(named)) {
                    type = named.asSubclass(ElnotoJson.class);
                }
            } catch (ClassNotFoundException e) {
                // not a type of ours: read as a JsonResponse
            }
        }
        return (T) create(type, object);
    }

    @Override
    public String toString()
    {
        JsonObject out = json.deepCopy();
        out.addProperty(TYPE, getClass().getName());
        return out.toString();
    }
}
