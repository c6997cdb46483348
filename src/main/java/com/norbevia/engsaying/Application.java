/*
 * Gives the process one static slot, mContext, which MainActivity sets in onCreate and clears in
 * onDestroy.
 */
package com.norbevia.engsaying;

import android.content.Context;

/**
 * mContext holds the running MainActivity, so the push service can start the dialog from an
 * activity context. It is null while no MainActivity exists.
 */
public class Application extends android.app.Application {
    public static Context mContext;
}
