/*
 * Shows a five-page full-screen intro and finishes when the fragment's right-out callback fires.
 * onCreate loads theme colours and installs a listener that hides the status bar again whenever it
 * reappears. onStart then builds the pages, which read those colours, and puts a fresh onboarding
 * fragment into the container. Immersive mode is also applied again whenever the window regains
 * focus.
 */
package net.lanveria.headsupa

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.thirdparty.paperonboarding.PaperOnboardingFragment
import uk.co.welvavel.common.thirdparty.paperonboarding.PaperOnboardingPage
import uk.co.welvavel.common.thirdparty.paperonboarding.listeners.PaperOnboardingOnRightOutListener

// Multi-page onboarding screen.

class OnboardingActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "OBA"
    }

    /**
     * Recreated on each setupOnboarding call, so it always refers to the fragment from the latest
     * start.
     */
    private lateinit var onBoardingFragment: PaperOnboardingFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "oncreate")

        // Must run before setupOnboarding in onStart, which reads text colours from the same theme
        // instance.
        NotifyaTheme.getInstance().loadColors(this)

        val decorView = window.decorView
        // Fires on every system UI visibility change. Testing the FULLSCREEN bit means only a
        // shown status bar triggers hiding, so the listener does not react again to its own
        // change.
        decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                // The status bar became visible again, so hide it.
                hideStatusBar()
            }
        }

        setContentView(R.layout.activity_onboarding)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back to this activity builds the pages again and swaps in
        // a new fragment.
        setupOnboarding()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // TIME TO HIDE THE STATUS BAR
        if (hasFocus) {
            hideStatusBar()
        }
    }

    private fun hideStatusBar() {
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly without clearing these flags. The
        // LAYOUT_ flags lay content out as if the bars were hidden, so it does not shift when they
        // appear.
        val decorView = window.decorView
        // Hide the status and navigation bars.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun setupOnboarding() {
        Log.d(TAG, "setupOnboarding")

        val theme = NotifyaTheme.getInstance()
        // All five pages share the background colour, icon and text colours; only the heading,
        // body text and image differ.
        val scr1 = PaperOnboardingPage(
            "Lets get started!",
            "Get a heads-up on who's coming or going with Notifya. Your personal entry alert app that has been developed to listen our for doors opening, even in busy or noisy environments!",
            getColor(R.color.colorBackground),
            R.drawable.onboarding1,
            R.drawable.ic_home,
            theme.color(AppTheme.Element.lightText),
            theme.color(AppTheme.Element.medText)
        )
        val scr2 = PaperOnboardingPage(
            "Your privacy first.",
            "Don't worry, no audio is permanently recorded or stored anywhere. Period.\n\nNotifya processes audio in real time and no personal information is ever gathered.",
            getColor(R.color.colorBackground),
            R.drawable.onboarding2,
            R.drawable.ic_home,
            theme.color(AppTheme.Element.lightText),
            theme.color(AppTheme.Element.medText)
        )
        val scr3 = PaperOnboardingPage(
            "Listen up!",
            "To get started with Notifya, begin by placing your phone on a surface. Notifya needs your phone to be stable and quiet to work.\n\nPress the ON button in the center of the screen and test by opening and closing a near-by door.",
            getColor(R.color.colorBackground),
            R.drawable.onboarding3,
            R.drawable.ic_home,
            theme.color(AppTheme.Element.lightText),
            theme.color(AppTheme.Element.medText)
        )
        val scr4 = PaperOnboardingPage(
            "Dial it in!",
            "Adjust the sensitivity by dragging the sensitivity slider. This should help filter out any false-alerts in noisy areas or if your phone is positioned further away.\n\nHigher sensitivity will give a longer range and detect softer openings but will increase the chance of false alerts.",
            getColor(R.color.colorBackground),
            R.drawable.onboarding4,
            R.drawable.ic_home,
            theme.color(AppTheme.Element.lightText),
            theme.color(AppTheme.Element.medText)
        )
        val scr5 = PaperOnboardingPage(
            "Another device? Sync it!",
            "Notifya pro users can sync other devices together to monitor a range of locations at once and be alerted remotely.\n\nTo unlock this and more settings, you can upgrade to Notifya Pro with a simple on-off purchase.",
            getColor(R.color.colorBackground),
            R.drawable.onboarding5,
            R.drawable.ic_home,
            theme.color(AppTheme.Element.lightText),
            theme.color(AppTheme.Element.medText)
        )
        // The list order is the display order of the pages.
        val items = ArrayList<PaperOnboardingPage>()
        items.add(scr1)
        items.add(scr2)
        items.add(scr3)
        items.add(scr4)
        items.add(scr5)

        onBoardingFragment = PaperOnboardingFragment.newInstance(items,0)

        onBoardingFragment.setOnRightOutListener(object : PaperOnboardingOnRightOutListener {
            override fun onRightOut() {
                backToMain()
            }
        })

        val fm = supportFragmentManager
        // Pops any back-stack entry before the replace. This transaction is never added to the
        // back stack, so Back cannot undo it.
        fm.popBackStack()

        val fragmentTransaction = fm.beginTransaction()
        // Replaces the fragment of an earlier start, so only one stays in the container.
        fragmentTransaction.replace(R.id.gohere, onBoardingFragment)
        fragmentTransaction.commit()
    }

    private fun backToMain() {
        Log.d(TAG, "Going back to main")

        // Finishing ends this activity without setting a result.
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        // Only logs; nothing in this activity acts on a returned result.
        super.onActivityResult(requestCode, resultCode, intentData)

        Log.d(TAG, "Activity result)")
    }
}
