package com.dalrovex.movinsdk_googlemaps;

import com.dalrovex.maps.MovinEntity;

public interface MovinGMSImageRendererManagerDelegate {
    void didLoadImageRenderers(MovinGMSImageRendererManager manager);

    /** Whether the entity gets a label or marker. */
    boolean shouldRenderEntity(MovinGMSImageRendererManager manager, MovinEntity entity);
}
