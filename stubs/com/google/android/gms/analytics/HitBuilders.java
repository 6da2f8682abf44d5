// Stand-in for Google Analytics v4 (play-services-analytics is not served here): builds a hit as
// a map of Measurement Protocol parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    @SuppressWarnings("unchecked")
    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> mParams = new HashMap<>();

        protected T set(String name, String value) {
            mParams.put(name, value);
            return (T) this;
        }

        public T setNewSession() {
            return set("&sc", "start");
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
