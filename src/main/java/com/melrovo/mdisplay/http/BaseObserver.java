/*
 * Subclasses implement onSuccess and onFailure and may override onCodeError, whose default only
 * logs the code and the error text; onSubscribe and onComplete do nothing.
 */
package com.melrovo.mdisplay.http;

import com.melrovo.mdisplay.bean.BaseEntity;
import com.melrovo.mdisplay.util.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

/**
 * Observer of a BaseEntity reply: code 200 goes to onSuccess, other codes to onCodeError, errors
 * to onFailure with whether the network failed.
 */
public abstract class BaseObserver<T> implements Observer<BaseEntity<T>> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BaseEntity<T> t) {
        // Exceptions thrown by the handlers are caught and printed here, so they never reach
        // onError or onFailure.
        try {
            if (t.getCode() == 200) {
                onSuccess(t);
            } else {
                onCodeError(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        try {
            // True for IOException and its subclasses; every other Throwable passes false.
            onFailure(e, e instanceof IOException);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
    }

    protected abstract void onSuccess(BaseEntity<T> t) throws Exception;

    protected void onCodeError(BaseEntity<T> t) throws Exception {
        LogUtil.e("onCodeError", t.getCode() + " " + t.getError());
    }

    protected abstract void onFailure(Throwable e, boolean isNetWorkError) throws Exception;
}
