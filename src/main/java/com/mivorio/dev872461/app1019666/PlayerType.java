package com.mivorio.dev872461.app1019666;

/**
 * How the screens have the player reach its tracks. Only streaming is used.
 */
public enum PlayerType
{
    /**
     * This is the only constant, so valueOf accepts nothing but "STREAM".
     */
    STREAM
}
