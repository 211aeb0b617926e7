package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.os.AsyncTask;

/**
 * Common type of the track info loaders, so a screen can hold and cancel whichever one is running.
 * A cancelled task calls no listener (AsyncTask skips onPostExecute once cancelled).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
