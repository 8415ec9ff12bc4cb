/*
 * Checked exception that carries a message and, optionally, a cause.
 */
package com.evbetra.abaron.service;

public final class AbaronGeneralException extends Exception {

    public AbaronGeneralException (String message){
        super(message);
    }
    
    public  AbaronGeneralException(String message, Throwable exp){
        super(message, exp);
    }
}
