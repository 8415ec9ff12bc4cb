/*
 * Checked exception that keeps a wrapped exception's class name and a prefixed message in its own
 * fields, not as its cause and message.
 */
package com.evbetra.abaron.service;

/** ユーザーが処理中に受け取った例外を移し替えるクラスです。
 */
public class AbaronUserException extends Exception {

    //------- Private Member ----------------------------
    private String errorType;
    private String errorMessage;

    //------- Public Constructor ----------------------------
    public AbaronUserException() {
        super();
    }
    /**
     * Calls super() with no arguments, so getMessage and getCause of this exception stay null. An
     * IOException with message disk gives type java.io.IOException and message User error at
     * doExecute method. disk.
     */
    public AbaronUserException(Exception e) {
        super();
        this.errorType = e.getClass().getName();
        if(e.getMessage() == null){
            this.errorMessage = "User error at doExecute method. ";
        }
        else{
            this.errorMessage = "User error at doExecute method. " + e.getMessage();
        }

    }

    //------- Public Method ----------------------------
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

}
