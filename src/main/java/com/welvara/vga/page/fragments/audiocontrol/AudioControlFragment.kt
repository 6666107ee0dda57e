package com.welvara.vga.page.fragments.audiocontrol

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welvara.vga.R
import com.welvara.vga.extensions.levelColor

private const val ARG_LEVEL = "level"
private const val ARG_AUDIO_PATH = "audio_path"

class AudioControlFragment : Fragment() {

    private var mpIsPaused = false
    private lateinit var level: String
    private var levelColor = R.color.colorDarkGray
    private lateinit var fragmentView: View
    private lateinit var mpSingle: MediaPlayer
    private lateinit var audioPathUri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, level and audioPathUri stay uninitialised and first use throws.
        arguments?.let {
            // A missing level becomes the text "null" instead of null.
            this.level = it.getString(ARG_LEVEL).toString()
            levelColor = levelColor(level)

            // newInstance must supply the uri; without it this throws here.
            audioPathUri = it.getParcelable(ARG_AUDIO_PATH)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_audio_control, container, false)


        // Only play starts in the level colour; pause and stop start grayed out
        fragmentView.findViewById<Button>(R.id.buPlay).setBackgroundColor(ContextCompat.getColor(fragmentView.context, levelColor))
        fragmentView.findViewById<Button>(R.id.buPause).setBackgroundColor(ContextCompat.getColor(fragmentView.context, R.color.colorDarkGray))
        fragmentView.findViewById<Button>(R.id.buStop).setBackgroundColor(ContextCompat.getColor(fragmentView.context, R.color.colorDarkGray))


        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up buttons onclick listener to mp control method
        view.apply {
            initMediaPlayer(view.context)

            view.findViewById<Button>(R.id.buPlay).setOnClickListener {
                mpPlay(it.context)
            }

            view.findViewById<Button>(R.id.buPause).setOnClickListener {
                mpPause(it.context)
            }

            view.findViewById<Button>(R.id.buStop).setOnClickListener {
                mpStop(it.context)
            }

        }
    }

    /**
     * Initialize the media player
     */
    private fun initMediaPlayer(context: Context) {
        mpSingle = MediaPlayer.create(context, audioPathUri)

        // On completion the finished player is released and replaced by a fresh one, then mpStop
        // resets the flag and buttons to the idle layout.
        mpSingle.setOnCompletionListener {
            it.release()
            mpSingle = MediaPlayer.create(context, audioPathUri)
            mpStop(context)
        }
    }

    /**
     * Media Player Control
     */
    private fun mpPlay(context: Context) {
        // A stopped player cannot start again without being prepared, so every play except a
        // resume from pause releases the old player and starts on a freshly created one.
        if (!mpIsPaused) {
            mpSingle.release()
            initMediaPlayer(context)
        }

        mpSingle.start()

        // Button enable/disable set
        view!!.apply {
            this.findViewById<Button>(R.id.buPlay).isEnabled = false
            this.findViewById<Button>(R.id.buPlay).setBackgroundColor(ContextCompat.getColor(context, R.color.colorDarkGray))
            this.findViewById<Button>(R.id.buPause).isEnabled = true
            this.findViewById<Button>(R.id.buPause).setBackgroundColor(ContextCompat.getColor(context, levelColor))
            this.findViewById<Button>(R.id.buStop).isEnabled = true
            this.findViewById<Button>(R.id.buStop).setBackgroundColor(ContextCompat.getColor(context, levelColor))
        }
    }

    private fun mpPause(context: Context) {
        // pause() is only valid while playing, so pausing an idle or stopped player only updates
        // the buttons. The flag is set only for a player that was paused, so the next play
        // resumes it; after a stop the next play creates a new one.
        if (mpSingle.isPlaying) {
            mpSingle.pause()
            mpIsPaused = true
        }

        // Button enable/disable set
        view!!.apply {
            this.findViewById<Button>(R.id.buPlay).isEnabled = true
            this.findViewById<Button>(R.id.buPlay).setBackgroundColor(ContextCompat.getColor(context, levelColor))
            this.findViewById<Button>(R.id.buPause).isEnabled = false
            this.findViewById<Button>(R.id.buPause).setBackgroundColor(ContextCompat.getColor(context, R.color.colorDarkGray))
            this.findViewById<Button>(R.id.buStop).isEnabled = true
            this.findViewById<Button>(R.id.buStop).setBackgroundColor(ContextCompat.getColor(context, levelColor))
        }
    }

    private fun mpStop(context: Context) {
        mpSingle.stop()

        // Cleared so the next play creates a new player.
        mpIsPaused = false

        // Button enable/disable set
        view!!.apply {
            this.findViewById<Button>(R.id.buPlay).isEnabled = true
            this.findViewById<Button>(R.id.buPlay).setBackgroundColor(ContextCompat.getColor(context, levelColor))
            this.findViewById<Button>(R.id.buPause).isEnabled = false
            this.findViewById<Button>(R.id.buPause).setBackgroundColor(ContextCompat.getColor(context, R.color.colorDarkGray))
            this.findViewById<Button>(R.id.buStop).isEnabled = false
            this.findViewById<Button>(R.id.buStop).setBackgroundColor(ContextCompat.getColor(context, R.color.colorDarkGray))
        }
    }

    /**
     * Audio control lifecycle
     */
    override fun onPause() {
        super.onPause()

        // The buttons live in fragmentView, so its context is used for colours while the fragment
        // is paused.
        val context = fragmentView.context
        mpPause(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is tied to this view; onViewCreated creates a new one if the view is rebuilt.
        mpSingle.release()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param level current setting level
         * @param audioPathUri uri of the audio to play
         * @return A new instance of fragment AudioControlFragment.
         */
        @JvmStatic
        fun newInstance(
            level: String,
            audioPathUri: Uri
        ) =
            AudioControlFragment().apply {
                // Arguments are kept in the bundle so they survive the fragment being recreated.
                arguments = Bundle().apply {
                    putString(ARG_LEVEL, level)
                    putParcelable(ARG_AUDIO_PATH, audioPathUri)
                }
            }
    }

}
