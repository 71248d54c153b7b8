package com.zennerex.check.model;

/**
 * The home screen's chat and appointment summary (Gson: the whole
 * getConversationAndReviewRecord response). Times are in seconds.
 */
public class ConversationAndReviewInfo {

    private ConversationRecordBean conversationRecord;
    private int appointment_status; // 1 success, 4 under review, 5 failed
    private long recentReview;

    public ConversationRecordBean getConversationRecord() {
        return conversationRecord;
    }

    public int getAppointment_status() {
        return appointment_status;
    }

    public long getRecentReview() {
        return recentReview;
    }

    /** The last chat message and the unread count. */
    public static class ConversationRecordBean {

        private String headImageUrl;
        private String usernameStr;
        private String lastMessage;
        private long timeOfLastMessage;
        private int countOfUnreadMessage;

        public String getHeadImageUrl() {
            return headImageUrl;
        }

        public String getUsernameStr() {
            return usernameStr;
        }

        public String getLastMessage() {
            return lastMessage;
        }

        public long getTimeOfLastMessage() {
            return timeOfLastMessage;
        }

        public int getCountOfUnreadMessage() {
            return countOfUnreadMessage;
        }
    }
}
