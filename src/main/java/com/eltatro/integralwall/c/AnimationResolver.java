/*
 * Maps each AnimationType to a pair of animation resource ids, entry first and exit second, looked
 * up by name through MResource; one shared instance is reached through getInstance.
 */
package com.eltatro.integralwall.c;

import android.content.Context;

import com.eltatro.integralwall.param.MResource;

public final class AnimationResolver
{
    public static AnimationResolver getInstance()
    {
        // The holder class loads, and builds the instance, on the first call here.
        return AnimationResolverHolder.INSTANCE;
    }

    public final int[] getAnimIds(Context context, AnimationType aniType)
    {
        int[] animIds = null;
        // Each of the three constants yields a two-element array; a null aniType throws
        // NullPointerException at this switch.
        switch (aniType)
        {
        case SLIPPING:
            animIds = new int[] {
                    MResource.getIdByName(context, "anim",
                            "ows_slipping_anim_in"),
                    MResource.getIdByName(context, "anim",
                            "ows_slipping_anim_out") };
            break;
        case FLIP:
            animIds = new int[] {
                    MResource.getIdByName(context, "anim", "ows_flip_anim_in"),
                    MResource.getIdByName(context, "anim", "ows_flip_anim_out") };
            break;
        case ALPHA:
            animIds = new int[] {
                    MResource.getIdByName(context, "anim", "ows_alpha_anim_in"),
                    MResource
                            .getIdByName(context, "anim", "ows_alpha_anim_out") };
            break;
        default:
            break;
        }
        return animIds;
    }

    /**
     * Package-private, so code outside this package cannot create more instances.
     */
    AnimationResolver()
    {
    }
}
