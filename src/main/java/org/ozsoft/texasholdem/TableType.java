package org.ozsoft.texasholdem;

/**
 * The betting limit of a table.
 */
public enum TableType {
    NO_LIMIT
}
