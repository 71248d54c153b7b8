/*
 * Holds one review record parsed by Gson and read-only afterwards: each eye's degree and cornea
 * condition, the advice text and the review date. It is Serializable so the whole record can be
 * put into an Intent or a Bundle.
 */
package com.zennerex.check.model;

import java.io.Serializable;

/**
 * One review record (Gson: field names are the JSON keys). reviewDate is in seconds.
 */
public class MyReviewInfo implements Serializable {

    /**
     * Kept as text, not a number, so the degree is shown exactly as the server sent it.
     */
    private String leftEyeDegree;
    private String corneaCondition_left;
    private String rightEyeDegree;
    private String corneaCondition_right;
    private String contentOfAdvice;
    private long reviewDate;

    public String getLeftEyeDegree() {
        return leftEyeDegree;
    }

    public String getCorneaCondition_left() {
        return corneaCondition_left;
    }

    public String getRightEyeDegree() {
        return rightEyeDegree;
    }

    public String getCorneaCondition_right() {
        return corneaCondition_right;
    }

    public String getContentOfAdvice() {
        return contentOfAdvice;
    }

    public long getReviewDate() {
        return reviewDate;
    }
}
