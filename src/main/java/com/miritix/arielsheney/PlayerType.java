/*
 * Lists the single playback mode, STREAM.
 */
package com.miritix.arielsheney;

/**
 * How tracks are played: streamed.
 */
public enum PlayerType {
    STREAM
}
