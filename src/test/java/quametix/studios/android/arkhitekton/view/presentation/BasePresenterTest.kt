package quametix.studios.android.arkhitekton.view.presentation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import quametix.studios.android.arkhitekton.view.View
import quametix.studios.android.arkhitekton.view.ViewModel

/**
 * Tests of [BasePresenter], one job of the library each, through a presenter subclass as a caller
 * writes it.
 */
@RunWith(RobolectricTestRunner::class)
class BasePresenterTest {

    /**
     * Helpers =====================================================================================
     */

    /**
     * A view-model holding nothing.
     */
    class TestViewModel : ViewModel

    /**
     * A view over its own [LifecycleRegistry], moved by the tests.
     */
    class TestView : View<TestViewModel> {

        /**
         * The registry of this view's lifecycle.
         */
        val registry = LifecycleRegistry(this)

        override val lifecycle: Lifecycle
            get() = registry
    }

    /**
     * A presenter that is no [LifecycleObserver], opening the protected calls to the tests and
     * recording its callbacks.
     */
    open class TestPresenter(
            builder: BaseBuilder<*, TestView, TestViewModel>
    ) : BasePresenter<TestView, TestViewModel>(builder) {

        /**
         * The callbacks received, in their order.
         */
        val callbacks = mutableListOf<String>()

        /** Returns the view-model handed in by the builder. */
        fun model() = viewModel

        /** Calls [getView]. */
        fun view() = getView()

        /** Calls [isViewAttached]. */
        fun attached() = isViewAttached()

        /** Calls [performViewLifecycleAction]. */
        fun perform(action: LifecycleAction) = performViewLifecycleAction(action)

        /** Calls [registerViewLifecycleAction]. */
        fun register(event: Event, action: LifecycleAction) = registerViewLifecycleAction(event, action)

        override fun onViewAttached(view: TestView) {
            callbacks += "attached"
        }

        override fun onViewDetached(view: TestView) {
            // Records whether the view is still attached at the moment of detaching; the tests
            // expect false.
            callbacks += "detached(viewAttached: ${isViewAttached()})"
        }

        override fun onDestroyed() {
            callbacks += "destroyed"
        }
    }

    /**
     * A presenter that is a [LifecycleObserver], so its registry follows the view's lifecycle.
     */
    class ObservingPresenter(
            builder: BaseBuilder<*, TestView, TestViewModel>
    ) : TestPresenter(builder), LifecycleObserver

    /**
     * A caller's own builder.
     */
    class TestBuilder : BasePresenter.BaseBuilder<TestBuilder, TestView, TestViewModel>() {

        /**
         * Returns this, so chained calls such as viewModel(...) keep the caller's builder type.
         */
        override fun getSelf() = this

        override fun build() = TestPresenter(this)
    }

    /**
     * An action counting its runs.
     */
    class CountingAction : BasePresenter.LifecycleAction() {

        /**
         * How many times this action ran.
         */
        var runs = 0

        override fun run() {
            runs++
        }
    }

    /*
     * Tests =======================================================================================
     */

    /** Creates a presenter that is no observer. */
    private fun presenter() = TestPresenter(BasePresenter.SimpleBuilder.create(TestViewModel()))

    /** Creates a presenter that is an observer. */
    private fun observingPresenter() = ObservingPresenter(BasePresenter.SimpleBuilder.create(TestViewModel()))

    /**
     * Job 1: a caller's own builder hands its view-model on; [BasePresenter.SimpleBuilder] builds nothing.
     */
    @Test
    fun builders() {
        val viewModel = TestViewModel()
        assertSame(viewModel, TestBuilder().viewModel(viewModel).build().model())
        assertThrows(UnsupportedOperationException::class.java) {
            // SimpleBuilder only carries a view-model to a presenter's constructor; building from
            // it throws.
            BasePresenter.SimpleBuilder.create<TestView, TestViewModel>(viewModel).build()
        }
    }

    /**
     * Job 2: one view at a time, detached only by itself.
     */
    @Test
    fun attachAndDetachView() {
        val presenter = presenter()
        val view = TestView()
        // With no view attached, getView throws, and detaching on the next line is a silent no-op.
        assertThrows(IllegalStateException::class.java) { presenter.view() }
        presenter.detachView(view)
        assertEquals(emptyList<String>(), presenter.callbacks)

        presenter.attachView(view)
        assertSame(view, presenter.view())
        assertTrue(presenter.attached())
        // A second view is refused while one is attached, and a foreign view cannot detach the
        // current one.
        assertThrows(IllegalStateException::class.java) { presenter.attachView(TestView()) }
        assertThrows(IllegalArgumentException::class.java) { presenter.detachView(TestView()) }
        assertSame(view, presenter.view())

        presenter.detachView(view)
        assertFalse(presenter.attached())
        // onViewDetached already sees isViewAttached as false, so the view is cleared before the
        // callback.
        assertEquals(listOf("attached", "detached(viewAttached: false)"), presenter.callbacks)
    }

