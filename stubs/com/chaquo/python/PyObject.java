// Stand-in for Chaquopy's PyObject (see Python.java): a handle to an object in the python3 child.
package com.chaquo.python;

public class PyObject {
    private final int handle;
    private final boolean truth;
    private final String text;

    PyObject(int handle, boolean truth, String text) {
        this.handle = handle;
        this.truth = truth;
        this.text = text;
    }

    /** Calls the attribute with the arguments; null stands for None. */
    public PyObject callAttr(String name, Object... args) {
        return Python.getInstance().call("obj", handle, name, args);
    }

    public boolean toBoolean() {
        return truth;
    }

    @Override
    public String toString() {
        return text;
    }
}
