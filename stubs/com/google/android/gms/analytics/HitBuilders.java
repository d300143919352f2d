// Stand-in for Google Analytics v4 (play-services-analytics, not served): builders of the parameter
// map of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private static class HitBuilder {
        /**
         * Keys here are plain names such as type and category, unlike the library's
         * ampersand-prefixed hit parameters such as &t and &ec.
         */
        final Map<String, String> params = new HashMap<String, String>();

        HitBuilder(String type) {
            params.put("type", type);
        }

        void set(String name, String value) {
            if (value != null) params.put(name, value);
            else params.remove(name);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            set("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            set("value", Long.toString(value));
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            set("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            set("fatal", fatal ? "1" : "0");
            return this;
        }
    }
}
