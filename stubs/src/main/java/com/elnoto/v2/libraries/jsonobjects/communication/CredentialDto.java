// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.v2.libraries.jsonobjects.communication;

import java.util.Objects;

/**
 * User name and password transferred between CA and RA. "type" holds the concrete class name, so a
 * list of mixed credentials can be rebuilt; the subclasses name the owner and so the key.
 */
public class CredentialDto {
    private String username;
    private String password;
    private String type;

    public CredentialDto() {
        type = getClass().getName();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(char[] password) {
        this.password = password == null ? null : new String(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Store key of this credential; only the subclasses know their owner. */
    public Key getKey() {
        throw new UnsupportedOperationException("A " + type + " credential read as a plain CredentialDto has no owner to key it by");
    }

    /** Credential store key: a type prefix plus an identifier (camera IP, manufacturer, ...). */
    public static class Key {
        private final CredentialPrefix prefix;
        private final String identifier;

        public Key(CredentialPrefix prefix, String identifier) {
            this.prefix = prefix;
            this.identifier = identifier;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key other = (Key) o;
            return prefix == other.prefix && Objects.equals(identifier, other.identifier);
        }

        @Override
        public int hashCode() {
            return Objects.hash(prefix, identifier);
        }

        @Override
        public String toString() {
            return prefix + ":" + identifier;
        }
    }
}
