/*
 * Defines the base for per-link handlers: subclasses implement isValidLink and handleLink for
 * their link's Uri. The public isValid and handle methods only delegate, so a caller checks first
 * and then handles. The static queryDomain looks a link's host up through the core's binder
 * manager.
 */
package deeplink.core.handler;

import android.net.Uri;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.CompletionCallback;
import com.belrazo.core.CoreManager;

/**
 * A handler for one kind of link: isValid() checks the link's parameters, handle() acts on it and
 * reports through the handler's listener.
 */
public abstract class LinkHandler {
    /** What a link's handling reports besides its own outcomes. */
    public interface Callback {
        void showProgress();

        void hideProgress();

        void onFinished();

        void onInvalidLink();

        void onFailed();

        void onNetworkError();
    }

    /**
     * Set once at construction and read by subclasses for the link's parameters.
     */
    protected final Uri uri;

    protected LinkHandler(Uri uri) {
        this.uri = uri;
    }

    public abstract boolean isValidLink();

    public abstract void handleLink();

    public boolean isValid() {
        return isValidLink();
    }

    public void handle() {
        handleLink();
    }

    /**
     * Asks the core whether the link's domain exists: the result is the domain's binder (the one
     * the sign-up page then reads); 3000 when unknown.
     */
    public static void queryDomain(Uri uri, CompletionCallback<Binder> callback) {
        // The link's host is passed as the binder id, so a Uri without a host passes null on to
        // loadBinder.
        CoreManager.getInstance().getBinderManager().loadBinder(uri.getHost(), callback);
    }
}
