package com.mathworks.search;

/**
 * A search string, or an expression built from one, that cannot be turned into a query. The type
 * tells why, so that a caller can show the user a message of its own.
 */
public class SearchStringParseException extends SearchException {

    public enum Type {
        EMPTY_SEARCH_STRING,
        NO_SEARCHABLE_WORDS,
        TOO_FEW_CHARS,
        MISMATCHED_QUOTES,
        WILDCARD_IN_EXACT_PHRASE,
        STARTS_WITH_WILDCARD,
        TOO_FEW_NONWILDCARD_CHARS,
        UNKNOWN_SEARCH_FIELD,
        ILLEGAL_FIELD_WEIGHT,
        UNKNOWN_ERROR
    }

    private final Type fType;

    public SearchStringParseException(Type type) {
        this(type, null);
    }

    public SearchStringParseException(Type type, Throwable cause) {
        super(type.name(), cause);
        fType = type;
    }

    public Type getType() {
        return fType;
    }
}
