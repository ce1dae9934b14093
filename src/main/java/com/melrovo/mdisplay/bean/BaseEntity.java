package com.melrovo.mdisplay.bean;

/**
 * Envelope of every account and feed reply: code 200 is success, error the server's message, data
 * the payload.
 */
public class BaseEntity<T> {

    private int code;

    private String error;

    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
