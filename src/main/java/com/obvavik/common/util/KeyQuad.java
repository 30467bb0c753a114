package com.obvavik.common.util;

/**
 * Four values making one key; equal when all four are equal (nulls allowed).
 *
 * @param first  The first value.
 * @param second The second value.
 * @param third  The third value.
 * @param fourth The fourth value.
 */
public record KeyQuad<A, B, C, D>(A first, B second, C third, D fourth) {
}
