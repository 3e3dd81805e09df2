/*
 * A serializable pair of strings fixed at construction; the no-argument constructor leaves both
 * null, and nothing here can set them later.
 */
package com.eltatro.integralwall.d;

import java.io.Serializable;

public final class KeyValue implements Serializable
{

    private String key;
    private String value;

    public KeyValue(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public KeyValue()
    {
    }

    public final String getKey()
    {
        return key;
    }

    public final String getValue()
    {
        return value;
    }
}
