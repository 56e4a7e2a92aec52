/*
 * Mutable holder for a single nullable String, which starts out null.
 */
package ad.text

class StringHolder(var value: String? = null)
