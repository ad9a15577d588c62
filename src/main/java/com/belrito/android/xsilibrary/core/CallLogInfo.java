/*
 * Holds one call log entry: the other party's name and number, the time, the kind of entry, its
 * read state, and server call details such as start, answer and release times and the redirecting
 * and connected parties. equals and hashCode key on name, id, number, time and type, and treat
 * null and empty strings alike. compareTo orders entries newest first. The enhanced getters switch
 * to the dialed number and called directory name for placed calls when the enhanced flag is set.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.android.utils.PhoneNumberFormatter;

import java.io.Serializable;
import java.util.Date;

public class CallLogInfo implements Comparable<CallLogInfo>, Serializable {

    private static final long serialVersionUID = -5367813610606410330L;

    /**
     * Each type is a single bit, but type is compared with == throughout, so the is-methods match
     * only an entry whose type is one of these values alone; a value combined with | matches none
     * of them.
     */
    public static final int MISSED = 1 << 5;
    public static final int RECEIVED = 1 << 6;
    public static final int PLACED = 1 << 7;
    public static final int MESSAGE_AUDIO = 1 << 8;
    public static final int MESSAGE_VIDEO = 1 << 9;
    public static final int MESSAGE_IMAGE = 1 << 10;

    private String id;
    private String name;
    private String number;
    private String dialedNumber;
    private Date time;
    /**
     * A new entry counts as missed until setType changes it.
     */
    private int type = MISSED;
    private boolean read = false;
    private String subscriberType;
    private long startTime;
    private long answerTime;
    private long releaseTime;
    private String basicCallType;
    private String securityClassification;
    private String calledDirectoryName;
    private String calledGroupId;
    private String calledNumber;
    private String redirectingNumber;
    private String redirectingName;
    private String redirectingReason;
    private String connectedNumber;
    private String connectedName;
    
    /**
     * When set, getEnhancedName and getEnhancedNumber read the called directory name and dialed
     * number for placed calls.
     */
    private boolean isEnhanced = false;

    public void setName(String n) {
        name = n;
    }

    public void setNumber(String num) {
        number = num;
    }

    public void setType(int t) {
        type = t;
    }

    public void setTime(Date d) {
        time = d;
    }
    
    public void setId(String _id) {
        id = _id;
    }

    public void setRead(boolean b) {
        read = b;
    }

    /**
     * isMissed, isReceived and isPlaced each test for an exact type value, so at most one of them
     * is true for an entry.
     */
    public boolean isMissed() {
        return type == MISSED;
    }

    public boolean isReceived() {
        return type == RECEIVED;
    }

    public boolean isPlaced() {
        return type == PLACED;
    }

    /**
     * True for any of the three message kinds; isAudio, isVideo and isImage narrow it to one.
     */
    public boolean isMessage() {
        return type == MESSAGE_AUDIO || type == MESSAGE_VIDEO || type == MESSAGE_IMAGE;
    }

    public boolean isAudio() {
        return type == MESSAGE_AUDIO;
    }

    public boolean isVideo() {
        return type == MESSAGE_VIDEO;
    }

    public boolean isImage() {
        return type == MESSAGE_IMAGE;
    }

    public boolean isRead() {
        return read;
    }

    public String getId() {
        return id;
    }
    
    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        boolean flg = false;
        if (this == o) {
            flg = true;
        } else if (!(o instanceof CallLogInfo)) {
            flg = false;
        } else {
            final CallLogInfo other = (CallLogInfo) o;
            // Entries match on name, id, number, time and type only; read, the timing fields and
            // the redirecting and connected details play no part. Strings go through isFieldEqual,
            // so null and "" count as equal.
            if (isFieldEqual(this.name, other.name) &&
                    isFieldEqual(this.id, other.id) &&
                    isFieldEqual(this.number, other.number) &&
                    (this.time == null ? other.time == null : this.time.equals(other.time)) &&
                    this.type == other.type) {
                flg = true;

            } else {
                flg = false;
            }
        }
        return flg;
    }

    /**
     * Two empty values (null or "") are equal; otherwise the first must be non-empty and equal the
     * second, so "a" against null is false and null against "a" is false too.
     */
    private boolean isFieldEqual(String thisField, String otherField) {
        return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField)
                || !TextUtils.isEmpty(thisField) && thisField.equals(otherField));
    }

    @Override
    public int hashCode() {
        // An unset field hashes as 0, the hash of "", so entries that equals() accepts, one with a
        // null name and one with an empty name, hash alike.
        int hash = 17 * 37 + (name == null ? 0 : name.hashCode());
        hash = hash * 37 + (number == null ? 0 : number.hashCode());
        hash = hash * 37 + (time == null ? 0 : time.hashCode());
        hash = hash * 37 + (id == null ? 0 : id.hashCode());
        return hash * 37 + type;
    }

    /**
     * Never returns null: an unset or empty name comes back as "".
     */
    public String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    /**
     * Returns the formatted number, or "" without calling the formatter when the number is null or
     * empty.
     */
    public String getNumber() {
        return TextUtils.isEmpty(number) ? "" : PhoneNumberFormatter.formatNumber(number);
    }

    public Date getTime() {
        // The stored Date itself is returned, so a caller that changes it also changes this
        // entry's equals, hashCode and sort position.
        return time;
    }
    
    public String getSubscriberType() {
        return subscriberType;
    }

    public void setSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
    }

    /**
     * @return the dialedNumber
     */
    public String getDialedNumber() {
        return dialedNumber;
    }

    /**
     * @param dialedNumber the dialedNumber to set
     */
    public void setDialedNumber(String dialedNumber) {
        this.dialedNumber = dialedNumber;
    }

    /**
     * @return the calledNumber
     */
    public String getCalledNumber() {
        return calledNumber;
    }

    /**
     * @param calledNumber the calledNumber to set
     */
    public void setCalledNumber(String calledNumber) {
        this.calledNumber = calledNumber;
    }

    /**
     * @return the calledDirectoryName
     */
    public String getCalledDirectoryName() {
        return calledDirectoryName;
    }

    /**
     * @param calledDirectoryName the calledDirectoryName to set
     */
    public void setCalledDirectoryName(String calledDirectoryName) {
        this.calledDirectoryName = calledDirectoryName;
    }

    /**
     * @return the calledGroupId
     */
    public String getCalledGroupId() {
        return calledGroupId;
    }

    /**
     * @param calledGroupId the calledGroupId to set
     */
    public void setCalledGroupId(String calledGroupId) {
        this.calledGroupId = calledGroupId;
    }

    /**
     * @return the connectedNumber
     */
    public String getConnectedNumber() {
        return connectedNumber;
    }

    /**
     * @param connectedNumber the connectedNumber to set
     */
    public void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    /**
     * @return the connectedName
     */
    public String getConnectedName() {
        return connectedName;
    }

    /**
     * @param connectedName the connectedName to set
     */
    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    /**
     * @return the basicCallType
     */
    public String getBasicCallType() {
        return basicCallType;
    }

    /**
     * @param basicCallType the basicCallType to set
     */
    public void setBasicCallType(String basicCallType) {
        this.basicCallType = basicCallType;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the answerTime
     */
    public long getAnswerTime() {
        return answerTime;
    }

    /**
     * @param answerTime the answerTime to set
     */
    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    /**
     * @return the releaseTime
     */
    public long getReleaseTime() {
        return releaseTime;
    }

    /**
     * @param releaseTime the releaseTime to set
     */
    public void setReleaseTime(long releaseTime) {
        this.releaseTime = releaseTime;
    }

    /**
     * Duration in whole seconds from answer to release, shown by DateUtils.formatElapsedTime;
     * integer division drops leftover milliseconds. Example: answerTime 1000 and releaseTime 66500
     * give 65500 / 1000 = 65 seconds, shown as "01:05". If either time is still 0 the result is
     * "".
     */
    public String getCallDuration() {
        return (answerTime != 0 && releaseTime != 0) ? DateUtils.formatElapsedTime((releaseTime - answerTime) / DateUtils.SECOND_IN_MILLIS) : "";
    }

    public String getSecurityClassification() {
        return securityClassification;
    }

    public void setSecurityClassification(String securityClassification) {
        this.securityClassification = securityClassification;
    }

    public String getRedirectingNumber() {
        return redirectingNumber;
    }

    public void setRedirectingNumber(String redirectingNumber) {
        this.redirectingNumber = redirectingNumber;
    }

    /**
     * @return the redirectingName
     */
    public String getRedirectingName() {
        return redirectingName;
    }

    /**
     * @param redirectingName the redirectingName to set
     */
    public void setRedirectingName(String redirectingName) {
        this.redirectingName = redirectingName;
    }

    public String getRedirectingReason() {
        return redirectingReason;
    }

    public void setRedirectingReason(String redirectingReason) {
        this.redirectingReason = redirectingReason;
    }

    public boolean isEnhanced() {
        return isEnhanced;
    }

    public void setEnhanced(boolean isEnhanced) {
        this.isEnhanced = isEnhanced;
    }

    /**
     *  It is a hunt group if redirecting reason is defined as hunt-group in the call log.
     */
    public boolean isHuntGroup() {
        // The reason is compared case-sensitively, and a null reason gives false.
        return "hunt-group".equals(redirectingReason);
    }

    /**
     * For an enhanced placed call the called directory name is shown; in every other case the
     * plain name, "" when unset.
     */
    public String getEnhancedName() {
        return (isEnhanced() && isPlaced()) ? getCalledDirectoryName() : getName();
    }

    /**
     * Same choice as getEnhancedName: the raw dialed number for enhanced placed calls, otherwise
     * the formatted number from getNumber.
     */
    public String getEnhancedNumber() {
        return (isEnhanced() && isPlaced()) ? getDialedNumber() : getNumber();
    }

    @Override
    public int compareTo(CallLogInfo another) {
        // Sorts newest first, and entries with no time after those with one.
        int result = -1;
        Date thisDate = this.time;
        Date anotherDate = another.time;
        
        // Traced cases: both dated, another's date is compared with this one's, so a 10:00 entry
        // against a 09:00 entry gives -1 and sorts first; only this undated gives 1; only another
        // undated keeps -1; both undated give 0.
        if (anotherDate != null) {
            result = thisDate != null ? anotherDate.compareTo(thisDate) : 1;
        } else if (thisDate == null) {
            result = 0;
        }
        return result;
    }

}
