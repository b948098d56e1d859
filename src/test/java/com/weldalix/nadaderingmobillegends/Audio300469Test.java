/*
 * Runs the shared playlist screen tests on Audio300469, reporting its lastBadHtml field.
 */
package com.weldalix.nadaderingmobillegends;

public class Audio300469Test extends PlaylistScreenTest<Audio300469>
{
    public Audio300469Test()
    {
        super(Audio300469.class);
    }

    @Override
    String lastBadHtml()
    {
        return activity.lastBadHtml;
    }
}
