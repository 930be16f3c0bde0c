package app.util.text;

import app.util.join.Joiner;

import java.io.Serializable;

/**
 * Shared list separators.
 */
public class ListSeparators implements Serializable {

    /** Joiner using a single space. */
    public static final Joiner SPACE = new Joiner(" ");
}
