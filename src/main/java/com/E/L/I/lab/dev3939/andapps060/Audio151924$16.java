/*
 * Passes the results of an HtmlInfoTask for one AudioItem to the activity: results go to
 * access$3300 with the item, and only messages with code -3 or -1 are kept as htmlInfoError.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151924$16
    implements HtmlInfoTask.ResultListener
{

    final Audio151924 activity;
    final AudioItem item;

    Audio151924$16(Audio151924 audio151924, AudioItem audioitem)
    {
        activity = audio151924;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        Audio151924.access$3300(activity, item, listenerstats);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            activity.htmlInfoError = s;
            return;
        }
    }
}
