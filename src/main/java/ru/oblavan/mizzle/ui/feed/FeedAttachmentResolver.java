/*
 * Rewrites each photo's url, full url and original url in place through InstanceUrl.resolve for
 * the instance domain, and returns the same list it received.
 */
package ru.oblavan.mizzle.ui.feed;

import java.util.List;

import ru.oblavan.mizzle.data.api.InstanceUrl;

final class FeedAttachmentResolver {
    private FeedAttachmentResolver() {
    }

    static List<FeedPhoto> resolvePhotos(List<FeedPhoto> photos, String instanceDomain) {
        for (FeedPhoto photo : photos) {
            photo.setUrl(InstanceUrl.resolve(instanceDomain, photo.getUrl()));
            photo.setFullUrl(InstanceUrl.resolve(instanceDomain, photo.getFullUrl()));
            photo.setOriginalUrl(InstanceUrl.resolve(instanceDomain, photo.getOriginalUrl()));
        }
        return photos;
    }
}
