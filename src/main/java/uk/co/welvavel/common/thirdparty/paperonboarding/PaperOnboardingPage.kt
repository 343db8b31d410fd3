package uk.co.welvavel.common.thirdparty.paperonboarding

/**
 * One onboarding page of the paper-onboarding library, with the colours its title and
 * description are drawn in.
 */
class PaperOnboardingPage(
    title: String,
    description: String,
    bgColor: Int,
    contentIconRes: Int,
    bottomBarIconRes: Int,
    val titleColor: Int,
    val descriptionColor: Int
) : com.ramotion.paperonboarding.PaperOnboardingPage(title, description, bgColor, contentIconRes, bottomBarIconRes)
