/*
 * Builds the data Intent that MediaProjectionManager.getMediaProjection turns into a
 * MediaProjection under Robolectric. A dynamic proxy implements IMediaProjection, a Binder carries
 * it as its local interface, and the Binder goes into the extras where the manager looks for it.
 */
package app;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * Stands in for the system's screen-capture consent, which Robolectric lacks: the result Intent
 * carries a projection token whose IMediaProjection answers true, 0 or null.
 */
public final class ScreenCaptureConsent {

    private ScreenCaptureConsent() {
    }

    /** The data Intent of an accepted capture request. */
    public static Intent granted() {
        Object impl = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    // The return type decides the answer because a proxy handler that returns null
                    // for a primitive return type throws NullPointerException.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) true
                            : type == int.class ? (Object) 0 : null;
                });
        Binder token = new Binder();
        // Attaching the interface lets a local queryLocalInterface lookup return the proxy itself,
        // with no parcelling.
        token.attachInterface((IMediaProjection) impl, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }
}
