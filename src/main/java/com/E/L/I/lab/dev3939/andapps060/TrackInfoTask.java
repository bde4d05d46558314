package com.E.L.I.lab.dev3939.andapps060;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's information off the main thread (AssetInfoTask,
 * DownloadInfoTask, RemoteTrackInfoTask). The screens keep the running one in a field of this type
 * so they can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
