package com.belvolix.androidauto.roon_android_auto_native;

import F4.l_2;

import android.os.Handler;

/**
 * Holds at most one request. A new submit replaces an older one that has not been taken.
 */
public final class PendingRequestSlot {
    public final Handler handler;
    public Request pendingRequest;

    public PendingRequestSlot(Handler handler) {
        l_2.e(handler, "handler");
        this.handler = handler;
    }

    // The request is dropped again once the handler gets to it, unless it was taken before.
    public final void submit(Request request) {
        l_2.e(request, "request");
        pendingRequest = request;
        // Each submit posts its own clear. A clear queued by an earlier submit also drops a later
        // request submitted before that clear runs. takeRequest must run before the handler
        // reaches it, or it gets null.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                pendingRequest = null;
            }
        });
    }

    /**
     * Has the same effect as the clear posted by submit.
     */
    public static final void clearPendingRequest(PendingRequestSlot slot) {
        slot.pendingRequest = null;
    }

    /**
     * Hands out each request at most once, and returns null when nothing is pending or the slot
     * was already cleared.
     */
    public final Request takeRequest() {
        Request req = pendingRequest;
        pendingRequest = null;
        return req;
    }

    public interface Request {

        public final class ByIdRequest implements Request {
            private final String mediaId;

            public ByIdRequest(String mediaId) {
                l_2.e(mediaId, "mediaId");
                this.mediaId = mediaId;
            }

            public final String getMediaId() {
                return this.mediaId;
            }

            /**
             * Two requests are equal when their media ids match, which is consistent with
             * hashCode.
             */
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof ByIdRequest)) {
                    return false;
                }
                ByIdRequest other2 = (ByIdRequest) other;
                if (!l_2.a(this.mediaId, other2.mediaId)) {
                    return false;
                }
                return true;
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
                l_2.e(query, "query");
                this.query = query;
            }

            public final String getQuery() {
                return this.query;
            }

            /**
             * Two requests are equal when their query strings match, which is consistent with
             * hashCode.
             */
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof SearchRequest)) {
                    return false;
                }
                SearchRequest other2 = (SearchRequest) other;
                if (!l_2.a(this.query, other2.query)) {
                    return false;
                }
                return true;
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
