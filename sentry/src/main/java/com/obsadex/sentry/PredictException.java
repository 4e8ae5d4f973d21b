/*
 * Checked exception for every client failure. It carries the request ID, which is empty when the
 * failure came before one was assigned, and a short error code such as Timeout or ServerError, or
 * the server-supplied code from a 400 reply.
 */
package com.obsadex.sentry;

/**
 * 该异常为在线防控服务请求失败情况时产生的错误，用户可根据该异常信息对请求错误信息进行打印，以及对错误原因进行分析解决。
 */
public class PredictException extends Exception{
    private String requestId;
    private String code;

    public PredictException(String requestId, String code, String message) {
        super(message);
        this.requestId = requestId;
        this.code = code;
    }

    public PredictException(String requestId, String code, String message, Exception ex) {
        super(message, ex);
        this.requestId = requestId;
        this.code = code;
    }

    /**
     * 获取请求ID号
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * 获取错误码
     */
    public String getCode() {
        return code;
    }
}
