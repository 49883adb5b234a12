/*
 * A full-screen player streams the media at the "url" intent extra through ExoPlayer. onCreate
 * reads the extra and a saved position, then preparePlayer builds the player, wires it to
 * playerView and starts it. A state listener shows pbProgressBar while buffering and hides it when
 * ready. onSaveInstanceState stores the current position so that a recreated activity resumes near
 * it. releasePlayer frees the player on destroy and on a new intent.
 */
package comm.comquas.elibrary.act

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.elibrary.R
import kotlinx.android.synthetic.main.activity_sample_player.*

class SamplePlayerActivity : AppCompatActivity() {

    // Null until preparePlayer runs and null again after releasePlayer, so every use goes through
    // a safe call.
    private var player: SimpleExoPlayer? = null
    private var url: String = ""
    // Position in milliseconds where playback begins after prepare.
    private var startPosition: Long = 0L

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        releasePlayer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key is written only while a player exists; otherwise getLong in onCreate falls back
        // to 0.
        player?.run {
            outState.putLong("position", this.currentPosition)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, which is why this precedes the
        // layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_sample_player)
        // Without a "url" extra (with or without other extras) only the error dialog is shown.
        if (intent.getStringExtra("url") != null) {
            url = intent.getStringExtra("url")!!
            if (savedInstanceState != null) {
                startPosition = savedInstanceState.getLong("position")
                // Resumes two seconds early so the listener hears some context again: a saved 5000
                // ms becomes 3000 ms, while a saved 1500 ms stays 1500 ms rather than going
                // negative.
                if (startPosition >= 2_000) {
                    startPosition -= 2_000
                }
            } else {
                startPosition = 0L
            }
            preparePlayer()
        } else {
            MyDialogUty.showInfoDialog(
                this@SamplePlayerActivity,
                null,
                "",
                "Error",
                "Error In pass data.",
                getString(android.R.string.yes)
            )
        }

    }

    private fun preparePlayer() {
        // Each call creates a new player; only releasePlayer frees the previous one.
        player = ExoPlayerFactory.newSimpleInstance(this)
        playerView.player = player
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "E-Library")
        )
        // A progressive source plays a single media file at the URI, so any such stream works here
        // despite the variable name.
        val audioSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(url))
        // Prepare the player with the audio source.
        player?.prepare(audioSource)

        // Seeking before playback starts means the first frames come from startPosition, not from
        // zero.
        player?.seekTo(startPosition)
        player?.addListener(object : Player.EventListener {
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

            override fun onSeekProcessed() {}

            override fun onPlayerError(error: ExoPlaybackException) {}

            override fun onPositionDiscontinuity(reason: Int) {}

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

            // Only READY and BUFFERING change the bar; IDLE and ENDED leave it as it was.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        pbProgressBar.visibility = View.GONE
                    }
                    Player.STATE_BUFFERING -> {
                        pbProgressBar.visibility = View.VISIBLE
                    }
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {}

        })
        // Playback starts on its own as soon as enough data is buffered.
        player?.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    private fun releasePlayer() {
        // Clearing the field makes a second call a no-op, so onNewIntent and onDestroy can both
        // call it.
        player?.also { player ->
            player.release()
            this@SamplePlayerActivity.player = null
        }
    }

}
