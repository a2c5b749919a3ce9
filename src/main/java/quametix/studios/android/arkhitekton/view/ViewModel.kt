package quametix.studios.android.arkhitekton.view

/**
 * Marker interface for view-models, the sources of the data that a presenter manages for its
 * [view][View].
 */
interface ViewModel
