package quametix.studios.android.arkhitekton.view

import androidx.lifecycle.LifecycleOwner

/**
 * A view that can be attached to a presenter. As a [LifecycleOwner] it exposes the lifecycle that
 * drives the presenter's lifecycle actions.
 *
 * @param VM The type of the [view-model][ViewModel] that the presenter of this view exposes.
 */
interface View<VM : ViewModel> : LifecycleOwner
