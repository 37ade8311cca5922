package com.sap.xsa.core.instancemanager.util;

/**
 * Holds a response together with its response code.
 * @param <T> Response Object type.
 */
public class ResponseWithCode<T> {

    /**
     * The fields are package-private, so classes in this package can read and change them
     * directly.
     */
    T response;
    int responseCode;

    public ResponseWithCode(T result, int responseCode){
        this.response = result;
        this.responseCode = responseCode;
    }

    public T getResponse(){
        return this.response;
    }

    public int getResponseCode(){
        return this.responseCode;
    }
}
