/*
 * Hosts the library's onboarding engine in a fragment. newInstance stores the pages and a start
 * index in the arguments. onCreateView inflates the layout, builds a ColouredTextEngine over it,
 * steps to the start page and wires the engine's right-out event to whatever listener is set.
 * Pages of this module's page class are drawn in their own title and description colours, while
 * any other page keeps the library's.
 */
package uk.co.welvavel.common.thirdparty.paperonboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ramotion.paperonboarding.PaperOnboardingEngine
import uk.co.welvavel.common.databinding.OnboardingMainLayoutBinding
import uk.co.welvavel.common.thirdparty.paperonboarding.listeners.PaperOnboardingOnRightOutListener

/**
 * Shows the pages with the paper-onboarding library's engine; swiping left moves on a page.
 */
class PaperOnboardingFragment : Fragment() {
    companion object {
        private const val PAGES = "pages"
        private const val START_INDEX = "start_index"

        /**
         * The pages travel in the bundle as a Serializable and are read back in onCreateView.
         */
        fun newInstance(pages: ArrayList<PaperOnboardingPage>, startIndex: Int): PaperOnboardingFragment {
            val fragment = PaperOnboardingFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(PAGES, pages)
                putInt(START_INDEX, startIndex)
            }
            return fragment
        }
    }

    private var rightOutListener: PaperOnboardingOnRightOutListener? = null

    fun setOnRightOutListener(listener: PaperOnboardingOnRightOutListener) {
        rightOutListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = OnboardingMainLayoutBinding.inflate(inflater, container, false)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val pages = requireArguments().getSerializable(PAGES) as ArrayList<PaperOnboardingPage>
        val engine = ColouredTextEngine(binding.root, pages, requireContext())
        // The lambda reads rightOutListener when the event fires, so a listener set after the view
        // is created still gets it; with none set, the event is dropped.
        engine.setOnRightOutListener { rightOutListener?.onRightOut() }
        // Steps forward startIndex times, e.g. 2 steps shows the third page, and 0 leaves the
        // first.
        repeat(requireArguments().getInt(START_INDEX)) { engine.showNextPage() }
        return binding.root
    }

    /**
     * The library's engine, drawing each page's title and description in the page's colours.
     */
    private class ColouredTextEngine(rootLayout: View, pages: ArrayList<PaperOnboardingPage>, context: Context) :
        PaperOnboardingEngine(rootLayout, ArrayList<com.ramotion.paperonboarding.PaperOnboardingPage>(pages), context) {

        fun showNextPage() {
            toggleContent(false)
        }

        /**
         * Colours child 0 of the view the library builds as the title and child 1 as the
         * description.
         */
        override fun createContentTextView(page: com.ramotion.paperonboarding.PaperOnboardingPage): ViewGroup {
            val textContent = super.createContentTextView(page)
            if (page is PaperOnboardingPage) {
                (textContent.getChildAt(0) as TextView).setTextColor(page.titleColor)
                (textContent.getChildAt(1) as TextView).setTextColor(page.descriptionColor)
            }
            return textContent
        }
    }
}
