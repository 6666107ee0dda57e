/*
 * Runs one page of listening-comprehension items in sequence: the first content only supplies the
 * audio that the page listener plays, and each later content is shown either as tappable options
 * or as a free-text question. onCreate reads the level and the serialized page from the arguments
 * that newInstance builds, and onViewCreated relies on both. Every advance goes through
 * nextContent, which locks the current controls and posts startNextContent on the main-thread
 * handler. startNextContent resets the per-item selection state, moves the index forward, and then
 * either renders the next item or tells the listener the page is finished. Written answers collect
 * in feedBackText and are emailed once the last item is answered.
 */
package com.welvara.vga.page.fragments.oralcomprehension

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.welvara.vga.R
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.extensions.sendFeedbackEmail
import com.welvara.vga.model.Content
import com.welvara.vga.model.Page
import com.welvara.vga.page.PageListener

class OralComprehensionFragment : Fragment() {

    private lateinit var level: String
    /**
     * Stays dark gray when no arguments were supplied; otherwise it is replaced by the colour for
     * the level.
     */
    private var levelColor = R.color.colorDarkGray
    private lateinit var page: Page
    /**
     * Index into page.contents; entry 0 is the audio entry, so questions start at 1.
     */
    private var currentContentIndex: Int = 0
    private lateinit var currentContent: Content
    /**
     * Reset by startNextContent for each item; it is compared with the option count to detect that
     * every option has been tried.
     */
    private var selectedOptionsCount = 0
    /**
     * Holds the ids of radio buttons already tapped, so each option is counted only once.
     */
    private var selectedOptions: MutableList<Int> = mutableListOf()

    /**
     * Grows with each answered text question and is sent as the email body after the last one.
     */
    private var feedBackText: String = ""
    private lateinit var pageCallback: PageListener
    /**
     * Bound to the main looper so that delayed advances touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Must be called before the view is created, because onViewCreated uses pageCallback at once;
     * otherwise the lateinit access throws.
     */
    fun setPageListener(pageCallback: PageListener) {
        this.pageCallback = pageCallback
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Because toString is called on the nullable result, a missing level becomes the text
            // "null" instead of failing.
            level = it.getString(ARG_LEVEL).toString()
            levelColor = levelColor(level)
            // The page must be present; casting a missing entry to Page throws.
            page = it.getSerializable(ARG_PAGE) as Page
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_oral_comprehension, container, false)
        view.findViewById<Button>(R.id.buFeedback)
            .setBackgroundColor(ContextCompat.getColor(view.context, levelColor))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Entry 0 only provides the audio path; it is never rendered as a question.
        currentContent = page.contents[currentContentIndex]
        pageCallback.addAudioFragment(level, currentContent.audioPath)
        // The zero delay shows the first question immediately, and because startNextContent
        // increments first, that question is entry 1.
        nextContent(view, true)

