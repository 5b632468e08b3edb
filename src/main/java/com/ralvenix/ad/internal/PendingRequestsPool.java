package com.ralvenix.ad.internal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The requests waiting for an advert, one list per advert type, in the order they were made.
 * Several requests may share a place name.
 */
public class PendingRequestsPool {
    private static PendingRequestsPool instance;
    private final Map<AdvertInfoProvider.AdvertType, List<PendingRequest>> requests = new EnumMap<>(AdvertInfoProvider.AdvertType.class);

    public static synchronized PendingRequestsPool shared() {
        if (instance == null) {
            instance = new PendingRequestsPool();
        }
        return instance;
    }

    private List<PendingRequest> requestsOfType(AdvertInfoProvider.AdvertType type) {
        List<PendingRequest> list = requests.get(type);
        if (list == null) {
            list = new ArrayList<>();
            requests.put(type, list);
        }
        return list;
    }

    public synchronized void put(AdvertInfoProvider.AdvertType type, PendingRequest request) {
        requestsOfType(type).add(request);
    }

    /**
     * Returns a copy, so the caller may remove requests while it loops over the result.
     */
    public synchronized List<PendingRequest> get(AdvertInfoProvider.AdvertType type, String placeName) {
        List<PendingRequest> result = new ArrayList<>();
        for (PendingRequest request : requestsOfType(type)) {
            if (request.placeName.equals(placeName)) {
                result.add(request);
            }
        }
        return result;
    }

    public synchronized void remove(AdvertInfoProvider.AdvertType type, PendingRequest request) {
        requestsOfType(type).remove(request);
    }

    public synchronized void removeByName(AdvertInfoProvider.AdvertType type, String placeName) {
        List<PendingRequest> list = requestsOfType(type);
        list.removeAll(get(type, placeName));
    }
}
