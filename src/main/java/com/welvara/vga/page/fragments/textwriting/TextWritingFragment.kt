/*
 * Shows a free-writing exercise whose input field and feedback button take the colour of the given
 * level. The level comes through the argument bundle built by newInstance and is read in onCreate
 * before onCreateView uses it for colouring. Pressing the feedback button hands the typed text to
 * sendFeedbackEmail with a subject from the page listener, or shows an alert when the field is
 * empty.
 */
package com.welvara.vga.page.fragments.textwriting

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welvara.vga.R
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.extensions.sendFeedbackEmail
import com.welvara.vga.page.PageListener

private const val ARG_LEVEL = "level"

class TextWritingFragment : Fragment() {
    private lateinit var level: String
    private lateinit var pageCallback: PageListener

    /**
     * Read only inside the focus and click handlers, so it must be set before the user can
     * interact with the view.
     */
    fun setPageListener(pageCallback: PageListener) {
        this.pageCallback = pageCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            level = it.getString(ARG_LEVEL).toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_text_writing, container, false)

        // Drawable.setTint exists from API 21 on, so older devices keep the field's default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val etText = view.findViewById<EditText>(R.id.etText)
            etText.background.setTint(ContextCompat.getColor(view.context, levelColor(level)))
        }

        val buFeedback = view.findViewById<Button>(R.id.buFeedback)
        buFeedback.setBackgroundColor(ContextCompat.getColor(view.context, levelColor(level)))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val clTextWriting = requireView().findViewById<ConstraintLayout>(R.id.clTextWriting)
        // When the root layout itself gains focus, the listener is asked to hide the keyboard for
        // that view.
        clTextWriting.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                pageCallback.onHideSoftKeyboard(v)
            }
        }

        requireView().findViewById<Button>(R.id.buFeedback)
            .setOnClickListener {
                // Only a non-empty field is sent; length() counts every character, so text made
                // only of spaces still passes.
                if(requireView().findViewById<EditText>(R.id.etText).length()>0) {
                    sendFeedbackEmail(
                        view.context, pageCallback.getFeedbackEmailSubject(level),
                        requireView().findViewById<EditText>(R.id.etText).text.toString(),
                        resources.getText(R.string.email_client).toString()
                    )
                }else{
                    AlertDialog.Builder(view.context).apply {
                        setMessage( resources.getText(R.string.empty_text))
                        // The button only dismisses the dialog.
                        setPositiveButton("Ok") { _, _ ->

                        }
                        show()
                    }
                }
            }
    }

    companion object {
        /**
         * Keeping level in the arguments lets the system recreate the fragment with the same
         * level.
         */
        @JvmStatic fun newInstance(level: String) =
            TextWritingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LEVEL, level)
                }
            }
    }
}
