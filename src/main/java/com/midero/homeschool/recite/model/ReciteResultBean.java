/*
 * Carries one recitation's evaluation between screens as a Parcelable: the result JSON, the
 * recording's address, the time used and the server's history and record ids. The parcel
 * constructor and writeToParcel handle the five fields in one order (result, resultUrl, usedTime,
 * historyId, recordId), because a Parcel is read back strictly by position.
 */
package com.midero.homeschool.recite.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A recitation's evaluation: the SDK's result JSON, the recording, the time used and where the server keeps it. */
public class ReciteResultBean implements Parcelable {
    private String result;
    private String resultUrl;
    private long usedTime;
    private String historyId;
    private String recordId;

    public ReciteResultBean() {
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them. A new field must go at the
     * same position in both methods, or every later field is read from the wrong bytes.
     */
    protected ReciteResultBean(Parcel in) {
        result = in.readString();
        resultUrl = in.readString();
        usedTime = in.readLong();
        historyId = in.readString();
        recordId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(result);
        dest.writeString(resultUrl);
        dest.writeLong(usedTime);
        dest.writeString(historyId);
        dest.writeString(recordId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<ReciteResultBean> CREATOR = new Creator<ReciteResultBean>() {
        @Override
        public ReciteResultBean createFromParcel(Parcel in) {
            return new ReciteResultBean(in);
        }

        @Override
        public ReciteResultBean[] newArray(int size) {
            return new ReciteResultBean[size];
        }
    };

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public long getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(long usedTime) {
        this.usedTime = usedTime;
    }

    public String getHistoryId() {
        return historyId;
    }

    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
