/*
 * Result of one prediction, built by the transport from a 200 reply: request ID, score, risk level
 * and a detail map. toString renders these four values as one JSON object with detail nested
 * inside it.
 */
package com.obsadex.sentry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 该结构用于存放防控服务请求的返回结果，由客户端创建并填充。用户可以根据该结果对请求数据进行判别，以及做出相应的处理。
 */
public class PredictResult {
    private String requestId;
    /**
     * The transport rejects replies whose score is missing or -1, so a result it builds never
     * holds -1.
     */
    private int score;
    private String riskLevel;
    private Map<String, Object> detail;

    public PredictResult(String requestId, int score, String riskLevel, Map<String, Object> detail) {
        this.requestId = requestId;
        this.score = score;
        this.riskLevel = riskLevel;
        this.detail = detail;
    }

    /**
     * 获取请求ID
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * 获取风险分数
     */
    public int getScore() {
        return score;
    }

    /**
     * 获取风险等级
     */
    public String getRiskLevel() {
        return riskLevel;
    }

    /**
     * 获取结果详情
     */
    public Map<String, Object> getDetail() {
        return detail;
    }

    /**
     * 将结果以结构化文本返回
     */
    @Override
    public String toString() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("requestId", requestId);
        map.put("score", score);
        map.put("riskLevel", riskLevel);
        map.put("detail", detail);
        return new JSONObject(map).toString();
    }

}
