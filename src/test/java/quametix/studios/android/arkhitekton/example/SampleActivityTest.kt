package quametix.studios.android.arkhitekton.example

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example as an app does: jobs 1, 3, 5 and 6 as [SampleActivity] joins them.
 */
@RunWith(RobolectricTestRunner::class)
class SampleActivityTest {

    /**
     * The title is set from the view-model once the activity starts; after the activity is
     * destroyed, its presenter is detached and destroyed.
     */
    @Test
    fun titleComesFromViewModelAndPresenterEndsWithActivity() {
        // setup() drives create, start and resume, so the STARTED action has already run by the
        // next line.
        val controller = Robolectric.buildActivity(SampleActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("Sample title", activity.title.toString())
        controller.destroy()
        // Holds only while onDestroy detaches before destroying and toString keeps this format.
        assertEquals("SamplePresenter(viewAttached: false, destroyed: true)", activity.presenter.toString())
    }
}
