/*
 * Holds fixed wording shown about voucher kinds, what pays for what, and who handles personal
 * information. The wording is a list of points plus separate owner, intro and title texts. Each
 * Point pairs a key with its texts, and all of it is static data with no logic.
 */
package uk.co.lanvavia.volumeup

object Understandings {
    /** Version of the wording below. */
    const val VERSION = 2

    /**
     * The list is in order tpay, ern, demo, pays, info. In the "pays" point, the price of £4 plus
     * 2 ERN can be met in full with £6 in TPay, because TPay can cover the ERN part. It can never
     * be met with 6 ERN, because ERN cannot cover the £4 TPay part. The "- " items within each
     * text are plain lines separated by "\n", not markup.
     */
    val POINTS = listOf(
        Point("tpay", "TPay vouchers: bought", "You buy these with money. They can pay for anything in an app, including the ERN part of a price.", "I understand TPay vouchers are bought with money and can pay any part of a price."),
        Point("ern", "ERN vouchers: earned", "You earn these by doing things in our apps. Each one is worth \u00a31 towards Larkfield apps, and is never paid out as cash."
            + " They can't be bought, sold, swapped or transferred. Collect them in advance and use them later: earn them in a few days, use them over a year.", "I understand an ERN voucher is worth \u00a31 towards Larkfield apps and is never paid out as cash."),
        Point("demo", "Demo vouchers: free trial", "Given out in campaigns so you can try an app. They have no cash value, and they expire.", "I understand demo vouchers are a free trial, have no cash value and expire."),
        Point("pays", "What pays for what", "Each app's price says which vouchers pay for it:" +
                "\n- 3 ERN: earned vouchers.\n- \u00a35: TPay vouchers only.\n- \u00a34 + 2 ERN: \u00a34 in TPay and 2 ERN, or \u00a36 in TPay. Never 6 ERN.",
                "I understand each app's price says which vouchers pay for it, and ERN can't pay a part of a price that is in TPay."),
        Point("info", "Who sees your information", "We never sell your personal information or use it for advertising. " +
                "A small number of companies handle it for us, only to run the service:" +
                "\n- Amazon Web Services (AWS): runs servers and stores data for some of our apps." +
                "\n- Cloudflare: hosts our apps, handles our domain and security, stores files, and sends account emails for some apps." +
                "\n- Stripe: takes payments and runs identity checks." +
                "\n- Resend: sends account emails for some apps." +
                "\n- Anthropic: Anthropic provides the Claude AI service. It processes what is sent to it only to provide that service to Larkfield. " +
                    "Under its commercial terms it may not train its models on that information, and it deletes it within 30 days, " +
                    "unless it is flagged for breaking Anthropic's usage policy or the law requires it to be kept." +
                "\n" +
                "We share information with the police or other authorities only when the law requires it. " +
                "Full privacy policy: https://policies.example/legal",
                "I understand which companies handle my information, and that it is never sold."),
    )

    /**
     * OWNER, INTRO and TITLE are const vals, so their concatenations are compile-time constants.
     * POINTS is instead built when the object is first used.
     */
    const val OWNER = "These services are provided by Larkfield, a sole trader in England. " +
                    "Documents and formal notices are sent through App queries at the top of any page."

    const val INTRO = "There are three kinds of voucher. They are not the same thing."
    const val TITLE = "Understandings with Larkfield"

    class Point(val key: String, val line: String, val more: String, val tick: String)
}
