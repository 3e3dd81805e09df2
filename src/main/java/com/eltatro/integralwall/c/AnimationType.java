/*
 * The three animation styles that AnimationResolver turns into resource id pairs.
 */
package com.eltatro.integralwall.c;

public enum AnimationType
{
    SLIPPING(1), FLIP(2), ALPHA(3);

    AnimationType(int val)
    {
    }
}
