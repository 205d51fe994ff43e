package com.mitato.Gorgwasof;

import android.os.AsyncTask;

/** Common type of the screens' track-info tasks (they only cancel it). */
public abstract class TrackInfoTask<P, T> extends AsyncTask<P, Void, T>
{
}
