// Stand-in for com.github.bhlangonijr.chesslib (not served by any reachable registry):
// it hands the chess rules to io.github.wolfraam:chessgame.
package com.github.bhlangonijr.chesslib;

/** The two players. */
public enum Side {
    WHITE,
    BLACK
}
