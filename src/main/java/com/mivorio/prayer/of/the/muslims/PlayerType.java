package com.mivorio.prayer.of.the.muslims;

/**
 * How the player gets its audio; streaming is the only way there is.
 */
enum PlayerType { STREAM }
