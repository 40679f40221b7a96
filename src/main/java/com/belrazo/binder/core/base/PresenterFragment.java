/*
 * Ties a presenter's lifecycle to the fragment: cleanup runs in onDestroyView and destroy in
 * onDestroy, each before super, so the presenter lets go while the view and fragment still exist.
 */
package com.belrazo.binder.core.base;

/** A fragment driven by a presenter, which the subclass creates; its view is detached with the view. */
public class PresenterFragment<P extends Presenter> extends BaseFragment {
    /**
     * Null until the subclass assigns it; both lifecycle hooks skip a null presenter.
     */
    protected P presenter;

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroy();
    }
}
