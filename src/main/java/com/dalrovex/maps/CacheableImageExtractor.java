package com.dalrovex.maps;

import java.util.List;

/** Names the image URLs held in one property's value, for precaching. */
public interface CacheableImageExtractor {
    List<String> getCacheableImages(Object json);
}
