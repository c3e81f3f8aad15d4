/*
 * Chooses between streaming a remote track and downloading it into the cache first.
 */
package com.dralerio.tembangkenanganindonesia;

/** Where remote tracks play from: streamed, or downloaded into the cache first. */
public enum PlaybackSource {
    STREAM,
    DOWNLOAD
}