    /**
     * Job 3: an action waits for its state, runs once when the state comes, and runs at once when
     * the state is already reached, with the registry's lines logged under the presenter's name.
     */
    @Test
    fun performViewLifecycleActionAtState() {
        ShadowLog.clear()
        val presenter = observingPresenter()
        // CREATED before attaching, so the STARTED action below has to wait.
        val view = TestView().apply { registry.currentState = State.CREATED }
        presenter.attachView(view)
        val queued = CountingAction()
        // false means the action was queued rather than run.
        assertFalse(presenter.perform(queued.withStateCondition(State.STARTED)))
        assertEquals(0, queued.runs)

        // Reaching STARTED twice runs the action only once; it is dropped after its first run.
        view.registry.currentState = State.STARTED
        view.registry.currentState = State.CREATED
        view.registry.currentState = State.STARTED
        assertEquals(1, queued.runs)
        val immediate = CountingAction()
        // true means the state was already reached and the action ran during the call.
        assertTrue(presenter.perform(immediate.withStateCondition(State.STARTED)))
        assertEquals(1, immediate.runs)

        // The tag is the presenter's simple class name.
        val lines = ShadowLog.getLogsForTag("ObservingPresenter").map { it.msg }
        assertTrue(lines.contains("Registered lifecycle action for event(ON_START)."))
        assertTrue(lines.contains("View STARTED. Running registered actions in count(1)."))
    }

    /**
     * Job 3's error paths: no view with the default condition, and a presenter that is no observer.
     */
    @Test
    fun performViewLifecycleActionErrorPaths() {
        val presenter = presenter()
        // An action with no state condition is refused while no view is attached.
        assertThrows(IllegalArgumentException::class.java) { presenter.perform(CountingAction()) }

        val view = TestView()
        presenter.attachView(view)
        val action = CountingAction()
        // A presenter that is no observer queues the action but never runs it, even at RESUMED.
        assertFalse(presenter.perform(action.withStateCondition(State.STARTED)))
        view.registry.currentState = State.RESUMED
        assertEquals(0, action.runs)
    }

    /**
     * Job 4: a cancelled action does not run while another one does; ON_STOP actions run once on
     * ON_STOP; ON_ANY is refused.
     */
    @Test
    fun registerViewLifecycleActionAndCancel() {
        val presenter = observingPresenter()
        val view = TestView()
        presenter.attachView(view)
        val cancelled = CountingAction()
        val kept = CountingAction()
        val stopped = CountingAction()
        // Cancelled through the handle that register returns, before any event is sent.
        presenter.register(Event.ON_RESUME, cancelled).cancel()
        presenter.register(Event.ON_RESUME, kept)
        presenter.register(Event.ON_STOP, stopped)
        assertThrows(IllegalArgumentException::class.java) {
            // ON_ANY cannot be registered for.
            presenter.register(Event.ON_ANY, CountingAction())
        }

        // Each swing between CREATED and RESUMED sends ON_START and ON_RESUME up and ON_PAUSE and
        // ON_STOP down; after two swings each action has still run only once.
        view.registry.currentState = State.RESUMED
        view.registry.currentState = State.CREATED
        view.registry.currentState = State.RESUMED
        view.registry.currentState = State.CREATED
        assertEquals(0, cancelled.runs)
        assertEquals(1, kept.runs)
        assertEquals(1, stopped.runs)
    }

    /**
     * Job 5: destroying drops the queued actions and calls onDestroyed once.
     */
    @Test
    fun destroyDropsQueuedActions() {
        val presenter = observingPresenter()
        val view = TestView()
        presenter.attachView(view)
        val action = CountingAction()
        presenter.register(Event.ON_START, action)
        presenter.destroy()
        // A second destroy is ignored, and onDestroyed is recorded once.
        presenter.destroy()

        view.registry.currentState = State.STARTED
        assertEquals(0, action.runs)
        // destroy does not detach the view, so no detached callback appears.
        assertEquals(listOf("attached", "destroyed"), presenter.callbacks)
    }
}
