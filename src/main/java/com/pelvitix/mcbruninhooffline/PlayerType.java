package com.pelvitix.mcbruninhooffline;

/** How the podcast player plays its tracks. */
public enum PlayerType {
    STREAM
}
