/*
 * Linear congruential sequence: next() sets state to (multiplier × state + increment) mod 2^48 and
 * returns it; seed 0 first gives 11.
 */
package com.belsaro.helpers

import java.math.BigInteger

class RequestId(seed: Int) {

    private var state: BigInteger = BigInteger.valueOf(seed.toLong())

    fun next(): BigInteger {
        state = multiplier.multiply(state).add(increment).mod(modulus)
        return state
    }

    private val modulus: BigInteger = BigInteger.valueOf(2).pow(48)
    private val multiplier: BigInteger = BigInteger.valueOf(25214903917)
    private val increment: BigInteger = BigInteger.valueOf(11)
}
