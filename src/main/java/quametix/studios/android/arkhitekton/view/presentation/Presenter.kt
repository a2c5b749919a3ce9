package quametix.studios.android.arkhitekton.view.presentation

import quametix.studios.android.arkhitekton.view.View

/**
 * A presenter that manages the [view][View] attached to it.
 *
 * @param V The type of the [view][View] that can be attached to this presenter.
 */
interface Presenter<V : View<*>> {

    /**
     * Builder =====================================================================================
     */

    /**
     * Builder of presenters.
     *
     * @param P The type of the presenter built by this builder.
     */
    interface Builder<P : Presenter<*>> {

        /**
         * Builds a new presenter.
         *
         * @return The built presenter.
         */
        fun build(): P
    }

    /*
     * Functions ===================================================================================
     */

    /**
     * Attaches the specified [view] to this presenter.
     *
     * @param view The view to be attached.
     */
    fun attachView(view: V)

    /**
     * Detaches the specified [view] from this presenter.
     *
     * @param view The view to be detached. Should be the one that is currently attached.
     */
    fun detachView(view: V)

    /**
     * Destroys this presenter.
     */
    fun destroy()
}
