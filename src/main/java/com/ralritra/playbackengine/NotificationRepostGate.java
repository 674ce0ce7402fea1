/*
 * Remembers the last posted notification content so the caller can skip reposting when nothing
 * visible has changed. needsPost is true initially and after reset, because equals never matches
 * null. Content compares its text, length, play state and actions by value and its artwork by
 * identity.
 */
package com.ralritra.playbackengine;

import java.util.Objects;

final class NotificationRepostGate {
    private Content lastPosted;

    public NotificationRepostGate() {
    }

    public void markPosted(Content content) {
        this.lastPosted = content;
    }

    public boolean needsPost(Content content) {
        // content must be non-null, since equals is called on it.
        return !content.equals(this.lastPosted);
    }

    public void reset() {
        this.lastPosted = null;
    }

    public static final class Content {
        final long actions;
        final Object artwork;
        final long lengthMs;
        final String playState;
        final String subsubtitle;
        final String subtitle;
        final String title;

        public Content(String title, String subtitle, String subSubtitle, long lengthMs, Object artwork, String playState, long actions) {
            this.title = title;
            this.subtitle = subtitle;
            this.subsubtitle = subSubtitle;
            this.lengthMs = lengthMs;
            this.artwork = artwork;
            this.playState = playState;
            this.actions = actions;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Content)) {
                return false;
            }
            Content that = (Content) other;
            // Artwork is compared by reference, so a new object with identical pixels still counts
            // as a change and forces a repost.
            return this.lengthMs == that.lengthMs && this.actions == that.actions && this.artwork == that.artwork && Objects.equals(this.title, that.title) && Objects.equals(this.subtitle, that.subtitle) && Objects.equals(this.subsubtitle, that.subsubtitle) && Objects.equals(this.playState, that.playState);
        }

        @Override
        public int hashCode() {
            // identityHashCode matches the reference comparison of artwork in equals, so equal
            // contents hash alike.
            return Objects.hash(this.title, this.subtitle, this.subsubtitle, this.lengthMs, System.identityHashCode(this.artwork), this.playState, this.actions);
        }
    }
}
