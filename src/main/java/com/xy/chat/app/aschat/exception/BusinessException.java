/*
 * Checked exception carrying an integer error code and an optional data object.
 */
package com.xy.chat.app.aschat.exception;

public class BusinessException extends Exception{

	private static final long serialVersionUID = -3124544406643109082L;

	public static final int ErrorCodeDefault = 600; 
	
	/**
	 * Stays at 600 unless the constructor that takes a code is used; the message-and-cause
	 * constructor leaves it at 600.
	 */
	private int errorCode = ErrorCodeDefault;
	
	public BusinessException(int errorCode, String message){
		super(message);
		this.errorCode = errorCode;
	}
	
	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	public BusinessException(String message) {
		this(ErrorCodeDefault, message);
	}

	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Stays null unless setDataObject is called, because no constructor sets it.
	 */
	private Object dataObject;
	
	public Object getDataObject() {
		return dataObject;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}
	
	
	
}
