/*
 * Wraps one string returned by toString, which gives null after the no-argument constructor.
 */
package com.eltatro.integralwall.d;

public final class TextItem
{
    private String text;

    public TextItem(String key, String value)
    {
        text = value;
    }

    public TextItem()
    {
    }

    public final String toString()
    {
        return this.text;
    }
}
