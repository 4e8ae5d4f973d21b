/*
 * Mutable, chainable holder for one prediction request. The caller sets service ID, token ID and
 * data, and PredictClient.predict overwrites the timestamp and request ID on each call. The
 * statistic is created once per request object and keeps collecting snapshots across calls until
 * clean() is called on it.
 */
package com.obsadex.sentry;

import java.util.Map;

/**
 * 防控服务请求结构，可以重复使用，但在请求发送前，用户不要修改请求结构内容。
 */
public class PredictRequest {
    private String serviceId; ///<服务类型
    private String tokenId;   ///<终端标识
    private String requestId; ///<请求ID, 不需要用户设置，内部填充使用
    private Long timestamp;   ///<时间戳, 不需要用户设置，内部填充使用(毫秒)
    /**
     * Held by reference; for POST_IMG, predict removes the img entry from this same map.
     */
    private Map<String, Object> data; ///<防控数据，由用户填充
    private PredictStatistic stat;  ///<用于统计客户端耗时

    public PredictRequest() {
        this.stat = new PredictStatistic();
    }

    /**
     * 获取服务类型
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * 设置服务类型
     * \param serviceId: 服务类型，如PredictClient.POST_TEXT
     */
    public PredictRequest setServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    /**
     * 获取用户标识
     */
    public String getTokenId() {
        return tokenId;
    }

    /**
     * 设置用户标识
     * \param tokenId: 用户ID，即用户提交数据的终端标识
     */
    public PredictRequest setTokenId(String tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public PredictRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * 获取请求ID
     */
    public String getRequestId() {
        return requestId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Wall-clock milliseconds; predict calls this right before the request ID is hashed, and the
     * value is sent as the JSON timestamp.
     */
    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 获取用户提交的在线数据
     */
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * 设置在线防控数据
     * \param data: 防控数据
     */
    public PredictRequest setData(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    public PredictStatistic getStat() {
        return stat;
    }
}
