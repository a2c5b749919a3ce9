package quametix.studios.android.arkhitekton.example

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import quametix.studios.android.arkhitekton.view.View
import quametix.studios.android.arkhitekton.view.ViewModel
import quametix.studios.android.arkhitekton.view.presentation.BasePresenter

/**
 * The [view-model][ViewModel] of the sample screen.
 *
 * @property title The title to be shown by the screen.
 */
class SampleViewModel(val title: String) : ViewModel

/**
 * A presenter that sets the title of its [SampleActivity] from the [SampleViewModel] once the
 * activity is started. Being a [LifecycleObserver], it follows the lifecycle of its view.
 *
 * @param builder The builder holding the view-model of this presenter.
 */
class SamplePresenter(
        builder: BaseBuilder<*, SampleActivity, SampleViewModel>
) : BasePresenter<SampleActivity, SampleViewModel>(builder), LifecycleObserver {

    /*
     * Functions ===================================================================================
     */

    override fun onViewAttached(view: SampleActivity) {
        // Queued until this activity's lifecycle reaches STARTED, then run once, so the title is
        // set on ON_START.
        performViewLifecycleAction(object : LifecycleAction() {

            override fun run() {
                getView().title = viewModel.title
            }
        }.withStateCondition(State.STARTED))
    }
}

/**
 * A screen that is a [View] over its own [LifecycleRegistry] and shows what [SamplePresenter]
 * gives it.
 */
class SampleActivity : Activity(), View<SampleViewModel> {

    /**
     * Registry of this screen's lifecycle, moved by the activity's callbacks.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)

    /**
     * The presenter of this screen, created in [onCreate].
     */
    lateinit var presenter: SamplePresenter

    /**
     * Exposes the registry, so the presenter follows the events sent by the callbacks below.
     */
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /*
     * Functions ===================================================================================
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = SamplePresenter(BasePresenter.SimpleBuilder.create(SampleViewModel("Sample title")))
        // Attached before ON_CREATE is dispatched, while the registry is still INITIALIZED, so the
        // action the presenter queues waits for onStart.
        presenter.attachView(this)
        lifecycleRegistry.handleLifecycleEvent(Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Event.ON_RESUME)
    }

    override fun onPause() {
        // Downward events go out before the super call and upward ones after it, so observers
        // leave a state before the activity does.
        lifecycleRegistry.handleLifecycleEvent(Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Event.ON_DESTROY)
        // Detach comes before destroy; the test expects the presenter to end detached and
        // destroyed.
        presenter.detachView(this)
        presenter.destroy()
        super.onDestroy()
    }
}
