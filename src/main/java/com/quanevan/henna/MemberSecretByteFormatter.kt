/*
 * Renders one byte as two lowercase hex digits, for example 10 as 0a.
 */
package com.quanevan.henna

object MemberSecretByteFormatter : (Byte) -> CharSequence {
    override operator fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
