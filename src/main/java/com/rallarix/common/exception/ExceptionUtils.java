/*
 * Turns arbitrary exceptions into BusinessException. One method rethrows, wrapping and logging any
 * other exception type first; the other either hands off to that method or only logs.
 */
package com.rallarix.common.exception;

import android.util.Log;

public class ExceptionUtils {
    private static final String TAG = ExceptionUtils.class.getSimpleName();

    /**
     * 异常处理，如果异常不是BusinessException类型，则包装为BusinessException类型，再抛出异常
     *
     * @param e
     * @throws BusinessException
     */
    public static void processException(Exception e) throws BusinessException {
        if (e instanceof BusinessException) {
            // An exception that is already a BusinessException is rethrown as is, keeping its
            // error code, and is not logged here.
            throw (BusinessException) e;
        } else {
            Log.e(TAG, e.getMessage(), e);
            // The wrapper keeps the original exception as its cause but gets the default code
            // 50000, because this constructor sets no code.
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * 异常处理,如果rethrow为true，则抛出异常，否则记录错误日志
     *
     * @param e
     * @param rethrow
     */
    public static void processException(Exception e, boolean rethrow) throws BusinessException {
        if (rethrow) {
            processException(e);
        } else {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
