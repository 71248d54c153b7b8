package com.zennerex.check.model;

import java.util.List;

/**
 * The appointment list (Gson: the whole myAppointmentList response). Dates are in seconds.
 */
public class ReviewInfo {

    private List<NormalReviewBean> normalReview;
    private List<UnNormalReviewBean> unNormalReview;

    public List<NormalReviewBean> getNormalReview() {
        return normalReview;
    }

    public List<UnNormalReviewBean> getUnNormalReview() {
        return unNormalReview;
    }

    /** A regular appointment set by the clinic. */
    public static class NormalReviewBean {

        private long date;

        public long getDate() {
            return date;
        }
    }

    /** An appointment the user asked for; status 1 success, 4 under review, 5 failed. */
    public static class UnNormalReviewBean {

        private int id;
        private long date;
        private int status;

        public int getId() {
            return id;
        }

        public long getDate() {
            return date;
        }

        public int getStatus() {
            return status;
        }
    }
}
