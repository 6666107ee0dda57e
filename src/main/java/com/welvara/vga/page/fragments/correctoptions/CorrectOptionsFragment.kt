package com.welvara.vga.page.fragments.correctoptions

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welvara.vga.R
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.model.Content
import com.welvara.vga.model.Page
import com.welvara.vga.page.PageListener

/**
 * Shows the page's contents one at a time, each with option buttons. It moves on after a correct
 * pick or once every option was picked wrong, and calls onContentFinished after the last content.
 */
class CorrectOptionsFragment : Fragment() {

    private lateinit var level: String
    private lateinit var page: Page
    private lateinit var currentContent: Content
    /**
     * Starts at -1 because loadNewContent increments before indexing, so the first content is
     * index 0.
     */
    private var currentContentIndex = -1
    /**
     * Holds the 1-based button ids already picked for the current content. It is cleared on every
     * content change.
     */
    private var selectedOptions = mutableListOf<Int>()
    private var selectedOptionsCount = 0
    private lateinit var pageCallback: PageListener
    private val handler = Handler(Looper.getMainLooper())

    fun setPageListener(pageCallback: PageListener) {
        this.pageCallback = pageCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            level = it.getString(ARG_LEVEL).toString()
            page = it.getSerializable(ARG_PAGE) as Page
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_correct_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        nextContent(view, true)
    }

    /**
     * Buttons are disabled first so no further picks register during the delay. The first content
     * loads without delay, and later ones wait TIME_UNTIL_NEXT_CONTENT_ML.
     */
    private fun nextContent(view: View, firstQuestion: Boolean) {
        val optionsContainer = view.findViewById<TableLayout>(R.id.tlOptions)

        // Disable options
        optionsContainer.touchables.forEach { button ->
            button.isEnabled = false
        }

        handler.postDelayed(Runnable {
            loadNewContent(view, optionsContainer)
        }, if (firstQuestion) 0L else TIME_UNTIL_NEXT_CONTENT_ML)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A pending step must not run on the destroyed view or notify a finished page.
        handler.removeCallbacksAndMessages(null)
    }

    private fun loadNewContent(view: View, optionsContainer: TableLayout) {
        // The old rows and the per-content selection state are reset before the index advances.
        // Stale ids would otherwise block or miscount picks on the new content.
        optionsContainer.removeAllViews()
        selectedOptionsCount = 0
        selectedOptions.clear()
        currentContentIndex++

        if (currentContentIndex < page.contents.size) {
            currentContent = page.contents[currentContentIndex]
            view.findViewById<TextView>(R.id.tvContent)?.text = currentContent.de
            createOptions(view, currentContent)
        } else {
            // The page is finished, notify the listener
            pageCallback.onContentFinished()
        }
    }

    private fun createOptions(view: View, content: Content) {
        // The options callback
        fun onClick(button: View) {
            // Repeat taps on the same button are ignored, so the count only reaches options.size
            // when every option was tried.
            if (selectedOptions.contains(button.id)) {
                return
            }
            selectedOptionsCount++
            selectedOptions.add(button.id)
            // A text search for the id's digits in correctOptionSequence, ignoring case. For
            // example, a sequence "13" marks buttons 1 and 3 as correct.
            if (content.correctOptionSequence.contains(button.id.toString(), true)) {
                // Correct option selected, set the correct answer color
                button.setBackgroundColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.correctAnswerColor
                    )
                )
                // Go to the next content after 1 second
                nextContent(view, false)
            } else {
                // Wrong option selected, set the incorrect answer color
                button.setBackgroundColor(ContextCompat.getColor(view.context, R.color.incorrectAnswerColor))
                if (selectedOptionsCount == currentContent.options.size) {
                    // If we reached the max number of options, it means no correct options were
                    // selected and we continue to the next content
                    // Go to the next content after 1 second
                    nextContent(view, false)
                }
            }
        }

        // A new row starts every BUTTONS_PER_ROW buttons. For example, 7 options give rows of 3, 3
        // and 1.
        var tableRow: TableRow? = null
        content.options.forEachIndexed { index, option ->
            val isFirstInRow = index % BUTTONS_PER_ROW == 0

            // Create a new row if we reached the buttons per row for this page
            if (isFirstInRow) {
                tableRow = TableRow(view.context)
                tableRow?.layoutParams = TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                tableRow?.gravity = Gravity.CENTER_HORIZONTAL
            }

            // Create the button
            val button = LayoutInflater.from(view.context).inflate(R.layout.button_option, tableRow, false) as Button
            // 1-based ids match the digits expected in correctOptionSequence.
            button.id = index + 1
            button.text = option.de
            button.setBackgroundColor(ContextCompat.getColor(view.context, levelColor(level)))
            button.setOnClickListener { onClick(it) }

            // Add the button to the row
            tableRow?.addView(button)

            // The row is attached when its first button is created. Later buttons go into the same
            // row object, which is already in the table.
            if (isFirstInRow) {
                // Add row to the table
                view.findViewById<TableLayout>(R.id.tlOptions).addView(tableRow)
            }
        }
    }

    companion object {
        private const val ARG_LEVEL = "level"
        private const val ARG_PAGE = "page"
        const val BUTTONS_PER_ROW = 3
        // The interval to show the next content
        const val TIME_UNTIL_NEXT_CONTENT_ML = 1000L

        /**
         * Level and page travel in arguments so onCreate can read them back when the fragment is
         * recreated.
         */
        @JvmStatic
        fun newInstance(level: String, page: Page) = CorrectOptionsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_LEVEL, level)
                putSerializable(ARG_PAGE, page)
            }
        }
    }
}
