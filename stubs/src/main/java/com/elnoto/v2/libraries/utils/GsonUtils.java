// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.utils;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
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

    /** A CredentialDto read from JSON becomes the class its "type" names, so lists of mixed credentials survive. */
    private static final TypeAdapterFactory CREDENTIALS = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> token) {
            if (token.getRawType() != CredentialDto.class) {
                return null;
            }
            final TypeAdapter<T> base = gson.getDelegateAdapter(this, token);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null || value.getClass() == CredentialDto.class) {
                        base.write(out, value);
                    } else {
                        ((TypeAdapter<Object>) gson.getAdapter(value.getClass())).write(out, value);
                    }
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = gson.getAdapter(JsonElement.class).read(in);
                    if (!tree.isJsonObject() || !tree.getAsJsonObject().has("type")) {
                        return base.fromJsonTree(tree);
                    }
                    try {
                        return (T) gson.fromJson(tree, Class.forName(tree.getAsJsonObject().get("type").getAsString()));
                    } catch (ClassNotFoundException e) {
                        throw new JsonParseException(e);
                    }
                }
            };
        }
    };

    private static final Gson BASIC = builder().create();
    private static final Gson PRETTY = builder().setPrettyPrinting().create();
    // The VNN gets the JSON text unescaped, like VnnContact's own Gson.
    private static final Gson VNN_FORMAT = builder().disableHtmlEscaping().create();

    private static GsonBuilder builder() {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(InetAddress.class, INET_ADDRESS)
                .registerTypeAdapter(Date.class, DATE)
                .registerTypeAdapterFactory(CREDENTIALS)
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
