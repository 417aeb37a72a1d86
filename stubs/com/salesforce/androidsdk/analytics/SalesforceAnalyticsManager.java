// Stand-in for the maker's analytics SDK: one manager and event store per account, one for guests,
// kept in memory.
package com.salesforce.androidsdk.analytics;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesforceAnalyticsManager {
    private static final Map<String, SalesforceAnalyticsManager> managers = new HashMap<>();
    private static SalesforceAnalyticsManager unauthenticated = new SalesforceAnalyticsManager();
    private final EventStoreManager eventStoreManager = new EventStoreManager();

    public static synchronized SalesforceAnalyticsManager getInstance(UserAccount account) {
        return managers.computeIfAbsent(account.getCommunityLevelFilenameSuffix(), key -> new SalesforceAnalyticsManager());
    }

    /**
     * communityId is ignored in this stub, so one account shares one manager across communities;
     * the SDK keeps a manager per account and community.
     */
    public static SalesforceAnalyticsManager getInstance(UserAccount account, String communityId) { return getInstance(account); }

    public static synchronized SalesforceAnalyticsManager getUnauthenticatedInstance() { return unauthenticated; }

    /** Drops every manager and its events; the SDK does this when it starts. */
    public static synchronized void reset() {
        managers.clear();
        unauthenticated = new SalesforceAnalyticsManager();
    }

    public EventStoreManager getEventStoreManager() { return eventStoreManager; }

    public static class EventStoreManager {
        private final List<InstrumentationEvent> events = new ArrayList<>();

        public synchronized void storeEvent(InstrumentationEvent event) { events.add(event); }

        public synchronized List<InstrumentationEvent> fetchAllEvents() { return new ArrayList<>(events); }
    }
}
