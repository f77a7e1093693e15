// Stand-in for OneSignal's Continue helper: the continuation that receives an asynchronous answer.
package com.onesignal;

public interface Continue<R> {

    void resume(R result);

    // A continuation that drops the answer.
    static <R> Continue<R> none() {
        return result -> { };
    }
}
