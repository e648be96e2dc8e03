package com.quanotro.ia.prodversion;

/**
 * A custom exception for product version
 *
 */
public class ProdVersionException extends Exception {


	private String errorCode   = null;
	private String message = null;

	public ProdVersionException() {
		super();
	}

	/**
	 * constructor with a message
	 * 
	 * Note: although this has been a bit confusing, ecode is not a message itself. It is like
	 * a key to lookup message from a message source.
	 * 
	 * @param ecode error code
	 */
	public ProdVersionException(String ecode) {
		super();
		// The text is looked up once, here, using whatever locale VersionMessageUtil holds at that
		// moment.
		errorCode = ecode;
		message = VersionMessageUtil.getMessage(ecode);
	}

	/**
	 * constructor with message and throwable object
	 * 
	 * @param ecode error code
	 * @param cause exception
	 */
	public ProdVersionException(String ecode, Throwable cause) {
		super(cause);
		errorCode = ecode;
		message = VersionMessageUtil.getMessage(ecode);
	}

	/**
	 * constructor with message format and parameters
	 * 
	 * @param ecode error code
	 * @param params message parameters
	 */
	public ProdVersionException(String ecode, Object[] params) {
		super();
		errorCode = ecode;
		message = VersionMessageUtil.getMessage(ecode, params);
	}

	@Override
	public String getMessage() {
		// Null when the no-argument constructor was used.
		return this.message;
	}

	@Override
	public String toString() { return message; }
}
