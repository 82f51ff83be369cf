/*
 * Stand-in for the Qualaroo SDK's survey options (survey service), which cannot be had here.
 */
package com.qualaroo;

public final class SurveyOptions {

    private final boolean ignoreSurveyTargeting;

    private SurveyOptions(boolean ignoreSurveyTargeting) {
        this.ignoreSurveyTargeting = ignoreSurveyTargeting;
    }

    public boolean isIgnoreSurveyTargeting() {
        return ignoreSurveyTargeting;
    }

    public static class Builder {
        private boolean ignoreSurveyTargeting;

        public Builder ignoreSurveyTargeting(boolean ignore) {
            this.ignoreSurveyTargeting = ignore;
            return this;
        }

        public SurveyOptions build() {
            return new SurveyOptions(ignoreSurveyTargeting);
        }
    }
}
