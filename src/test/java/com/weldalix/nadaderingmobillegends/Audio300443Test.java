/*
 * Runs the shared playlist screen tests on Audio300443, reporting its lastBadHtml field.
 */
package com.weldalix.nadaderingmobillegends;

public class Audio300443Test extends PlaylistScreenTest<Audio300443>
{
    public Audio300443Test()
    {
        super(Audio300443.class);
    }

    @Override
    String lastBadHtml()
    {
        return activity.lastBadHtml;
    }
}
