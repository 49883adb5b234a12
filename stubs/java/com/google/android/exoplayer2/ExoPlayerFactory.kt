/*
 * Stand-in for com.google.android.exoplayer2.ExoPlayerFactory, which the served ExoPlayer (2.14.2)
 * no longer has. Only the form the app calls, newSimpleInstance(context), handing on to
 * SimpleExoPlayer.Builder.
 */
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {

    @JvmStatic
    fun newSimpleInstance(context: Context): SimpleExoPlayer {
        return SimpleExoPlayer.Builder(context).build()
    }
}
