/*
 * ORMLite persister that stores a MacAddress column as the text getMacAddr returns and rebuilds it
 * by passing the stored text to the MacAddress constructor; getSingleton hands out the one
 * instance.
 */
package com.elnoto.db.persister;

import com.elnoto.libraries.types.MacAddress;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

/**
 * Stores a MacAddress as its formatted text.
 */
public class MacAddressPersister extends StringType {

    private static final MacAddressPersister SINGLETON = new MacAddressPersister();

    private MacAddressPersister() {
        super(SqlType.STRING, new Class<?>[] { MacAddress.class });
    }

    public static MacAddressPersister getSingleton() {
        return SINGLETON;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        // The round trip holds only as far as the MacAddress constructor accepts the text
        // getMacAddr produces.
        return ((MacAddress) javaObject).getMacAddr();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return new MacAddress((String) sqlArg);
    }
}
