package net.mivorio.dev540217.app656642;

/** How the player gets a podcast episode: STREAM plays it from its URL. */
public enum PlayerType { STREAM }
