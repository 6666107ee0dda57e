/*
 * A listening game in which, after Start, images of randomly chosen options appear at random spots
 * in a frame, one per second, and each is removed eight seconds later. Every four seconds the
 * audio of one visible option is played, and that option becomes the target. Tapping an image
 * swaps it for the correct or incorrect picture, depending on whether its tag matches the target.
 * start() creates three main-looper handlers whose runnables re-post themselves. stop() clears the
 * frame and calls end(), which releases the player and drops every pending callback.
 */
package com.welvara.vga.page.fragments.listendynamicoptions

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welvara.vga.R
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.model.Content
import com.welvara.vga.model.Option
import com.welvara.vga.model.Page
import com.welvara.vga.page.PageListener
import java.io.Serializable
import kotlin.random.Random

class ListenDynamicOptionsFragment : Fragment() {
  private lateinit var fragmentView: View
  private lateinit var level: String
  /**
   * Stays dark gray unless onCreate finds arguments and maps the level to a colour.
   */
  private var levelColor: Int = R.color.colorDarkGray
  private lateinit var page: Page

  internal lateinit var content: Content
  internal lateinit var pageCallback: PageListener
  private lateinit var correctImagePathUri: Uri
  private lateinit var incorrectImagePathUri: Uri
  /**
   * Compared with the tag (option.de) of each tapped image; until the first target tick, taps are
   * checked against this initial value.
   */
  internal var targetLetter = "a"

  /**
   * Reassigned on every target tick, so end() can release only the most recent player.
   */
  internal lateinit var mpSingle: MediaPlayer

  // handlers and runnables are kept for a programmatic stop
  internal lateinit var optionHandler: Handler
  internal lateinit var removeHandler: Handler
  internal lateinit var targetHandler: Handler
  private lateinit var optionRunnable: Runnable
  /**
   * Overwritten by each option tick; cancellation goes through removeHandler as a whole, not
   * through this reference.
   */
  internal lateinit var removeRunnable: Runnable
  private lateinit var targetRunnable: Runnable

  /**
   * The same option can be drawn more than once, so entries may repeat; each removal drops one
   * matching entry.
   */
  internal var visibleOptions: MutableList<Option> = mutableListOf()

  fun setPageListener(pageCallback: PageListener) {
    this.pageCallback = pageCallback
  }

  companion object {
    private const val ARG_LEVEL = "level"
    private const val ARG_PAGE = "page"
    /**
     * All three timings are in milliseconds and are used as postDelayed delays.
     */
    const val TIME_BETWEEN_DYNAMIC_OPTIONS_ML = 1000L
    const val DYNAMIC_OPTION_LIFE_TIME_ML = 8000L
    const val TIME_UNTIL_NEW_TARGET = 4000L

    @JvmStatic
    fun newInstance(level: String, page: Page) = ListenDynamicOptionsFragment().apply {
      arguments = Bundle().apply {
        putString(ARG_LEVEL, level)
        putSerializable(ARG_PAGE, page)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      level = it.getString(ARG_LEVEL).toString()
      levelColor = levelColor(level)
      page = it.getSerializable(ARG_PAGE) as Page
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    fragmentView = inflater.inflate(R.layout.fragment_listen_dynamic_options, container, false)
    val buStart: Button = fragmentView.findViewById(R.id.buStart)
    // Both buttons start in the level colour; onViewCreated then greys out and disables Stop.
    buStart.setBackgroundColor(ContextCompat.getColor(fragmentView.context, levelColor))
    val buStop: Button = fragmentView.findViewById(R.id.buStop)
    buStop.setBackgroundColor(ContextCompat.getColor(fragmentView.context, levelColor))
    return fragmentView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // stop button starts inactive
    requireView()
      .findViewById<Button>(R.id.buStop)
      .setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorDarkGray))
    requireView().findViewById<Button>(R.id.buStop).isEnabled = false

    // content serves as a scratch variable: index 0 gives the correct image and index 1 the
    // incorrect one, and it ends on index 2, whose options feed the game. The page therefore needs
    // at least three contents.
    content = page.contents[0]
    correctImagePathUri = pageCallback.getImageUri(content.imagePath)
    content = page.contents[1]
    incorrectImagePathUri = pageCallback.getImageUri(content.imagePath)
    content = page.contents[2]

    // The clicked button is passed as v and is used only for its context.
    requireView().findViewById<Button>(R.id.buStart).setOnClickListener { start(it) }
    requireView().findViewById<Button>(R.id.buStop).setOnClickListener { stop(it) }
  }

