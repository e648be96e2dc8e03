package com.quanotro.ia.installprereqs;

/**
 * Exception thrown when an installation prerequisite check or validation fails.
 *
 */
public class InstallPrereqException extends Exception {

    /**
     * These fields hide Throwable's own message and cause: super() never receives them, and
     * getMessage, toString and getCause below return these fields instead.
     */
    private String errorCode;
    private String message;
    private Throwable cause;

    /**
     * Default constructor.
     */
    public InstallPrereqException() {
        super();
    }

    /**
     * InstallPrereqException
     * @param ecode Error code
     */
    public InstallPrereqException(String ecode) {
        super();
        errorCode = ecode;

        // The text comes back prefixed with the code, as "<code>: <text>"; an unknown code turns
        // into the SIP-01001 message instead.
        message = PrereqMessageUtil.getMessage(ecode);
    }

    /**
     * InstallPrereqException
     * @param ecode Error code
     * @param cause Root cause of exception
     */
    public InstallPrereqException(String ecode, Throwable cause) {
        super();
        errorCode = ecode;

        message = PrereqMessageUtil.getMessage(ecode);
        this.cause = cause;
    }

    /**
     * InstallPrereqException
     * @param ecode Error code
     * @param args Arguments of error, if required
     */
    public InstallPrereqException(String ecode, Object[] args) {
        super();
        errorCode = ecode;

        message = PrereqMessageUtil.getMessage(ecode, args);
    }

    /**
     * InstallPrereqException
     * @param ecode Error code
     * @param args Arguments of error, if required
     * @param cause Root cause of exception
     */
    public InstallPrereqException(String ecode, Object[] args, Throwable cause) {
        super();
        errorCode = ecode;

        message = PrereqMessageUtil.getMessage(ecode, args);
        this.cause = cause;
    }

    /**
     * getMessage
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * toString
     * @return String
     */
    public String toString() {
        // Only the coded message is returned, without the exception class name.
        return message;
    }

    /**
     * getCause
     * @return cause
     */
    @Override
    public Throwable getCause() {
        // Null when the exception was built without a cause.
        return cause;
    }

}
