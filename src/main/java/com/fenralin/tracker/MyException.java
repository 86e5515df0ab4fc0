/*
 * Holds one public string, exception; it has no behavior.
 */
package com.fenralin.tracker;

class MyException {
    public String exception;
}