  private fun start(v: View) {

    // set ui elements
    requireView().findViewById<Button>(R.id.buStart).isEnabled = false
    requireView()
      .findViewById<Button>(R.id.buStart)
      .setBackgroundColor(ContextCompat.getColor(v.context, R.color.colorDarkGray))

    requireView()
      .findViewById<Button>(R.id.buStop)
      .setBackgroundColor(ContextCompat.getColor(v.context, levelColor))
    requireView().findViewById<Button>(R.id.buStop).isEnabled = true

    /**
     * listener for option tap
     */
    val optionImageTapListener = View.OnClickListener {
      val ivOption = it as ImageView
      if (ivOption.tag == targetLetter) {
        pageCallback.loadSvgImage(correctImagePathUri, ivOption)
      } else {
        pageCallback.loadSvgImage(incorrectImagePathUri, ivOption)
      }
    }

    // set basic variables for position calculations
    val widthPixels = resources.displayMetrics.widthPixels
    val heightPixels = resources.displayMetrics.heightPixels

    // a handler for creating new options
    optionHandler = Handler(Looper.getMainLooper())
    // one handler for removing all options again, so end() cancels every pending removal
    removeHandler = Handler(Looper.getMainLooper())
    optionRunnable = object : Runnable {
      override fun run() {
        val ivOption = ImageView(v.context)
        // triggering next option
        val option = content.options[Random.nextInt(content.options.size)]
        ivOption.tag = option.de
        // load option image
        val optionImagePathUri = pageCallback.getImageUri(option.imagePath)
        pageCallback.loadSvgImage(optionImagePathUri, ivOption)

        val params = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // calculate position/size and set options
        params.width = (widthPixels * 0.15).toInt()
        params.height = (heightPixels * 0.15).toInt()
        params.leftMargin = Random.nextInt(params.width, requireView().findViewById<FrameLayout>(R.id.flListenDynamicOptions).width - params.width)
        params.topMargin = Random.nextInt(params.height, requireView().findViewById<FrameLayout>(R.id.flListenDynamicOptions).height - params.height)
        ivOption.layoutParams = params

        ivOption.setOnClickListener(optionImageTapListener)
        requireView().findViewById<FrameLayout>(R.id.flListenDynamicOptions).addView(ivOption)
        visibleOptions.add(option)

        // removing the option again after a certain time
        removeRunnable = object : Runnable {
          override fun run() {
            // the view may already be gone
            val flListenDynamicOptions = view?.findViewById<FrameLayout>(R.id.flListenDynamicOptions)
            if (flListenDynamicOptions != null) {
              flListenDynamicOptions
                .removeView(ivOption)
              visibleOptions.remove(option)
            }
          }
        }
        // Each option schedules its own removal eight seconds later and re-posts the creator after
        // one second, so about eight options are on screen at once.
        removeHandler.postDelayed(removeRunnable, ListenDynamicOptionsFragment.DYNAMIC_OPTION_LIFE_TIME_ML)
        optionHandler.postDelayed(this, ListenDynamicOptionsFragment.TIME_BETWEEN_DYNAMIC_OPTIONS_ML)
      }
    }
    // The first option appears one second after Start.
    optionHandler.postDelayed(optionRunnable, ListenDynamicOptionsFragment.TIME_BETWEEN_DYNAMIC_OPTIONS_ML)

    // a handler for getting new calls for target based on
    // just currently visible options
    targetHandler = Handler(Looper.getMainLooper())
    targetRunnable = object : Runnable {
      override fun run() {
        // calculate next Option - should not be first visibleOption or just loaded oldTarget (in case not yet clicked)
        val oldTarget = targetLetter
        // When every visible option is the oldest one or the old target, any visible one will do.
        val option = visibleOptions.filter { it != visibleOptions.first() && it.de != oldTarget }
          .ifEmpty { visibleOptions }.random()
        targetLetter = option.de
        // play next target
        mpSingle = MediaPlayer.create(v.context, pageCallback.getAudioUri(option.audioPath))
        // dont forget to release
        mpSingle.setOnCompletionListener {
          it.release()
        }
        mpSingle.start()
        // A new target comes every four seconds whether or not anything was tapped.
        targetHandler.postDelayed(this, ListenDynamicOptionsFragment.TIME_UNTIL_NEW_TARGET)
      }
    }
    targetHandler.postDelayed(targetRunnable, ListenDynamicOptionsFragment.TIME_UNTIL_NEW_TARGET)
  }

  private fun stop(v: View) {
    // disable button and reset color
    requireView().findViewById<Button>(R.id.buStop).isEnabled = false
    requireView()
      .findViewById<Button>(R.id.buStop)
      .setBackgroundColor(ContextCompat.getColor(v.context, R.color.colorDarkGray))

    // clear all visible options
    visibleOptions.clear()
    requireView().findViewById<FrameLayout>(R.id.flListenDynamicOptions)?.removeAllViews()

    end()

    // enable button and reset color
    requireView()
      .findViewById<Button>(R.id.buStart)
      .setBackgroundColor(ContextCompat.getColor(v.context, levelColor))
    requireView().findViewById<Button>(R.id.buStart).isEnabled = true

  }

  override fun onPause() {
    super.onPause()
    // Pausing runs the full stop, so the buttons are reset and the user must press Start again
    // after resuming.
    stop(fragmentView)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Cancels any callbacks left when the view goes away without a pause having stopped the game.
    end()
  }

  /**
   * The isInitialized checks allow end() to run before start() has ever assigned the player and
   * handlers.
   */
  private fun end () {
    if (::mpSingle.isInitialized) {
      mpSingle.release()
    }
    if (::removeHandler.isInitialized) {
      removeHandler.removeCallbacksAndMessages(null)
    }
    if (::optionHandler.isInitialized) {
      optionHandler.removeCallbacksAndMessages(null)
    }
    if (::targetHandler.isInitialized) {
      targetHandler.removeCallbacksAndMessages(null)
    }
  }
}
