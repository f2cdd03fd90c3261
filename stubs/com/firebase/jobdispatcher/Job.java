// Stand-in for firebase-jobdispatcher's Job and Job.Builder (com.firebase:firebase-jobdispatcher).
package com.firebase.jobdispatcher;

public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final int constraints;
    final boolean replaceCurrent;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        constraints = builder.constraints;
        replaceCurrent = builder.replaceCurrent;
    }

    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private int constraints;
        private boolean replaceCurrent;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        // The stand-in runs a job once for each mustSchedule; the caller schedules again on each start.
        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = 0;
            for (int constraint : constraints) {
                this.constraints |= constraint;
            }
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
