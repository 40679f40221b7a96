/*
 * Matches a link's host, ignoring case, against either the sites' root domain from resources or
 * the SDK client's configured domain.
 */
package deeplink.core.handler;

import android.content.Context;
import android.net.Uri;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.isdk.SdkClient;
import com.belrazo.mepwl.R;

/** Which domain a link is of. */
public final class LinkUtils {
    private LinkUtils() {
    }

    /** The host is the sites' root domain (R.string.link_site_domain) or one of its subdomains. */
    public static boolean isSiteDomainLink(Context context, Uri uri) {
        String host = uri.getHost();
        String root = context.getString(R.string.link_site_domain);
        // The dot before the root is required, so "a." followed by the root matches. A host that
        // merely ends with the root's letters, with no dot before them, does not. A missing host
        // gives false.
        return host != null && (host.equalsIgnoreCase(root) || host.toLowerCase().endsWith("." + root.toLowerCase()));
    }

    /** The host is the domain the SDK core is configured for. */
    public static boolean isCurrentDomainLink(Uri uri) {
        SdkClient sdk = SdkHolder.getSdk();
        // No SDK client or no host gives false, so neither can throw here.
        return sdk != null && uri.getHost() != null && uri.getHost().equalsIgnoreCase(sdk.getDomain());
    }
}
