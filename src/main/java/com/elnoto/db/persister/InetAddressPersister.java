/*
 * ORMLite persister that stores an InetAddress column as the address's numeric text and parses
 * that text back when reading; getSingleton hands out the one instance.
 */
package com.elnoto.db.persister;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * Stores an InetAddress as its host-address text.
 */
public class InetAddressPersister extends StringType {

    private static final InetAddressPersister SINGLETON = new InetAddressPersister();

    private InetAddressPersister() {
        super(SqlType.STRING, new Class<?>[] { InetAddress.class });
    }

    public static InetAddressPersister getSingleton() {
        return SINGLETON;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return ((InetAddress) javaObject).getHostAddress();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            // For numeric text, getByName only checks and parses it, with no name lookup. A
            // failure is rethrown as SQLException so ORMLite callers see a database error.
            return InetAddress.getByName((String) sqlArg);
        } catch (UnknownHostException e) {
            throw new SQLException("Stored address is not valid: " + sqlArg, e);
        }
    }
}
