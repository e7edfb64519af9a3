// Stand-in for Chaquopy's PyException (see Python.java): a Python exception as "Type: message".
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
