/*
 * Returns the trimmed address of the first row whose trimmed type is "137" and whose address is
 * non-blank. It returns null when no row qualifies, and also when that first row holds the
 * insert-address-token placeholder, because later rows are not checked.
 */
package com.alremex.smsforwarder.sms

object MmsAddressSelector {
  private const val FROM_ADDRESS_TYPE = "137"
  private const val INSERT_ADDRESS_TOKEN = "insert-address-token"

  fun from(rows: Iterable<MmsAddressRow>): String? = rows
    .firstOrNull { row ->
      row.type?.trim() == FROM_ADDRESS_TYPE && !row.address.isNullOrBlank()
    }
    ?.address
    ?.trim()
    ?.takeUnless { it.isEmpty() || it == INSERT_ADDRESS_TOKEN }
}
