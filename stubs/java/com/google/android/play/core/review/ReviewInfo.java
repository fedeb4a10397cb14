// Stand-in for Play Core's com.google.android.play.core.review.ReviewInfo.
// This is a stand-in, not the real SDK: a plain token with no data.
package com.google.android.play.core.review;

public class ReviewInfo {

	ReviewInfo() {
	}
}
