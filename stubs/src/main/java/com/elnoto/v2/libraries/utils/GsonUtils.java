// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/** Shared Gson instances: InetAddress as host-address text (map keys too), Date as epoch ms. */
public class GsonUtils {

    private static final TypeAdapter<InetAddress> INET_ADDRESS = new TypeAdapter<InetAddress>() {
        @Override
        public void write(JsonWriter out, InetAddress address) throws IOException {
            out.value(address.getHostAddress());
        }

        @Override
        public InetAddress read(JsonReader in) throws IOException {
            String text = in.nextString();
            try {
                return InetAddress.getByName(text);
            } catch (UnknownHostException e) {
                throw new JsonParseException("Not an IP address: " + text, e);
            }
        }
    }.nullSafe();

    private static final TypeAdapter<Date> DATE = new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date date) throws IOException {
            out.value(date.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new Date(in.nextLong());
        }
    }.nullSafe();

    private static final Gson BASIC = builder().create();
    private static final Gson PRETTY = builder().setPrettyPrinting().create();
    // The VNN gets the JSON text unescaped, like VnnContact's own Gson.
    private static final Gson VNN_FORMAT = builder().disableHtmlEscaping().create();

    private static GsonBuilder builder() {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(InetAddress.class, INET_ADDRESS)
                .registerTypeAdapter(Date.class, DATE)
                .enableComplexMapKeySerialization();
    }

    public static Gson getBasicGson() {
        return BASIC;
    }

    public static Gson getPrettyBasicGson() {
        return PRETTY;
    }

    public static Gson getVnnformatGson() {
        return VNN_FORMAT;
    }
}
