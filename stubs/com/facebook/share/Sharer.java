// Stand-in for Facebook's Sharer and its result.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
