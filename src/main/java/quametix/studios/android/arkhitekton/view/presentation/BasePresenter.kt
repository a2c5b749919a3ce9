package quametix.studios.android.arkhitekton.view.presentation

import android.annotation.SuppressLint
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import quametix.studios.android.arkhitekton.ArkhitektonLogging
import quametix.studios.android.arkhitekton.view.View
import quametix.studios.android.arkhitekton.view.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [Presenter] implementation that exposes [view-model][ViewModel] which can be considered as source
 * of data needed for management.
 * Reference to [view][V] to which is this presenter attached can be obtained via [getView] method. It is
 * possible to perform actions on this view in lifecycle driven way (see [performViewLifecycleAction]) or
 * register them for upcoming lifecycle states (see [registerViewLifecycleAction]).
 *
 * Base presenter also by default ensures that any registered [LifecycleAction]s are cleared once
 * presenter is destroyed via [destroy].
 *
 * Subclasses qualified with [LifecycleObserver] automatically registers [LifecycleActionRegistry] as new
 * lifecycle observer to support lifecycle state driven registering of lifecycle actions.
 *
 * @param V The type of the [view][View] attached to this presenter.
 * @param VM The type of the [view-model][ViewModel] exposed to this presenter.
 *
 * <b>Inheritance hierarchy</b>
 * <pre>
 * {@link Presenter}
 *      |
 *      ╠══ {@link BasePresenter}
 * </pre>
 */