        requireView().findViewById<ConstraintLayout>(R.id.clOralComprehension)
            .onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Tapping the layout area moves focus away from the text field and closes the
                // keyboard.
                if (hasFocus) {
                    pageCallback.onHideSoftKeyboard(v)
                }
            }
        }

        requireView().findViewById<Button>(R.id.buFeedback).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty answer shows a dialog and leaves the item in place.
                if (requireView().findViewById<EditText>(R.id.etText).length() > 0) {
                    // Appends the question text and the typed answer, each followed by a blank
                    // line, so earlier answers are kept.
                    feedBackText += view.findViewById<TextView>(R.id.tvContent2).text.toString() + "\n\n" +
                            requireView().findViewById<EditText>(R.id.etText).text + "\n\n"
                    // On the last item the collected text is emailed instead of advancing, because
                    // no item follows.
                    if (currentContentIndex == page.contents.size - 1) {
                        sendFeedbackEmail(view.context,
                            pageCallback.getFeedbackEmailSubject(level),
                            feedBackText,
                            resources.getText(R.string.email_client).toString()
                        )
                    } else {
                        nextContent(view, false)
                    }
                } else {
                    val emptyTextDialog = AlertDialog.Builder(view.context)
                    emptyTextDialog.setMessage(resources.getText(R.string.empty_text))
                    emptyTextDialog.setPositiveButton("Ok", { _, _ -> })
                    emptyTextDialog.show()
                }
            }
        })
    }


    private fun nextContent(view: View, firstQuestion: Boolean) {
        // Disabling the current options and the feedback button first stops taps during the
        // delay from counting again or starting a second advance.
        view.findViewById<RadioGroup>(R.id.rgOptions).touchables.forEach {
            it.isEnabled = false
        }
        view.findViewById<Button>(R.id.buFeedback).isEnabled = false
        // The first item appears at once; later items wait TIME_UNTIL_NEXT_CONTENT_ML so the
        // coloured result stays visible.
        handler.postDelayed({
            startNextContent(view)
        }, if (firstQuestion) 0L else TIME_UNTIL_NEXT_CONTENT_ML)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A pending advance must not run on the destroyed view.
        handler.removeCallbacksAndMessages(null)
    }

    private fun startNextContent(view: View) {
        //Remove all childviews from radiogroup from last content
        view.findViewById<RadioGroup>(R.id.rgOptions).removeAllViews()
        selectedOptionsCount = 0
        selectedOptions.clear()
        // The increment comes before the range check: with 3 contents and index 2, it becomes 3
        // and the page is reported finished.
        currentContentIndex++
        if (currentContentIndex < page.contents.size) {
            currentContent = page.contents[currentContentIndex]

            when (currentContent.type) {
                CONTENT_TYPE_TEXT_QUESTION -> {
                    textQuestionContent(view)
                }
                CONTENT_TYPE_CORRECT_OPTION -> {
                    correctOptionContent(view, currentContent)
                }
                else -> {
                    // A content type that is not recognised ends the page rather than showing an
                    // empty item.
                    pageCallback.onContentFinished()
                }
            }
        } else {
            pageCallback.onContentFinished()
        }
    }

    private fun correctOptionContent(view: View, content: Content) {

        view.findViewById<TextView>(R.id.tvContent)?.let {
            it.text = currentContent.de
        }

        val listener = View.OnClickListener { v ->
            val rb = v as RadioButton
            // Taps on an option that was already chosen change nothing.
            if (!selectedOptions.contains(rb.id)) {
                selectedOptionsCount++
                selectedOptions.add(rb.id)

                // Option ids are 1-based positions, and correctOptionSequence is searched as text
                // for the id. With sequence "2", a tap on the second option turns it green and
                // advances.
                if (content.correctOptionSequence.contains(rb.id.toString(), true)) {
                    rb.setTextColor(
                        ContextCompat.getColor(
                            view.context,
                            R.color.correctAnswerColor
                        )
                    )
                    nextContent(view, false)
                } else {
                    rb.setTextColor(
                        ContextCompat.getColor(
                            view.context,
                            R.color.incorrectAnswerColor
                        )
                    )
                    // A wrong answer advances only after every option has been tapped, for example
                    // on the third wrong tap when there are three options.
                    if (selectedOptionsCount == currentContent.options.size) {
                        nextContent(view, false)
                    }
                }
            }
        }

        var optionId = 0
        content.options.forEach { option ->
            val radioButton = LayoutInflater.from(view.context).inflate(
                R.layout.radio_button_option,
                view.findViewById<RadioGroup>(R.id.rgOptions), false
            ) as RadioButton


            // Ids are assigned 1, 2, 3… in option order, which is what the listener compares
            // against correctOptionSequence.
            optionId++
            radioButton.id = optionId
            radioButton.text = option.de

            // buttonTintList exists only from API 21, so older devices keep the default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                radioButton.buttonTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(view.context, levelColor))
            }
            radioButton.setOnClickListener(listener)

            view.findViewById<RadioGroup>(R.id.rgOptions).addView(radioButton)
        }

    }

    private fun textQuestionContent(view: View) {

        // Text questions use tvContent2 and the edit field in place of tvContent.
        view.findViewById<TextView>(R.id.tvContent).visibility = View.GONE
        view.findViewById<TextView>(R.id.tvContent2).visibility = View.VISIBLE

        view.findViewById<TextView>(R.id.tvContent2)?.let {
            it.text = currentContent.de
        }
        view.findViewById<EditText>(R.id.etText).visibility = View.VISIBLE
        view.findViewById<EditText>(R.id.etText).setText("")

        view.findViewById<Button>(R.id.buFeedback).visibility = View.VISIBLE
        // Re-enabled here because nextContent disabled it before the advance.
        view.findViewById<Button>(R.id.buFeedback).isEnabled = true
        // On the last item the button label changes to the feedback text, matching the click
        // handler's email branch.
        if (currentContentIndex == page.contents.size - 1) {
            requireView().findViewById<Button>(R.id.buFeedback).text =
                resources.getText(R.string.feedback)
        }
    }


    companion object {
        private const val ARG_LEVEL = "level"
        private const val ARG_PAGE = "page"
        const val CONTENT_TYPE_TEXT_QUESTION = "text_question"
        const val CONTENT_TYPE_CORRECT_OPTION = "correct_option"
        /**
         * Delay in milliseconds between answering an item and showing the next one.
         */
        const val TIME_UNTIL_NEXT_CONTENT_ML = 1000L

        @JvmStatic
        fun newInstance(level: String, page: Page) =
            OralComprehensionFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LEVEL, level)
                    putSerializable(ARG_PAGE, page)
                }
            }
    }
}
