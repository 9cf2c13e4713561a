/*
 * Unchecked exception carrying only a message, thrown when an HTTP call fails.
 */
package com.gizwits.jcxcc;

class OkHttpException extends RuntimeException{
    OkHttpException(String msg){
        super(msg);
    }
}