abstract class BasePresenter<V : View<VM>, VM : ViewModel> constructor(
        builder: BaseBuilder<*, V, VM>
) : Presenter<V> {

    /**
     * Builder =====================================================================================
     */

    /**
     * A [Presenter.Builder] implementation used to build basic [BasePresenter] subclass instances
     * with provided [view-model][ViewModel].
     *
     * @param V The type of the [view][View] of the presenter to be build with this builder.
     * @param VM The type of the [view-model][ViewModel] of the presenter to be build with this builder.
     *
     * <b>Inheritance hierarchy</b>
     * <pre>
     * {@link Presenter.Builder}
     *      |
     *      ╠══ {@link BasePresenter.BaseBuilder}
     *              |
     *              ╠══ {@link BasePresenter.SimpleBuilder}
     * </pre>
     */
    abstract class BaseBuilder<B : BaseBuilder<B, V, VM>, V : View<VM>, VM : ViewModel> protected constructor() :
            Presenter.Builder<Presenter<in V>> {

        /**
         * The [view-model][ViewModel] for the presenter build with this builder.
         */
        lateinit var viewModel: VM

        /**
         * Returns self reference of this builder needed for methods chaining.
         */
        protected abstract fun getSelf(): B

        /*
         * Functions ===================================================================================
         */

        /**
         * Sets the [view-model][ViewModel] for the presenter that will be build with this builder.
         *
         * @param viewModel The view-model to be injected into the builded presenter. Must be supported
         * by the target presenter.
         * @return This builder to allow methods chaining.
         */
        fun viewModel(viewModel: VM): B {
            // The BasePresenter constructor reads this lateinit property, so it must be set before
            // the builder is passed there. Otherwise UninitializedPropertyAccessException is
            // thrown.
            this.viewModel = viewModel
            return getSelf()
        }
    }

    /**
     * A [BaseBuilder] implementation to be used with constructor of [BasePresenter] subclasses
     * that needs only [ViewModel] to be build.
     *
     * @param V The type of the [view][View] of the presenter to be build with this builder.
     * @param VM The type of the [view-model][ViewModel] of the presenter to be build with this builder.
     *
     * <b>Inheritance hierarchy</b>
     * <pre>
     * {@link Presenter.Builder}
     *      |
     *      ╠══ {@link BasePresenter.BaseBuilder}
     *              |
     *              ╠══ {@link BasePresenter.SimpleBuilder}
     * </pre>
     */
    class SimpleBuilder<V : View<VM>, VM : ViewModel> private constructor() :
            BaseBuilder<SimpleBuilder<V, VM>, V, VM>() {

        /**
         * Self reference of this builder to allow methods chaining.
         *
         * @see SimpleBuilder.getSelf
         */
        private val self = this

        /*
         * Functions ===================================================================================
         */

        override fun getSelf(): SimpleBuilder<V, VM> {
            return self
        }

        /**
         * @inheritDoc
         *
         * @throws UnsupportedOperationException If this method is invoked!
         */
        override fun build(): Presenter<V> {
            // This builder is only a carrier for the view-model; presenters are created by passing
            // it to a subclass constructor.
            throw UnsupportedOperationException("Pass instance of SimpleBuilder to the appropriate constructor!")
        }

        /*
         * Inner classes ===============================================================================
         */

        companion object {

            /**
             * Creates a new instance of [SimpleBuilder].
             *
             * @param viewModel The [view-model][ViewModel] for the presenter that will be build with
             * the created builder. Must be supported by that presenter.
             * @return New instance of [SimpleBuilder] ready to be used for building presenters with
             * view-model of the specified type.
             */
            @JvmStatic fun <V : View<VM>, VM: ViewModel> create(viewModel: VM): SimpleBuilder<V, VM> {
                // The returned builder already holds the view-model, so it can go straight to a
                // presenter constructor.
                return SimpleBuilder<V, VM>().viewModel(viewModel)
            }
        }
    }

    /*
     * Companion ===================================================================================
     */

    companion object {}

    /*
     * Interface ===================================================================================
     */

    /**
     * Interface that can be used to cancel registration of a lifecycle action
     * via [BasePresenter.registerViewLifecycleAction].
     */
    interface LifecycleActionSubscription {

        /**
         * Cancels the registration of a lifecycle action for which was this subscription
         * obtained so the action that has been registered previously won't be performed (executed)
         * if the lifecycle state bound to that action is reached.
         */
        fun cancel()
    }

    /*
     * Inner classes ===============================================================================
     */

    /**
     * Actions that needs some associated lifecycle state/event for their future execution.
     *
     * @see BasePresenter.performViewLifecycleAction
     * @see BasePresenter.registerViewLifecycleAction
     */
    abstract class LifecycleAction : Runnable {

        /**
         * The current state condition for this lifecycle action. By default is [Lifecycle.State.INITIALIZED].
         *
         * @see State
         */
        internal var stateCondition = State.INITIALIZED

        /*
         * Functions ===================================================================================
         */

        /**
         * Sets the state condition for this lifecycle action that defines a future state upon which
         * the action will be executed.
         *
         * @param state The new state for this action.
         * @return This action to allow methods chaining.
         *
         * @see State
         */
        fun withStateCondition(state: State): LifecycleAction {
            // The condition is read only when performViewLifecycleAction is called. Changing it
            // afterwards does not move an action that is already queued.
            this.stateCondition = state
            return this
        }
    }

    /**
     * Registry for holding and later execution of registered [LifecycleAction]s.
     *
     * @param parent The presenter for which is this registry used.
     */
    class LifecycleActionRegistry(private val parent: BasePresenter<*, *>) : LifecycleObserver {

        @SuppressLint("RestrictedApi")
        companion object {

            /**
             * Maps the specified [state] to the appropriate [Lifecycle.Event] so this lifecycle
             * event may be dispatched at some point in the future.
             *
             * @return The lifecycle event that represents mapping to the specified state.
             */
            fun resolveEventForState(state: Lifecycle.State): Lifecycle.Event {
                return when (state) {
                    // INITIALIZED has no dedicated event, so it maps to ON_ANY, which
                    // registerActionForEvent rejects. No state maps to ON_PAUSE or ON_STOP, so
                    // those lists are filled only through direct registration.
                    Lifecycle.State.INITIALIZED -> Lifecycle.Event.ON_ANY
                    Lifecycle.State.CREATED -> Lifecycle.Event.ON_CREATE
                    Lifecycle.State.STARTED -> Lifecycle.Event.ON_START
                    Lifecycle.State.RESUMED -> Lifecycle.Event.ON_RESUME
                    Lifecycle.State.DESTROYED -> Lifecycle.Event.ON_DESTROY
                }
            }
        }

        /**
         * Actions to be run once the view is created.
         */
        private val createActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Actions to be run once the view is started.
         */
        private val startActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Actions to be run once the view is resumed.
         */
        private val resumeActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Actions to be run once the view is paused.
         */
        private val pauseActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Actions to be run once the view is stopped.
         */
        private val stopActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Actions to be run once the view is destroyed.
         */
        private val destroyActions by lazy { mutableListOf<LifecycleAction>() }

        /*
         * Functions ===================================================================================
         */

        /**
         * Registers the specified [action] for the specified [event] so the action will be performed
         * as soon as the associated state/event is dispatched.
         *
         * @param event The lifecycle event for which to register the action.
         * @param action The action to be registered for the specified event.
         * @return Subscription which may be stored somewhere for later use.
         * @throws IllegalArgumentException If the specified [event] is [Event.ON_ANY], thus cannot be
         * registered as event for a state to which a specific lifecycle action may be bound.
         *
         * @see LifecycleActionSubscription
         */
        fun registerActionForEvent(event: Event, action: LifecycleAction): LifecycleActionSubscription {
            // The when is exhaustive over Event, and apply returns the list itself so the
            // subscription can reference it.
            return when (event) {
                Event.ON_CREATE -> createActions.apply { add(action) }
                Event.ON_START -> startActions.apply { add(action) }
                Event.ON_RESUME -> resumeActions.apply { add(action) }
                Event.ON_PAUSE -> pauseActions.apply { add(action) }
                Event.ON_STOP -> stopActions.apply { add(action) }
                Event.ON_DESTROY -> destroyActions.apply { add(action) }
                Event.ON_ANY -> throw IllegalArgumentException(
                        "Cannot register lifecycle action for event(${event})!"
                )
            }.let { actions ->
                ArkhitektonLogging.d(parent.name(), "Registered lifecycle action for event(${event}).")
                // The subscription keeps the event's own list, so cancel removes the action only
                // from the list it was registered in. Registering the same action twice yields two
                // entries, and each cancel removes one of them.
                LifecycleActionSubscriptionImpl(actions, action)
            }
        }

        /**
         * Invoked in reaction to [Event.ON_CREATE].
         * Such call informs this registry, that view attached to the presenter become to be
         * created so any registered actions bound to such view state/event can be performed right now.
         *
         * @see State.CREATED
         */
        @OnLifecycleEvent(Event.ON_CREATE)
        fun onViewCreated() {
            runActionsForViewState("CREATED", createActions)
        }

        /**
         * Invoked in reaction to [Event.ON_START].
         * Such call informs this registry, that view attached to the presenter become to be
         * started so any registered actions bound to such state can be performed right now.
         *
         * @see State.STARTED
         */
        @OnLifecycleEvent(Event.ON_START)
        fun onViewStarted() {
            runActionsForViewState("STARTED", startActions)
        }

        /**
         * Invoked in reaction to [Event.ON_RESUME].
         * Such call informs this registry, that view attached to the presenter become to be
         * resumed so any registered actions bound to such state can be performed right now.
         *
         * @see State.RESUMED
         */
        @OnLifecycleEvent(Event.ON_RESUME)
        fun onViewResumed() {
            runActionsForViewState("RESUMED", resumeActions)
        }

        /**
         * Invoked in reaction to [Event.ON_PAUSE].
         * Such call informs this registry, that view attached to the presenter become to be
         * paused so any registered actions bound to such state can be performed right now.
         *
         */
        @OnLifecycleEvent(Event.ON_PAUSE)
        fun onViewPaused() {
            // The label is only log text; Lifecycle.State has no PAUSED value.
            runActionsForViewState("PAUSED", pauseActions)
        }

        /**
         * Invoked in reaction to [Event.ON_STOP].
         * Such call informs this registry, that view attached to the presenter become to be
         * stopped so any registered actions bound to such state can be performed right now.
         *
         */
        @OnLifecycleEvent(Event.ON_STOP)
        fun onViewStop() {
            // The label is only log text; Lifecycle.State has no STOPPED value.
            runActionsForViewState("STOPPED", stopActions)
        }

        /**
         * Invoked in reaction to [Event.ON_DESTROY].
         * Such call informs this registry, that view attached to the presenter become to be
         * destroyed so any registered actions bound to such state can be performed right now.
         *
         */
        @OnLifecycleEvent(Event.ON_DESTROY)
        fun onViewDestroyed() {
            runActionsForViewState("DESTROYED", destroyActions)
        }

        /**
         * Runs all registered lifecycle actions defined in the specified [actions] list that are
         * bound to the specified [viewState]
         */
        private fun runActionsForViewState(viewState: String, actions: MutableList<LifecycleAction>) {
            ArkhitektonLogging.d(parent.name(), createLogMessageForLifecycleActions(viewState, actions.size))
            if (actions.isNotEmpty()) {
                // Each registration is one-shot: an action leaves the list before it runs, so a
                // later dispatch of the same event runs it no more. An action registered while these
                // run waits for the next dispatch, and one cancelled meanwhile does not run.
                // Cancelling a subscription after its action ran removes nothing.
                actions.toList().forEach { action -> if (actions.remove(action)) action.run() }
            }
        }

        /**
         * Creates a log message to be used as log for view lifecycle state related actions.
         */
        private fun createLogMessageForLifecycleActions(viewState: String, actionsCount: Int): String {
            // With viewState "STARTED" and a count of 2 this yields "View STARTED. Running
            // registered actions in count(2)."
            return "View ${viewState}. ${if (actionsCount == 0) {
                "No registered actions to run."
            } else {
                "Running registered actions in count(${actionsCount})."
            }}"
        }

        /**
         * Clears all registered actions for all lifecycle states to which are bound.
         */
        fun clearAllActions() {
            // Each list is lazy, so clearing one that was never used creates it first.
            this.createActions.clear()
            this.startActions.clear()
            this.resumeActions.clear()
            this.pauseActions.clear()
            this.stopActions.clear()
            this.destroyActions.clear()
        }
    }

    /**
     * A [LifecycleActionSubscription] implementation used to cancel registration of a specific
     * action in the parent registry.
     *
     * @property actions Reference to the list that holds registered actions for an event for which is
     * this subscription valid.
     * @property action The action registered to the [actions].
     */
    private class LifecycleActionSubscriptionImpl(
            private val actions: MutableList<LifecycleAction>,
            private val action: LifecycleAction
    ) : LifecycleActionSubscription {

        /**
         * Flag indicating whether this subscription has been already canceled or not.
         */
        private val canceled = AtomicBoolean()

        /*
         * Functions ===================================================================================
         */

        override fun cancel() {
            // compareAndSet makes cancel effective only once. Repeated calls do not remove a
            // second occurrence of the same action.
            if (this.canceled.compareAndSet(false, true)) {
                this.actions.remove(this.action)
            }
        }
    }

    /*
     * Miscellaneous ===============================================================================
     */

    /**
     * The view currently attached to this presenter, if any.
     */
    private var view: V? = null

    /**
     * The view-model provided via the builder.
     */
    protected val viewModel = builder.viewModel

    /**
     * Registry holding lifecycle actions registered for the attached view.
     */
    private val lifecycleActionRegistry by lazy { LifecycleActionRegistry(this) }

    /**
     * Flag indicating whether this presenter has been already destroyed or not.
     */
    private val destroyed = AtomicBoolean()

    /*
     * Functions ===================================================================================
     */

    /**
     * Returns name of this presenter.
     *
     * @see Class.getSimpleName
     */
    fun name(): String {
        return javaClass.simpleName
    }

    override fun attachView(view: V) {
        // Only one view can be attached at a time; a second attach without a prior detach throws
        // IllegalStateException.
        check(this.view == null) {
            "Already has view attached!"
        }
        // The view is stored before the observer is added. LifecycleRegistry.addObserver
        // synchronously replays events up to the current state, so queued actions may run right
        // away and call getView.
        this.view = view
        // The registry is only added as an observer when the subclass implements
        // LifecycleObserver. Otherwise lifecycle events never reach it from here, and registered
        // actions stay queued until destroy clears them.
        if (this is LifecycleObserver) view.lifecycle.addObserver(lifecycleActionRegistry)
        onViewAttached(view)
    }

    /**
     * Invoked after the specified [view] has been attached to this presenter.
     */
    protected open fun onViewAttached(view: V) {}

    /**
     * Checks whether there is [View] reference attached to this presenter.
     *
     * @return True if there is [View] reference attached, false otherwise.
     */
    protected fun isViewAttached(): Boolean {
        return view != null
    }

    /**
     * Asserts whether there is [View] reference attached and throws exception if not.
     *
     * @throws IllegalStateException If there is not any [View] reference currently attached.
     */
    protected fun assertViewAttached() {
        check(view != null) {
            "No view attached!"
        }
    }

    /**
     * Returns the current lifecycle state of this view.
     *
     * @see Lifecycle.getCurrentState
     *
     * @return Current lifecycle state.
     */
    protected fun getViewLifecycleCurrentState(): State {
        // Throws IllegalStateException through getView when no view is attached.
        return getView().lifecycle.currentState
    }

    /**
     * Performs the specified [action], if the current state of this presenter's view [lifecycle][Lifecycle]
     * is at least at the same state as defined by [LifecycleAction.stateCondition] for that action.
     * If the current lifecycle state of this presenter's view is less that the state defined by the
     * action's state condition, the given action will be registered as a lifecycle action for the lifecycle
     * state at which the action will be ready to be performed.
     *
     * @param action The action to be performed at the appropriate lifecycle state of this presenter's
     * view.
     * @return `True` if the specified action has been performed, `false` otherwise.
     */
    protected fun performViewLifecycleAction(action: LifecycleAction): Boolean {
        // isViewAttached is checked first because getViewLifecycleCurrentState throws
        // IllegalStateException when no view is attached. Any attached state satisfies an
        // INITIALIZED condition, so such an action runs at once.
        return if (isViewAttached() && getViewLifecycleCurrentState().isAtLeast(action.stateCondition)) {
            action.run()
            true
        } else {
            // With no view attached, a condition of INITIALIZED resolves to ON_ANY, which the
            // registry rejects with IllegalArgumentException. Any other condition is queued for
            // its matching event, e.g. STARTED is queued under ON_START and runs on the next
            // ON_START dispatch.
            registerViewLifecycleAction(LifecycleActionRegistry.resolveEventForState(action.stateCondition), action)
            false
        }
    }

    /**
     * Registers the specified [action] to be run at the lifecycle state represented by the specified [event].
     * The specified action will be performed as soon as this presenter's view is moved to the reference
     * state represented by the event. Note that [Event.ON_ANY] is not valid state event for lifecycle actions.
     *
     * @param event The lifecycle state related event at which to register the specified action.
     * @param action The action to be registered to be run at the state represented by the event.
     * @return Subscription which allows to cancel registration of the specified action.
     *
     * @see LifecycleActionSubscription
     */
    protected fun registerViewLifecycleAction(
            event: Event,
            action: LifecycleAction
    ): LifecycleActionSubscription {
        // Passing Event.ON_ANY throws IllegalArgumentException. The first call creates the
        // registry lazily.
        return lifecycleActionRegistry.registerActionForEvent(event, action)
    }

    /**
     * Returns reference to the [view][View] to which is this presenter attached.
     *
     * @see BasePresenter.attachView
     *
     * @return Non null view reference.
     * @throws IllegalStateException If there is not any view attached.
     */
    protected fun getView(): V {
        assertViewAttached()
        // assertViewAttached has already thrown if the reference was null.
        return view!!
    }

    override fun detachView(view: V) {
        // Detaching with no view attached is a no-op. Passing a view other than the attached one
        // throws IllegalArgumentException, and the attached view stays in place.
        if (this.view == null) return
        require(this.view === view) {
            "Cannot detach current view. The view passed to detachView(...) is of different reference."
        }
        // The reference is cleared before onViewDetached, so isViewAttached returns false inside
        // that callback and getView throws.
        this.view = null
        if (this is LifecycleObserver) view.lifecycle.removeObserver(lifecycleActionRegistry)
        onViewDetached(view)
    }

    /**
     * Invoked after the specified [view] has been detached from this presenter.
     */
    protected open fun onViewDetached(view: V) {}

    override fun destroy() {
        // Only the first call clears actions and calls onDestroyed; later calls do nothing. The
        // view is not detached and the observer is not removed here.
        if (this.destroyed.compareAndSet(false, true)) {
            // Clear all registered lifecycle actions.
            this.lifecycleActionRegistry.clearAllActions()
            // Runs after all queued actions are cleared, so none of them can run from a lifecycle
            // event dispatched during this callback.
            onDestroyed()
        }
    }

    /**
     * Invoked once this presenter has been destroyed.
     */
    protected open fun onDestroyed() {}

    override fun toString(): String {
        // Produces e.g. "MainPresenter(viewAttached: true, destroyed: false)", since AtomicBoolean
        // prints its current value.
        return "${name()}(viewAttached: ${isViewAttached()}, destroyed: $destroyed)"
    }
}
