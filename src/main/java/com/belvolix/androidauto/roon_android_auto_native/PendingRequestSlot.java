/*
 * Holds at most one request, either a media id or a search query, passed from a submitter to a
 * later taker. submit overwrites any earlier request and schedules a handler task that clears the
 * slot, so a request lives only until that task runs. takeRequest reads and clears the slot in one
 * step, so each request is handed out at most once.
 */
package com.belvolix.androidauto.roon_android_auto_native;

import kotlin.jvm.internal.Intrinsics;

import android.os.Handler;

public final class PendingRequestSlot {
    public final Handler handler;
    /**
     * Null when empty; a new submit replaces whatever was stored here.
     */
    public Request pendingRequest;

    public PendingRequestSlot(Handler handler) {
        Intrinsics.checkNotNullParameter(handler, "handler");
        this.handler = handler;
    }

    // The request is dropped again once the handler gets to it, unless it was taken before.
    public final void submit(Request request) {
        Intrinsics.checkNotNullParameter(request, "request");
        pendingRequest = request;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                pendingRequest = null;
            }
        });
    }

    /**
     * Static helper that empties the slot without returning its content, unlike takeRequest.
     */
    public static final void clearPendingRequest(PendingRequestSlot slot) {
        slot.pendingRequest = null;
    }

    /**
     * Returns null if nothing was submitted, if the request was already taken, or if the handler
     * task has run.
     */
    public final Request takeRequest() {
        Request req = pendingRequest;
        pendingRequest = null;
        return req;
    }

    /**
     * Sealed so a taker handles exactly two cases: a by-id request or a search.
     */
    public sealed interface Request permits Request.ByIdRequest, Request.SearchRequest {

        public final class ByIdRequest implements Request {
            private final String mediaId;

            public ByIdRequest(String mediaId) {
                Intrinsics.checkNotNullParameter(mediaId, "mediaId");
                this.mediaId = mediaId;
            }

            public final String getMediaId() {
                return this.mediaId;
            }

            /**
             * Value equality on mediaId alone, so two requests for the same id compare equal and
             * hash alike.
             */
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof ByIdRequest)) {
                    return false;
                }
                ByIdRequest that = (ByIdRequest) other;
                return Intrinsics.areEqual(this.mediaId, that.mediaId);
            }

            public int hashCode() {
                return this.mediaId.hashCode();
            }

            public String toString() {
                return "ById(mediaId=" + this.mediaId + ")";
            }
        }

        public final class SearchRequest implements Request {
            private final String query;

            public SearchRequest(String query) {
                Intrinsics.checkNotNullParameter(query, "query");
                this.query = query;
            }

            public final String getQuery() {
                return this.query;
            }

            /**
             * Two search requests are equal whenever their query strings match.
             */
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof SearchRequest)) {
                    return false;
                }
                SearchRequest that = (SearchRequest) other;
                return Intrinsics.areEqual(this.query, that.query);
            }

            public int hashCode() {
                return this.query.hashCode();
            }

            public String toString() {
                return "FromSearch(query=" + this.query + ")";
            }
        }
    }
}
