// Stand-in for firebase-jobdispatcher's Job and Job.Builder (com.firebase:firebase-jobdispatcher).
package com.firebase.jobdispatcher;

public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final int constraints;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        constraints = builder.constraints;
    }

    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private int constraints;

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

        public Builder setConstraints(int... constraints) {
            this.constraints = 0;
            for (int constraint : constraints) {
                this.constraints |= constraint;
            }
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
