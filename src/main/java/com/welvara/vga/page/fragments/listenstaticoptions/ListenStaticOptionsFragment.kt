/*
 * Shows the page's first content as a listening exercise: it asks the page listener to add an
 * audio fragment for the content's audio, then builds centered rows of image buttons, one per
 * option, whose SVG images the listener loads. Tapping a button plays that option's own audio
 * through a single MediaPlayer that is replaced on each tap and released when the view is
 * destroyed. The page and level come from the arguments set by newInstance, and setPageListener
 * must be called before the view is created, since onViewCreated uses the listener at once.
 */
package com.welvara.vga.page.fragments.listenstaticoptions

import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.welvara.vga.R
import com.welvara.vga.model.Content
import com.welvara.vga.model.Page
import com.welvara.vga.page.PageListener
import kotlin.math.roundToInt

class ListenStaticOptionsFragment : Fragment() {

    private lateinit var level: String
    private lateinit var page: Page
    private lateinit var content: Content
    /**
     * Holds at most one player at a time; the isInitialized checks let release run only after the
     * first tap has created one.
     */
    private lateinit var mpSingle: MediaPlayer
    private lateinit var pageCallback: PageListener

    fun setPageListener(pageCallback: PageListener) {
        this.pageCallback = pageCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the argument is missing, toString yields the text "null" rather than a null
            // value.
            level = it.getString(ARG_LEVEL).toString()
            page = it.getSerializable(ARG_PAGE) as Page
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_listen_static_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Use the first content of the page
        content = page.contents.first()

        // Add the audio fragment for the content
        pageCallback.addAudioFragment(level, content.audioPath)

        createOptions(view, content)
    }

    private fun createOptions(view: View, content: Content) {
        // The options callback
        fun onClick(button: View) {
            // Button ids are index + 1, so subtracting 1 gets the option back; the third button
            // has id 3 and plays options[2].
            val option = content.options[button.id - 1]
            // The previous player is released before a new one is created, so rapid taps stop the
            // old sound instead of stacking players.
            if (this::mpSingle.isInitialized) {
                mpSingle.release()
            }
            mpSingle = MediaPlayer.create(view.context, pageCallback.getAudioUri(option.audioPath))
            mpSingle.start()
        }

        // Each button takes 18% of the screen width
        val buttonWidth = (resources.displayMetrics.widthPixels * 0.18).roundToInt()

        var linearLayout: LinearLayout? = null
        content.options.forEachIndexed { index, option ->
            val isFirstInRow = index % BUTTONS_PER_ROW == 0

            // Create a new row if we reached the buttons per row for this page
            if (isFirstInRow) {
                // A new row starts at each multiple of BUTTONS_PER_ROW; seven options give rows of
                // five and two, starting at indexes 0 and 5.
                linearLayout = LinearLayout(view.context)
                linearLayout?.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                        weight = 1f
                }
                linearLayout?.gravity = Gravity.CENTER_HORIZONTAL
                linearLayout?.orientation = LinearLayout.HORIZONTAL
            }

            // Create the button
            val imageButton = LayoutInflater.from(view.context).inflate(R.layout.image_button_option, null, false) as ImageButton
            imageButton.id = index + 1
            imageButton.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Width is fixed at 18% of the display width, so a full row of five buttons spans
                // 90% of it.
                width = buttonWidth
            }
            val imageUri = pageCallback.getImageUri(option.imagePath)
            pageCallback.loadSvgImage(imageUri, imageButton)
            imageButton.setOnClickListener { onClick(it) }

            // Add the button to the row
            linearLayout?.addView(imageButton)

            // The row is added to the container once, when it is created; buttons added to it
            // afterwards still show because it is the same view object.
            if (isFirstInRow) {
                // Add row to the container
                view.findViewById<LinearLayout>(R.id.llStaticOptions).addView(linearLayout)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Frees the player when the view goes away, so sound does not outlive the screen.
        if (this::mpSingle.isInitialized) {
            mpSingle.release()
        }
    }

    companion object {
        private const val ARG_LEVEL = "level"
        private const val ARG_PAGE = "page"
        const val BUTTONS_PER_ROW = 5

        @JvmStatic
        fun newInstance(level: String, page: Page) = ListenStaticOptionsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_LEVEL, level)
                putSerializable(ARG_PAGE, page)
            }
        }
    }
}
