package uk.co.welvavel.common.thirdparty.paperonboarding.listeners

/**
 * Called when the user swipes on past the last page.
 */
interface PaperOnboardingOnRightOutListener : com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener
