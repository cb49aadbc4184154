/*
 * Holds a Section's two layout resource ids, set through a builder and read by Section's
 * constructor. The builder's private constructor means instances come only from builder().
 */
package com.lorrelix.kriyo.views.sectionRecyclerView;

import androidx.annotation.LayoutRes;

/**
 * The layouts of a Section: one for its header and one for each of its items.
 */
public final class SectionParameters {

    @LayoutRes
    final int itemResourceId;
    @LayoutRes
    final int headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * An id left unset stays 0.
         */
        private int itemResourceId;
        private int headerResourceId;

        private Builder() {
        }

        public Builder itemResourceId(@LayoutRes int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(@LayoutRes int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        /**
         * Each build makes a new instance holding the builder's values at that moment.
         */
        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
