/*
 * Declares a public class StreamingVideoPlayer with no members.
 */
package com.zalnodor.sprout.controls;

public class StreamingVideoPlayer {
}
