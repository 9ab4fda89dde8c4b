/*
 * Maps the value of one promise to the value of the next.
 */
package com.galtavik.android.utils.promises;

public interface ThenableCallback <Output, Input>
{
     Output call(Input arg);
};
