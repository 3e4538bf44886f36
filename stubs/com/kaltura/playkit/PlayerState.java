/*
 * Stand-in for the Kaltura SDK's player states, not the real SDK.
 */
package com.kaltura.playkit;

public enum PlayerState {
    IDLE, BUFFERING, READY
}
