package com.dalrovex.routing;

import com.dalrovex.maps.SuccessListener;

/**
 * Chains two downloads. When the first step succeeds, navigation nodes are downloaded and that
 * result is reported. A failure of the first step is passed straight on and no nodes are
 * downloaded.
 */
final class LocalRouteProvider$1 implements SuccessListener {
    final LocalRouteProvider provider;
    final SuccessListener listener;

    LocalRouteProvider$1(LocalRouteProvider routeProvider, SuccessListener successListener) {
        this.provider = routeProvider;
        listener = successListener;
    }

    @Override
    public final void onResult(boolean success, Exception exception) {
        if (!success) {
            this.listener.onResult(false, exception);
            return;
        }

        this.provider.map.downloadNavigationNodes(new SuccessListener() {
            @Override
            public final void onResult(boolean nodesSuccess, Exception nodesException) {
                LocalRouteProvider$1.this.listener.onResult(nodesSuccess, nodesException);
            }
        });
    }
}
