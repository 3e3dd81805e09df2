/*
 * Holds the single AnimationResolver, built when this class first loads.
 */
package com.eltatro.integralwall.c;

final class AnimationResolverHolder
{
    public static AnimationResolver INSTANCE = new AnimationResolver();
}
