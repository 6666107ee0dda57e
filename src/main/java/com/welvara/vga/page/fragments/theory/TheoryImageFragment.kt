/*
 * Builds a page that shows a single theory image in a zoomable PhotoView. newInstance packs the
 * level and Page into the fragment's arguments, and onCreate reads them back. The host must call
 * setPageListener before the view is created, because onCreateView asks that listener both to
 * resolve the image path into a URI and to load the SVG into the view.
 */
package com.welvara.vga.page.fragments.theory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.github.chrisbanes.photoview.PhotoView
import com.welvara.vga.R
import com.welvara.vga.model.Page
import com.welvara.vga.page.PageListener

class TheoryImageFragment: Fragment() {

    companion object {
        private const val ARG_LEVEL = "level"
        private const val ARG_PAGE = "page"

        @JvmStatic
        fun newInstance(level: String, page: Page): TheoryImageFragment {
            return TheoryImageFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LEVEL, level)
                    putSerializable(ARG_PAGE, page)
                }
            }
        }
    }

    private lateinit var pageCallback: PageListener
    private lateinit var page: Page
    private lateinit var level: String

    fun setPageListener(pageCallback: PageListener) {
        this.pageCallback = pageCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle, page and level stay uninitialized, and onCreateView then fails
        // when it reads page.
        this.arguments?.let {
            level = it.getString(ARG_LEVEL).toString()
            page = it.getSerializable(ARG_PAGE) as Page
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_theory_image, container, false)
        // Only the first entry of contents is shown; an empty contents list makes first() throw
        // NoSuchElementException.
        val uri = pageCallback.getImageUri(page.contents.first().imagePath)
        val pvTheory = view.findViewById<PhotoView>(R.id.pvTheory)
        // Loading is handed to the listener, so this fragment holds no image state of its own.
        pageCallback.loadSvgImage(uri, pvTheory)
        return view
    }
}
