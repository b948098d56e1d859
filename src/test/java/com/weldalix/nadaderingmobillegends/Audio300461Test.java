/*
 * Runs the shared playlist screen tests on Audio300461, reporting its lastHtml field instead.
 */
package com.weldalix.nadaderingmobillegends;

public class Audio300461Test extends PlaylistScreenTest<Audio300461>
{
    public Audio300461Test()
    {
        super(Audio300461.class);
    }

    @Override
    String lastBadHtml()
    {
        return activity.lastHtml;
    }
}
