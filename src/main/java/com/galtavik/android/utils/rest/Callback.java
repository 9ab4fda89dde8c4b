/*
 * Receives one result value, such as a response or an error.
 */
package com.galtavik.android.utils.rest;

public interface Callback <Params>
{
    public void run (Params arg);
};
