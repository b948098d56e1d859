/*
 * Runs the shared playlist screen tests on Audio300453, reporting its lastBadHtml field.
 */
package com.weldalix.nadaderingmobillegends;

public class Audio300453Test extends PlaylistScreenTest<Audio300453>
{
    public Audio300453Test()
    {
        super(Audio300453.class);
    }

    @Override
    String lastBadHtml()
    {
        return activity.lastBadHtml;
    }
}
