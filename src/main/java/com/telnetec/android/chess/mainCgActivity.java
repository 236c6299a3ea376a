/*
 * Entry activity in the chess package that takes all its behavior from CgActivity unchanged.
 */
package com.telnetec.android.chess;

import com.telnetec.android.board.CgActivity;

public class mainCgActivity extends CgActivity {}
