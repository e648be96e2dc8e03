package com.quanotro.ia.installprereqs;

/**
 * A checked exception carrying only a message; PropertyMerger throws it for a wrong argument
 * count.
 */
public class PropertyException extends Exception {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 8379837814325398908L;

    /**
     * Creates the exception with the given message
     */
    public PropertyException(final String message) {
        super(message);
    }

}
