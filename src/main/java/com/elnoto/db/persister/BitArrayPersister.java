/*
 * ORMLite persister that writes a SecurityMode field into one INTEGER column as a bit field and
 * rebuilds the mode from those bits when reading. getSingleton hands out the one shared instance.
 */
package com.elnoto.db.persister;

import com.elnoto.libraries.security.SecurityMode;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

/**
 * Stores a SecurityMode as an integer bit field: bit 0 secure sockets, bit 1 mutual auth.
 */
public class BitArrayPersister extends BaseDataType {

    private static final int SECURE_SOCKETS = 1;
    private static final int MUTUAL_AUTH = 2;

    private static final BitArrayPersister SINGLETON = new BitArrayPersister();

    private BitArrayPersister() {
        super(SqlType.INTEGER, new Class<?>[] { SecurityMode.class });
    }

    public static BitArrayPersister getSingleton() {
        return SINGLETON;
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) {
        // A column default must be written as the integer bit field, such as "3"; non-numeric text
        // throws NumberFormatException.
        return Integer.parseInt(defaultStr);
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getInt(columnPos);
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        SecurityMode mode = (SecurityMode) javaObject;
        // For example, secure sockets on with mutual auth off gives 1, and both on gives 1 | 2 =
        // 3.
        int bits = 0;
        if (mode.isSecureSockets()) {
            bits |= SECURE_SOCKETS;
        }
        if (mode.isMutualAuth()) {
            bits |= MUTUAL_AUTH;
        }
        return bits;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        int bits = (Integer) sqlArg;
        // Starts from the mode getUnsecured returns and sets both flags from the bits. So 2 reads
        // back as secure sockets off and mutual auth on, and any higher bits are ignored.
        SecurityMode mode = SecurityMode.getUnsecured();
        mode.setSecureSockets((bits & SECURE_SOCKETS) != 0);
        mode.setMutualAuth((bits & MUTUAL_AUTH) != 0);
        return mode;
    }
}
