/*
 * Shared base for the app's UI tests, which launches MainActivity under Robolectric on a fixed
 * 360×640 dp mdpi screen and gives helpers that act as a user or the system would. The rule chain
 * starts ReceiverStandIn before the activity and ends it after. viewModel reaches the
 * GnssViewModel held for the activity. Tests feed receiver output, click labels, answer document
 * pickers with file URIs and fill text dialogs. The companion's NMEA lines are the fixes most
 * tests build on.
 */
package com.example.basesetup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.inspector.WindowInspector
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.allViews
import androidx.lifecycle.ViewModelProvider
import com.example.gnss.GnssViewModel
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ReceiverStandIn

/** MainActivity started as the system would, with the receiver stand-in beside it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
abstract class AppTestBase {
    val receiver = ReceiverStandIn()
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The receiver is the outer rule, so it is in place before MainActivity launches and stays
     * until after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(receiver).around(app)

    /**
     * This is a getter, so each use asks the activity's ViewModelStore and gets back the one
     * instance it holds for this activity.
     */
    val viewModel: GnssViewModel get() = ViewModelProvider(app.activity)[GnssViewModel::class.java]

    fun click(text: String) {
        val node = app.onNodeWithText(text)
        // performScrollTo fails with an AssertionError when the node has no scrollable ancestor,
        // and the click then goes ahead unscrolled.
        try {
            node.performScrollTo()
        } catch (e: AssertionError) {
            // not inside a scrolling column
        }
        node.performClick()
    }

    /** Answers the document picker the app opened last with [uri]. */
    fun answerPicker(uri: Uri) {
        val activity = shadowOf(app.activity)
        // The reply goes to the last activity started for a result, with RESULT_OK and the file
        // URI as data, as a picker would return it. Reading that intent consumes it.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForIdle()
    }

    /**
     * Compose's test idling never settles while a text field stands in a dialog window under
     * Robolectric, so such a dialog is driven through its semantics: [text] goes into its field,
     * then [button] is clicked.
     */
    fun answerTextDialog(text: String, button: String) {
        fun node(predicate: (SemanticsNode) -> Boolean): SemanticsNode {
            // Up to 20 tries are made. Each advances the compose clock by a frame, drains the main
            // looper, then searches the merged semantics of every window root, dialog windows
            // included, for the first match.
            repeat(20) {
                app.mainClock.advanceTimeByFrame()
                shadowOf(Looper.getMainLooper()).idle()
                WindowInspector.getGlobalWindowViews().flatMap { it.allViews.toList() }.filterIsInstance<ViewRootForTest>()
                    .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }.firstOrNull(predicate)?.let { return it }
            }
            throw AssertionError("no such node in the dialog")
        }
        // The field is the first node offering SetText, and the button is the first node whose
        // Text list holds an entry equal to [button].
        node { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        node { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == button } == true }
            .config[SemanticsActions.OnClick].action!!()
        app.waitForIdle()
    }

    companion object {
        // 37.56654 N, 126.97820 E, RTK fix, ellipsoid height 38.512 + 23.100
        const val GGA_A = "\$GNGGA,083010.00,3733.9924000,N,12658.6920000,E,4,18,0.7,38.512,M,23.100,M,1.0,0000*66"
        // 37.56667 N, 126.98333 E, RTK fix, ellipsoid height 40.000 + 23.100
        const val GGA_B = "\$GNGGA,083011.00,3734.0000000,N,12659.0000000,E,4,18,0.7,40.000,M,23.100,M,1.0,0000*63"
        /**
         * GST taken at GGA_A's time. Its last three numbers are read as latitude, longitude and
         * height errors, so horizontal accuracy is sqrt(0.011² + 0.008²) ≈ 0.0136, shown as 0.014
         * m, and vertical accuracy is 0.019.
         */
        const val GST = "\$GNGST,083010.00,0.9,0.012,0.009,45.0,0.011,0.008,0.019*71"
    }
}
