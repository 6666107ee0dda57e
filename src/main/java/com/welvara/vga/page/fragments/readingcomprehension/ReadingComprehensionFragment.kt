/*
 * Runs a reading-comprehension page: the first item of the page's contents is shown as scrollable
 * text, and each later item is asked in turn as a true/false question. A click on either answer
 * button colours that button by whether its tag matches the item's correct option. It then
 * disables both buttons and posts a delayed step on a main-thread handler. That step restores the
 * level colour, moves the shared index forward, and either shows the next question or tells the
 * page listener the contents are finished.
 */
package com.welvara.vga.page.fragments.readingcomprehension

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welvara.vga.R
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.model.Content
import com.welvara.vga.model.Page
import com.welvara.vga.page.PageListener

private const val ARG_LEVEL = "level"
private const val ARG_PAGE = "page"

class ReadingComprehensionFragment : Fragment() {
    private lateinit var level: String
    private lateinit var page: Page
    private lateinit var pageCallback: PageListener
    private lateinit var currentContent: Content
    /**
     * Starts at -1 so the first increment in onViewCreated lands on item 0, the reading text. With
     * three items, 0 is the text, 1 and 2 are questions, and reaching 3 ends the page.
     */
    private var currentContentIndex = -1
    /**
     * Posts the content steps on the main thread so they may touch views; pending posts are
     * cleared in onDestroyView.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Must be set before the view is created, because on a page with a single item the first
     * posted step already calls onContentFinished.
     */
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
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_reading_comprehension, container, false)

        val tvText = view.findViewById<TextView>(R.id.tvText)
        tvText.movementMethod = ScrollingMovementMethod()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val buttonOnClickListener = View.OnClickListener {
            // Correctness is decided only by the clicked button's tag, so each button's tag has to
            // be comparable with correctOptionSequence.
            val buttonClickedWasTheCorrectOne = it.tag == currentContent.correctOptionSequence
            val statusColor = if (buttonClickedWasTheCorrectOne)
                R.color.correctAnswerColor else R.color.incorrectAnswerColor
            it.setBackgroundColor(ContextCompat.getColor(view.context, statusColor))
            // The result colour stays visible for the delay before the next step resets it.
            nextContent(view, false)
        }
        requireView().findViewById<Button>(R.id.buTrue).setOnClickListener(buttonOnClickListener)
        requireView().findViewById<Button>(R.id.buFalse).setOnClickListener(buttonOnClickListener)

        // Requires at least one item; index 0 is the reading text, not a question.
        currentContentIndex++
        currentContent = page.contents[currentContentIndex]
        val tvText = view.findViewById<TextView>(R.id.tvText)
        tvText.text = currentContent.de
        // With zero delay, the first question (item 1) appears at once, or the page finishes at
        // once if there is no item 1.
        nextContent(view, true)
    }

    private fun nextContent(view: View, firstQuestion: Boolean){
        val buTrue = view.findViewById<Button>(R.id.buTrue)
        // Both buttons stay disabled until the posted step shows a new question, so repeated
        // clicks cannot advance more than once; after the last item they are not enabled again.
        buTrue.isEnabled = false
        val buFalse = view.findViewById<Button>(R.id.buFalse)
        buFalse.isEnabled = false

        val timeUntilNextContent: Long = if (firstQuestion){
            0
        }
        else{
            TIME_UNTIL_NEXT_CONTENT_ML
        }
        handler.postDelayed({
            view.findViewById<Button>(R.id.buTrue).setBackgroundColor(
                ContextCompat.getColor(
                    view.context,
                    levelColor(level)
                )
            )
            view.findViewById<Button>(R.id.buFalse).setBackgroundColor(
                ContextCompat.getColor(
                    view.context,
                    levelColor(level)
                )
            )

            currentContentIndex++
            if (currentContentIndex < page.contents.size) {
                currentContent = page.contents[currentContentIndex]

                val tvContent = view.findViewById<TextView>(R.id.tvContent)
                // The safe call skips the update when the layout has no tvContent view.
                tvContent?.let { it.text = currentContent.de }

                buTrue.isEnabled = true
                buFalse.isEnabled = true
            } else {
                // Reached once the index equals the item count, for example index 3 on a
                // three-item page.
                pageCallback.onContentFinished()
            }
        }, timeUntilNextContent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A pending step must not run on the destroyed view or notify a finished page.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val TIME_UNTIL_NEXT_CONTENT_ML: Long = 1500

        @JvmStatic fun newInstance(level: String, page: Page) =
            ReadingComprehensionFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LEVEL, level)
                    putSerializable(ARG_PAGE, page)
                }
            }
    }
}
