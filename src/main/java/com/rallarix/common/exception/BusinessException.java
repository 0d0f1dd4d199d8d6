/*
 * Checked exception carrying an integer error code and an optional attached object;
 * ObserverAdapter builds it from server error codes so callers can read the code back with
 * getErrorCode.
 */
package com.rallarix.common.exception;

public class BusinessException extends Exception {
    public static final int ErrorCodeDefault = 50000;

    private static final long serialVersionUID = -3124544406643109082L;
    /**
     * Only the (code, message) constructor replaces this default, so the two other constructors
     * leave it at 50000.
     */
    private int errorCode = ErrorCodeDefault;

    private Object dataObject;

    public BusinessException(int code, String message) {
        super(message);
        errorCode = code;
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusinessException(String message) {
        super(message);
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public void setDataObject(Object dataObject) {
        this.dataObject = dataObject;
    }

}
